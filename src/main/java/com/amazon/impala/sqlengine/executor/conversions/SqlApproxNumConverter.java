/*
 * Converts a non-null approximate numeric source value, read as a double, into the type of the
 * destination column, which is fixed when the converter is built. Integer, decimal, real, tinyint
 * and character targets go through ApproxNumConverter helpers, which record range or truncation
 * outcomes in the returned ConversionResult. Double and float targets copy the value unchanged. A
 * null source yields a null destination with SUCCESS.
 */
package com.amazon.impala.sqlengine.executor.conversions;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.dataengine.utilities.TypeUtilities;
import com.amazon.impala.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.support.conv.ApproxNumConverter;
import com.amazon.impala.support.conv.ConversionResult;
import com.amazon.impala.support.conv.ConversionResult.TypeConversionState;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.Types;

public class SqlApproxNumConverter implements ISqlConverter
{
    private final IColumn m_targetMeta;
    private final short m_targetType;

    public SqlApproxNumConverter(
        IColumn srcColumn, IColumn dstColumn)
    {
        // Only the destination column is kept; the source column is checked just by this assert,
        // which runs only when assertions are enabled.
        assert srcColumn.getTypeMetadata().isApproximateNumericType();
        m_targetMeta = dstColumn;

        // Cached once so that convert switches on the same target type on every call.
        m_targetType = m_targetMeta.getTypeMetadata().getType();
    }

    @Override
    public ConversionResult convert(ISqlDataWrapper src, ISqlDataWrapper dst)
        throws ErrorException
    {
        ConversionResult result = new ConversionResult();

        // A null source returns before getDouble is called, so SUCCESS is the only state set.
        if (src.isNull())
        {
            dst.setNull();
            result.setState(TypeConversionState.SUCCESS);
            return result;
        }

        double value = src.getDouble();

        switch (m_targetType)
        {
            // Integer-family targets pass the destination column's signedness along with result,
            // which the helper fills in with the conversion state.
            case Types.SMALLINT:
                dst.setSmallInt(
                    ApproxNumConverter.toSmallInt(
                        value, m_targetMeta.getTypeMetadata().isSigned(), result));
                break;

            case Types.INTEGER:
               dst.setInteger(
                   ApproxNumConverter.toInteger(
                       value, m_targetMeta.getTypeMetadata().isSigned(), result));
                break;

            case Types.BIGINT:
                dst.setBigInt(
                    ApproxNumConverter.toBigInt(
                        value, m_targetMeta.getTypeMetadata().isSigned(), result));
                break;

            case Types.DECIMAL:
            case Types.NUMERIC:
                // Decimal targets use the destination column's precision and scale.
                dst.setExactNumber(
                    ApproxNumConverter.toBigDecimal(
                        value, m_targetMeta.getTypeMetadata().getPrecision(),
                        m_targetMeta.getTypeMetadata().getScale(), result));
                break;

            case Types.REAL:
                dst.setReal(
                    ApproxNumConverter.toFloat(value, result));
                break;

            case Types.DOUBLE:
            case Types.FLOAT:
                // No narrowing happens here, so SUCCESS is set directly instead of being filled in
                // by a helper.
                dst.setDouble(value);
                result.setState(TypeConversionState.SUCCESS);
                break;

            case Types.TINYINT:
                dst.setTinyInt(
                    ApproxNumConverter.toTinyInt(value,
                        m_targetMeta.getTypeMetadata().isSigned(), result));
                break;

            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            // Wide character types.
            case -8:
            case -9:
            case -10:
                // Character targets are sized by the destination column length given to toChar.
                dst.setChar(ApproxNumConverter.toChar(
                    value, m_targetMeta.getColumnLength(), result));
                break;

            default:
                // Any other target type throws; the message names the source wrapper's type and
                // the cached target type.
                throw SQLEngineExceptionFactory.conversionNotSupported(
                    TypeUtilities.sqlTypeToString((short) src.getType()),
                    TypeUtilities.sqlTypeToString(m_targetType));
        }
        // The state in result comes from whichever branch ran; ConversionUtil.checkResult maps it
        // to errors or warnings.
        return result;
    }
}
