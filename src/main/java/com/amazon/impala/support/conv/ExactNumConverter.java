package com.amazon.impala.support.conv;

import com.amazon.impala.support.conv.ConversionResult.TypeConversionState;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * Conversions of exact numbers.
 */
public final class ExactNumConverter
{
    private ExactNumConverter()
    {
        // No instances.
    }

    /**
     * Fits a decimal value to a precision and scale: digits beyond the scale are cut (towards
     * zero), and a value with more integral digits than precision - scale is out of range.
     *
     * @param value The value.
     * @param precision The total number of digits.
     * @param scale The number of digits after the decimal point.
     * @param result Receives the state: SUCCESS, FRAC_TRUNCATION_ROUNDED_DOWN/UP or
     *            NUMERIC_OUT_OF_RANGE_TOO_LARGE/SMALL.
     * @return The fitted value.
     */
    public static BigDecimal setPrecScale(
        BigDecimal value,
        int precision,
        int scale,
        ConversionResult result)
    {
        result.setState(TypeConversionState.SUCCESS);
        BigDecimal scaled = value.setScale(scale, RoundingMode.DOWN);
        if (0 != scaled.compareTo(value))
        {
            result.setState((value.signum() > 0)
                ? TypeConversionState.FRAC_TRUNCATION_ROUNDED_DOWN
                : TypeConversionState.FRAC_TRUNCATION_ROUNDED_UP);
        }
        int integralDigits = Math.max(0, scaled.precision() - scaled.scale());
        if (0 != scaled.signum() && integralDigits > precision - scale)
        {
            result.setState((scaled.signum() > 0)
                ? TypeConversionState.NUMERIC_OUT_OF_RANGE_TOO_LARGE
                : TypeConversionState.NUMERIC_OUT_OF_RANGE_TOO_SMALL);
        }
        return scaled;
    }

    /**
     * Converts a value to an integer of a size: the fractional part is cut (towards zero), and
     * a value outside the range of the type is out of range (then 0 is returned).
     *
     * @param value The value.
     * @param bits The size of the integer type in bits (8, 16, 32 or 64).
     * @param signed True for a signed type, false for an unsigned one.
     * @param result Receives the state.
     * @return The integer.
     */
    static BigInteger toIntegral(
        BigDecimal value,
        int bits,
        boolean signed,
        ConversionResult result)
    {
        result.setState(TypeConversionState.SUCCESS);
        BigInteger min = signed ? BigInteger.ONE.shiftLeft(bits - 1).negate() : BigInteger.ZERO;
        BigInteger max = signed
            ? BigInteger.ONE.shiftLeft(bits - 1).subtract(BigInteger.ONE)
            : BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE);
        BigInteger integral = value.setScale(0, RoundingMode.DOWN).toBigIntegerExact();
        if (integral.compareTo(max) > 0)
        {
            result.setState(TypeConversionState.NUMERIC_OUT_OF_RANGE_TOO_LARGE);
            return BigInteger.ZERO;
        }
        if (integral.compareTo(min) < 0)
        {
            result.setState(TypeConversionState.NUMERIC_OUT_OF_RANGE_TOO_SMALL);
            return BigInteger.ZERO;
        }
        if (0 != new BigDecimal(integral).compareTo(value))
        {
            result.setState((value.signum() > 0)
                ? TypeConversionState.FRAC_TRUNCATION_ROUNDED_DOWN
                : TypeConversionState.FRAC_TRUNCATION_ROUNDED_UP);
        }
        return integral;
    }
}
