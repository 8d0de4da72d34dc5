package com.amazon.impala.support.conv;

import com.amazon.impala.support.conv.ConversionResult.TypeConversionState;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Conversions of approximate numbers (DOUBLE) to other SQL types. Integral targets cut the
 * fractional part; values out of the target's range give NUMERIC_OUT_OF_RANGE_TOO_LARGE/SMALL.
 */
public final class ApproxNumConverter
{
    private ApproxNumConverter()
    {
        // No instances.
    }

    /**
     * Converts to TINYINT.
     *
     * @param value The value.
     * @param isSigned True for a signed target.
     * @param result Receives the state.
     * @return The value.
     */
    public static short toTinyInt(double value, boolean isSigned, ConversionResult result)
    {
        return toIntegral(value, 8, isSigned, result).shortValue();
    }

    /**
     * Converts to SMALLINT.
     *
     * @param value The value.
     * @param isSigned True for a signed target.
     * @param result Receives the state.
     * @return The value.
     */
    public static int toSmallInt(double value, boolean isSigned, ConversionResult result)
    {
        return toIntegral(value, 16, isSigned, result).intValue();
    }

    /**
     * Converts to INTEGER.
     *
     * @param value The value.
     * @param isSigned True for a signed target.
     * @param result Receives the state.
     * @return The value.
     */
    public static long toInteger(double value, boolean isSigned, ConversionResult result)
    {
        return toIntegral(value, 32, isSigned, result).longValue();
    }

    /**
     * Converts to BIGINT.
     *
     * @param value The value.
     * @param isSigned True for a signed target.
     * @param result Receives the state.
     * @return The value.
     */
    public static BigInteger toBigInt(double value, boolean isSigned, ConversionResult result)
    {
        return toIntegral(value, 64, isSigned, result);
    }

    /**
     * Converts to DECIMAL of a precision and scale (extra fractional digits are cut).
     *
     * @param value The value.
     * @param precision The precision of the target.
     * @param scale The scale of the target.
     * @param result Receives the state.
     * @return The value, or null for NaN or an infinity (out of range).
     */
    public static BigDecimal toBigDecimal(
        double value,
        int precision,
        int scale,
        ConversionResult result)
    {
        if (!isFinite(value, result))
        {
            return null;
        }
        return ExactNumConverter.setPrecScale(BigDecimal.valueOf(value), precision, scale, result);
    }

    /**
     * Converts to REAL.
     *
     * @param value The value.
     * @param result Receives the state.
     * @return The value (0 if out of the range of REAL).
     */
    public static float toFloat(double value, ConversionResult result)
    {
        result.setState(TypeConversionState.SUCCESS);
        if (!Double.isNaN(value) && !Double.isInfinite(value) && Math.abs(value) > Float.MAX_VALUE)
        {
            result.setState((value > 0)
                ? TypeConversionState.NUMERIC_OUT_OF_RANGE_TOO_LARGE
                : TypeConversionState.NUMERIC_OUT_OF_RANGE_TOO_SMALL);
            return 0;
        }
        return (float) value;
    }

    /**
     * Converts to a character value of at most the given length.
     *
     * @param value The value.
     * @param length The length of the target; 0 or less for no limit.
     * @param result Receives the state (STRING_RIGHT_TRUNCATION if cut).
     * @return The text.
     */
    public static String toChar(double value, long length, ConversionResult result)
    {
        result.setState(TypeConversionState.SUCCESS);
        String text = Double.toString(value);
        if (text.endsWith(".0"))
        {
            text = text.substring(0, text.length() - 2);
        }
        if (0 < length && text.length() > length)
        {
            result.setState(TypeConversionState.STRING_RIGHT_TRUNCATION);
            text = text.substring(0, (int) length);
        }
        return text;
    }

    private static BigInteger toIntegral(
        double value,
        int bits,
        boolean isSigned,
        ConversionResult result)
    {
        if (!isFinite(value, result))
        {
            return BigInteger.ZERO;
        }
        return ExactNumConverter.toIntegral(new BigDecimal(value), bits, isSigned, result);
    }

    private static boolean isFinite(double value, ConversionResult result)
    {
        if (Double.isNaN(value))
        {
            result.setState(TypeConversionState.INVALID_DATA);
            return false;
        }
        if (Double.isInfinite(value))
        {
            result.setState((value > 0)
                ? TypeConversionState.NUMERIC_OUT_OF_RANGE_TOO_LARGE
                : TypeConversionState.NUMERIC_OUT_OF_RANGE_TOO_SMALL);
            return false;
        }
        return true;
    }
}
