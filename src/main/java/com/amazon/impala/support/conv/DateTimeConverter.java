package com.amazon.impala.support.conv;

import com.amazon.impala.support.conv.ConversionResult.TypeConversionState;

import java.sql.Timestamp;

/**
 * Conversions of date/time values.
 */
public final class DateTimeConverter
{
    private DateTimeConverter()
    {
        // No instances.
    }

    /**
     * Fits a timestamp to a fractional seconds precision, cutting the extra digits.
     *
     * @param value The timestamp.
     * @param precision The number of fractional second digits kept (0 to 9).
     * @param result Receives the state (FRAC_TRUNCATION_ROUNDED_DOWN if digits were cut).
     * @return The fitted timestamp (a new object if cut).
     */
    public static Timestamp toTimestamp(Timestamp value, ConversionResult result, int precision)
    {
        result.setState(TypeConversionState.SUCCESS);
        int digits = Math.max(0, Math.min(9, precision));
        int unit = 1;
        for (int i = digits; i < 9; ++i)
        {
            unit *= 10;
        }
        int nanos = value.getNanos();
        int kept = nanos - (nanos % unit);
        if (kept == nanos)
        {
            return value;
        }
        Timestamp fitted = new Timestamp(value.getTime());
        fitted.setNanos(kept);
        result.setState(TypeConversionState.FRAC_TRUNCATION_ROUNDED_DOWN);
        return fitted;
    }
}
