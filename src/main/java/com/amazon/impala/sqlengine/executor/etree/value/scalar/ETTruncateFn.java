package com.amazon.impala.sqlengine.executor.etree.value.scalar;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.sqlengine.aeprocessor.AEUtils;
import com.amazon.impala.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.amazon.impala.sqlengine.executor.conversions.ConversionUtil;
import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.sqlengine.executor.etree.ETDataRequest;
import com.amazon.impala.sqlengine.executor.etree.value.ETValueExpr;
import com.amazon.impala.support.conv.ConversionResult;
import com.amazon.impala.support.conv.ExactNumConverter;
import com.amazon.impala.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.sql.Types;
import java.util.List;

/**
 * IA function that truncates a number at a given decimal digit.
 */
public class ETTruncateFn extends ETScalarFn {

    /**
     * Constructs the function that truncates a number.
     * @param resultMetadata the column metadata for the result
     * @param childExprs the expression for the value to truncate and the expression of the number of decimal digits kept.
     * @param inputMetadata the column metadata for the value to truncate and the number of decimal digits kept.
     */
    public ETTruncateFn(IColumn resultMetadata, List<ETValueExpr> childExprs, List<IColumn> inputMetadata) throws ErrorException {
        super(resultMetadata, childExprs, inputMetadata);
        assert AEUtils.isTypeNumeric(resultMetadata.getTypeMetadata().getType());
        assert 2 == getNumChildren();
        assert AEUtils.isTypeNumeric(inputMetadata.get(0).getTypeMetadata().getType());
        assert inputMetadata.get(0).getTypeMetadata().getType() == resultMetadata.getTypeMetadata().getType();
        assert Types.INTEGER == inputMetadata.get(1).getTypeMetadata().getType();
    }

    /**
     * Retrieves a value representing the truncation of the given value.
     * 
     * @param request
     *            the data request for the scalar function
     * 
     * @return true if there will be more data after this call, false
     *         otherwise
     * 
     * @throws ErrorException
     *             if an error occurs during the retrieving the value
     */
    @Override
    public boolean retrieveData(ETDataRequest request) throws ErrorException {

        // fetch the data to truncate
        ISqlDataWrapper number = getArgumentData(0);
        if (number.isNull()) {
            // NULL is the truncation of any number
            request.getData().setNull();
            return false;
        }

        // fetch the number of decimal digits to keep
        ISqlDataWrapper decimalsDW = getArgumentData(1);
        if (decimalsDW.isNull()) {
            // NULL is the truncation of any number
            request.getData().setNull();
            return false;
        }
        
        // truncate the number
        long decimals = decimalsDW.getInteger();
        if (decimals > Short.MAX_VALUE || decimals < Short.MIN_VALUE) {
            throw SQLEngineExceptionFactory.invalidScalarFunctionDataException("TRUNCATE", 2);
        }
        switch (number.getType()) {
        case Types.TINYINT:
            {
                short value = number.getTinyInt();
                if (decimals < 0) {
                    value = truncate(BigInteger.valueOf(value), (short)decimals).shortValue();
                }
                request.getData().setTinyInt(value);
            }
            break;
        case Types.SMALLINT:
            {
                int value = number.getSmallInt();
                if (decimals < 0) {
                    value = truncate(BigInteger.valueOf(value), (short)decimals).intValue();
                }
                request.getData().setSmallInt(value);
            }
            break;
        case Types.INTEGER:
            {
                long value = number.getInteger();
                if (decimals < 0) {
                    if (-decimals < 10) {
                        value = truncate(BigInteger.valueOf(value), (short)decimals).longValue();
                    }
                    else
                        value = 0L;
                }
                request.getData().setInteger(value);
            }
            break;
        case Types.BIGINT:
            {
                BigInteger value = number.getBigInt();
                if (decimals < 0) {
                    if (-decimals < 20)
                        value = truncate(value, (short)decimals);
                    else
                        value = BigInteger.ZERO;
                }
                request.getData().setBigInt(value);
            }
            break;
        case Types.REAL:
            {
                BigDecimal value = truncate(new BigDecimal(number.getReal()), (short)decimals);
                request.getData().setReal((float)value.doubleValue());
            }
            break;
        case Types.DOUBLE:
        case Types.FLOAT:
            {
                BigDecimal value = truncate(new BigDecimal(number.getDouble()), (short)decimals);
                request.getData().setDouble(value.doubleValue());
            }
            break;
        case Types.NUMERIC:
        case Types.DECIMAL:
            {
                BigDecimal value = truncate(number.getExactNumber(), (short)decimals);
                request.getData().setExactNumber(value);
            }
            break;
        default:
            throw new IllegalArgumentException("Invalid data type to TRUNCATE scalar: " + getArgumentData(0).getType());
        }

        return false;
    }

    /**
     * Truncate a number at a given scale
     * @param value The value to truncate
     * @param scale The scale (a negative value) for truncation
     */
    private BigInteger truncate(BigInteger value, short scale) {
        if (scale < 0) {
            BigInteger power = BigInteger.TEN.pow(-scale);
            BigInteger remainder = value.remainder(power);
            value = value.subtract(remainder);
        }

        return value;
    }

    /**
     * Truncate a number at a given scale
     * @param value The value to truncate
     * @param scale The scale for truncation (a negative value is equivalent to zero)
     */
    private BigDecimal truncate(BigDecimal value, short scale) throws ErrorException {

        boolean adjustScale;

        // a negative scale is handled as zero scale first
        if (0 > scale) {
            adjustScale = true;
            scale = 0;
        }
        else {
            adjustScale = false;
        }

        // compute resulting precision for setting scale and precision in one conversion step
        IColumn argColumn = getInputMetadata(0);
        int precision = argColumn.getTypeMetadata().getPrecision() - argColumn.getTypeMetadata().getScale() + scale;
        if (0 > precision || precision > Short.MAX_VALUE) {
            throw SQLEngineExceptionFactory.invalidScalarFunctionDataException("TRUNCATE", 2);
        }

        ConversionResult convResult = new ConversionResult();
        BigDecimal result = ExactNumConverter.setPrecScale(value, (short)precision, scale, convResult);
        ConversionUtil.checkForErrorOnly(convResult, false /* useTinyMessageKey */, -1 /* sourceColumnNr */, -1 /* targetColumnNr */);

        // after truncating to zero scale, apply the requested negative scale
        if (adjustScale) {
            result = result.setScale((int)getArgumentData(1).getInteger(), RoundingMode.DOWN);
        }

        return result;
    }
}
