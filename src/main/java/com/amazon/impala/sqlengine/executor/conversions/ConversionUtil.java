package com.amazon.impala.sqlengine.executor.conversions;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.exceptions.InvalidOperationException;
import com.amazon.impala.sqlengine.executor.datawrapper.DefaultSqlDataWrapper;
import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.sqlengine.executor.etree.ETDataRequest;
import com.amazon.impala.sqlengine.executor.etree.util.DataRetrievalUtil;
import com.amazon.impala.sqlengine.utilities.SQLEngineMessageKey;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.Warning;
import com.amazon.impala.support.WarningCode;
import com.amazon.impala.support.conv.ConversionResult;
import com.amazon.impala.support.exceptions.DiagState;
import com.amazon.impala.support.exceptions.ErrorException;

public class ConversionUtil
{
    private ConversionUtil()
    {
        // prevent instantiation
    }

    /**
     * Checks for non-recoverable conversion data results errors and builds a new Error Exception
     * using the information provided. A non-recoverable conversion error is an error triggered by a
     * conversion result for which no conversion process can continue.
     *
     * @param conResult
     *            {@link ConversionResult Result} of the data conversion.
     * @param errorOnTruncation
     *            Flag that indicates whether an error should be thrown when data
     *            <br>
     *            is truncated.
     * @param col
     *            The column associated with this conversion result.
     * @param row
     *            The row containing the conversion result.
     * @throws ErrorException
     *             The Exception thrown when the conversion result has an unrecoverable error.
     */
    public static final void checkForErrorOnly(ConversionResult conResult,
            boolean errorOnTruncation, int col, int row)
            throws ErrorException
    {
        switch (conResult.getState())
        {
            case DATETIME_OVERFLOW:
            // fall-through
            case FRAC_TRUNCATION_ROUNDED_UP:
            case FRAC_TRUNCATION_ROUNDED_DOWN:
                // If we should error on rounding
                if(errorOnTruncation)
                {
                    String message;
                    DiagState diagState;
                    if(ConversionResult.TypeConversionState.DATETIME_OVERFLOW ==
                            conResult.getState())
                    {
                        diagState = DiagState.DIAG_DATETIME_OVERFLOW;
                        message = SQLEngineMessageKey.DATETIME_OVERFLOW.name();
                    } else
                    {
                        diagState = DiagState.DIAG_FRACTIONAL_TRUNC;
                        message = SQLEngineMessageKey.FRAC_TRUNCATION.name();
                    }

                    throw new ErrorException(diagState, 7,
                            message, row, col);
                }
                break;

            case INTERVAL_OVERFLOW_TOO_LARGE:
            // fall-through
            case INTERVAL_OVERFLOW_TOO_SMALL:
                throw new ErrorException(DiagState.DIAG_INTERVAL_OVERFLOW,
                        7,
                        SQLEngineMessageKey.INTERVAL_FIELD_OVERFLOW.name(),
                        row,
                        col);

            case NUMERIC_OUT_OF_RANGE_TOO_LARGE:
            // fall-through
            case NUMERIC_OUT_OF_RANGE_TOO_SMALL:
                throw new ErrorException(DiagState.DIAG_NUM_VAL_OUT_OF_RANGE,
                        7,
                        SQLEngineMessageKey.CONV_NUMERIC_OUT_OF_RANGE.name(),
                        row,
                        col);

            case STRING_RIGHT_TRUNCATION:
                if (errorOnTruncation)
                {
                    throw new ErrorException(DiagState.DIAG_STR_RIGHT_TRUNC_ERR,
                            7,
                            SQLEngineMessageKey.STRING_RIGHT_TRUNCATION.name(),
                            row,
                            col);
                }
                // Without a warning listener, truncation is otherwise silently accepted.
                break;

            case INVALID_DATA:
                throw new ErrorException(DiagState.DIAG_GENERAL_ERROR,
                        7,
                        SQLEngineMessageKey.CONV_LOGIC_ERROR.name(),
                        row,
                        col);
            case INVALID_CHAR_VAL_FOR_CAST:
                throw new ErrorException(DiagState.DIAG_INVALID_CHAR_VAL_FOR_CAST,
                        7,
                        SQLEngineMessageKey.INVALID_CHAR_FOR_CAST.name(),
                        row, col);
            case RESTRICTED_DATA_TYPE_ATTR_VIOLATION:
                throw new ErrorException(DiagState.DIAG_RESTRICTED_DATA_TYPE_ATTR_VIOLATION,
                        7,
                        SQLEngineMessageKey.INVALID_MULTI_FIELD_INTERVAL_CONV.name(),
                        row, col);
        }
    }

    // TODO make batched processing a special case - string truncation is the only
    // case where the multi-statement option matters. The extra parameters are ugly.
    /**
     * Checks the data conversion result {@link ConversionResult.TypeConversionState state} and builds an Exception
     * with a Warning or Error message matching the
     * {@link ConversionResult.TypeConversionState state}.
     *
     * @param conResult
     *            {@link ConversionResult Result} of the data conversion.
     * @param errorOnRounding
     *            Flag that indicates whether an error or a warning should be issued when floating
     *            point rounding occurs.
     * @param errorOnStringRightTruncation
     *            Flag that indicates whether an error or a warning should be issued when string
     *            truncation occurs.
     * @param listener
     *            The Warning Listener to add any warnings to. If null, no warnings are posted.
     * @param col
     *            The column associated with this conversion result.
     * @param row
     *            The row containing the conversion result.
     * @throws ErrorException
     *             The Exception thrown when the conversion result has an unrecoverable error
     */
    public static final void checkResult(ConversionResult conResult,
            boolean errorOnRounding,
            boolean errorOnStringRightTruncation,
            IWarningListener listener, int col, int row)
            throws ErrorException
    {
        switch (conResult.getState())
        {
            case DATETIME_OVERFLOW:
            // fall-through
            case FRAC_TRUNCATION_ROUNDED_UP:
            case FRAC_TRUNCATION_ROUNDED_DOWN:
                // If we should error on rounding
                if(errorOnRounding)
                {
                    String message;
                    DiagState diagState;
                    if(ConversionResult.TypeConversionState.DATETIME_OVERFLOW ==
                            conResult.getState())
                    {
                        diagState = DiagState.DIAG_DATETIME_OVERFLOW;
                        message = SQLEngineMessageKey.DATETIME_OVERFLOW.name();
                    } else
                    {
                        diagState = DiagState.DIAG_FRACTIONAL_TRUNC;
                        message = SQLEngineMessageKey.FRAC_TRUNCATION.name();
                    }

                    throw new ErrorException(diagState, 7,
                            message, row, col);

                    // Else we should only post a warning.
                } else if(null != listener)
                {
                    listener.postWarning(new Warning(WarningCode.FRACTIONAL_TRUNCATION,
                            7,
                            conResult.getState() ==
                                    ConversionResult.TypeConversionState.DATETIME_OVERFLOW ?
                                            SQLEngineMessageKey.DATETIME_OVERFLOW.name()
                                            :
                                                SQLEngineMessageKey.FRAC_TRUNCATION.name(),
                            row, col));
                }
                break;

            case INTERVAL_OVERFLOW_TOO_LARGE:
            // fall-through
            case INTERVAL_OVERFLOW_TOO_SMALL:
                throw new ErrorException(DiagState.DIAG_INTERVAL_OVERFLOW,
                        7,
                        SQLEngineMessageKey.INTERVAL_FIELD_OVERFLOW.name(),
                        row,
                        col);
            case NUMERIC_OUT_OF_RANGE_TOO_LARGE:
            // fall-through
            case NUMERIC_OUT_OF_RANGE_TOO_SMALL:
                throw new ErrorException(DiagState.DIAG_NUM_VAL_OUT_OF_RANGE,
                        7,
                        SQLEngineMessageKey.CONV_NUMERIC_OUT_OF_RANGE.name(),
                        row,
                        col);

            case STRING_RIGHT_TRUNCATION:
                if(errorOnStringRightTruncation)
                {
                    throw new ErrorException(DiagState.DIAG_STR_RIGHT_TRUNC_ERR,
                            7,
                            SQLEngineMessageKey.STRING_RIGHT_TRUNCATION.name(),
                            row,
                            col);
                }
                else if (null != listener)
                {
                    listener.postWarning(new Warning(WarningCode.STRING_RIGHT_TRUNCATION_WARNING,
                                    7,
                                    SQLEngineMessageKey.STRING_RIGHT_TRUNCATION.name(),
                                    row,
                                    col));
                }
                break;

            case INVALID_CHAR_VAL_FOR_CAST:
                throw new ErrorException(DiagState.DIAG_INVALID_CHAR_VAL_FOR_CAST,
                                         7,
                                         SQLEngineMessageKey.INVALID_CHAR_FOR_CAST.name(),
                                         row,
                                         col);
            case INVALID_DATA:
                throw new ErrorException(DiagState.DIAG_GENERAL_ERROR,
                        7,
                        SQLEngineMessageKey.CONV_LOGIC_ERROR.name(),
                        row,
                        col);

            case RESTRICTED_DATA_TYPE_ATTR_VIOLATION:
                throw new ErrorException(DiagState.DIAG_RESTRICTED_DATA_TYPE_ATTR_VIOLATION,
                        7,
                        SQLEngineMessageKey.INVALID_MULTI_FIELD_INTERVAL_CONV.name(),
                        row, col);
            case SUCCESS:
                break;

            case INTEGRAL_PRECISION_LOSS:
                // Integral precision loss only causes warnings and not errors.
                if(null != listener)
                {
                    listener.postWarning(new Warning(WarningCode.GENERAL_WARNING,
                            7,
                            SQLEngineMessageKey.INTEGRAL_PRECISION_LOSS.name(),
                            row, col));
                }
                break;
            default:
                throw new InvalidOperationException();
        }
    }

    /**
     * Checks the data conversion result {@link ConversionResult.TypeConversionState state} and builds an Exception
     * with a Warning or Error message matching the
     * {@link ConversionResult.TypeConversionState state}, without raising errors for rounding
     * or string truncation.
     *
     * @param conResult
     *            Result of the data conversion.
     * @param listener
     *            The Warning Listener to add any warnings to. If null, no warnings are posted.
     * @param col
     *            The column associated with this conversion result.
     * @param row
     *            The row containing the conversion result.
     * @throws ErrorException
     *             The Exception thrown when the conversion result has an unrecoverable error
     *
     * @see #checkResult(ConversionResult, boolean, boolean, IWarningListener, int, int)
     *
     */
    public static final void checkResult(ConversionResult conResult, IWarningListener listener, int col, int row)
            throws ErrorException
    {   // Passing false means no error is raised for rounding or string truncation.
        checkResult(conResult, false, false, listener, col, row);
    }

    /**
     * Helper function to be called from each method in an ISqlDataWrapper that
     * actually conducts conversion.
     *
     * @param request The original getData() request, containing the desired type.
     * @param wrapper The SQLE Data Wrapper to convert.
     * @param converter The converter to use.
     * @param warningListener Where to post warnings to.
     * @param isBatchProcessing Whether a STRING_RIGHT_TRUNCATION result raises an
     *        error instead of a warning.
     * @return The result of retrieving binary or character data, false otherwise.
     * @throws ErrorException
     */
    public static boolean doConvert(ETDataRequest request, ISqlDataWrapper wrapper, ISqlConverter converter,
                                         com.amazon.impala.support.IWarningListener warningListener,
                                         boolean isBatchProcessing)
        throws ErrorException
    {
        ISqlDataWrapper dstWrapper = request.getData();
        ConversionResult result  = converter.convert(wrapper, dstWrapper);
        // isBatchProcessing is passed as errorOnStringRightTruncation.
        ConversionUtil.checkResult(result, false, isBatchProcessing, warningListener, -1, -1);

        boolean isDestinationBacked = false;
        if (!dstWrapper.isNull())
        {
            if ( request.getMetadata().isBinaryType() )
            {
                isDestinationBacked =
                    DataRetrievalUtil.retrieveBinaryData(dstWrapper,
                                                         request.getOffset(),
                                                         request.getMaxSize() );
            }

            if ( request.getMetadata().isCharacterType())
            {
                isDestinationBacked =
                    DataRetrievalUtil.retrieveCharData(dstWrapper,
                                                       request.getOffset(),
                                                       request.getMaxSize() );
            }
        }

        return isDestinationBacked;
    }


    /**
    * Create either a SQLDataWrapper converter or null, based on which
    * converter the driver recommends, if any.
    *
    * @param generator The converter generator to use for default support.
    * @param srcMetadata The source column.
    * @param dstMetadata The destination column.
    * @throws ErrorException
    */
    public static ISqlConverter createConverter(
        SqlConverterGenerator generator, IColumn srcMetadata, IColumn dstMetadata)
        throws ErrorException
    {
        // Give precedence to any custom converters implementated by the driver.
        ISqlConverter converter = generator.createCustomConverter(srcMetadata, dstMetadata);

        if (converter != null)
        {
            // If the driver provided a converter, we'll always use it.
            return converter;
        }
        else if (!DefaultSqlDataWrapper.isImplicitConvSupported(srcMetadata, dstMetadata))
        {
            // If none are provided but we do need to convert, then use the default
            // conversion if one is supported.
            return generator.createConverter(srcMetadata, dstMetadata);
        }
        else
        {
            // If no converter is needed, return null.
            return null;
        }
    }
}
