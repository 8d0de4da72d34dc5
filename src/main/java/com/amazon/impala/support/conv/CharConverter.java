package com.amazon.impala.support.conv;

import com.amazon.impala.support.conv.ConversionResult.TypeConversionState;

import java.math.BigDecimal;

/**
 * Conversions of character values.
 */
public final class CharConverter
{
    private CharConverter()
    {
        // No instances.
    }

    /**
     * Converts a character value to an INTEGER (32 bits). Surrounding blanks are ignored; a
     * fractional part is cut.
     *
     * @param value The character value.
     * @param result Receives the state: SUCCESS, INVALID_CHAR_VAL_FOR_CAST for a value that is
     *            not a number, NUMERIC_OUT_OF_RANGE_TOO_LARGE/SMALL, FRAC_TRUNCATION_ROUNDED_DOWN/UP.
     * @param isSigned True for a signed INTEGER, false for an unsigned one (no negative values).
     * @return The value (0 unless SUCCESS or a fractional truncation).
     */
    public static long toInteger(String value, ConversionResult result, boolean isSigned)
    {
        BigDecimal number;
        try
        {
            number = new BigDecimal(value.trim());
        }
        catch (NumberFormatException e)
        {
            result.setState(TypeConversionState.INVALID_CHAR_VAL_FOR_CAST);
            return 0;
        }
        return ExactNumConverter.toIntegral(number, 32, isSigned, result).longValue();
    }
}
