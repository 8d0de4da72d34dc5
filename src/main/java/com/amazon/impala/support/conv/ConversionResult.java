package com.amazon.impala.support.conv;

/**
 * The outcome of a value conversion: success, or what was lost or went wrong.
 */
public class ConversionResult
{
    /**
     * The states a conversion can end in.
     */
    public enum TypeConversionState
    {
        /** The value converted exactly. */
        SUCCESS,

        /** A date/time value was out of range (or rounded). */
        DATETIME_OVERFLOW,

        /** A fractional part was cut and the value became larger (negative values). */
        FRAC_TRUNCATION_ROUNDED_UP,

        /** A fractional part was cut and the value became smaller (positive values). */
        FRAC_TRUNCATION_ROUNDED_DOWN,

        /** An interval field was too large. */
        INTERVAL_OVERFLOW_TOO_LARGE,

        /** An interval field was too small. */
        INTERVAL_OVERFLOW_TOO_SMALL,

        /** The value was above the range of the target type. */
        NUMERIC_OUT_OF_RANGE_TOO_LARGE,

        /** The value was below the range of the target type. */
        NUMERIC_OUT_OF_RANGE_TOO_SMALL,

        /** A string was cut on the right. */
        STRING_RIGHT_TRUNCATION,

        /** The value was not valid data (e.g. NaN). */
        INVALID_DATA,

        /** A character value was not a valid literal of the target type. */
        INVALID_CHAR_VAL_FOR_CAST,

        /** The conversion is not allowed between these types. */
        RESTRICTED_DATA_TYPE_ATTR_VIOLATION,

        /** Integral digits were lost (only a warning). */
        INTEGRAL_PRECISION_LOSS
    }

    private TypeConversionState m_state = TypeConversionState.SUCCESS;

    /**
     * @return The state of the conversion (SUCCESS until set otherwise).
     */
    public TypeConversionState getState()
    {
        return m_state;
    }

    /**
     * Sets the state of the conversion.
     *
     * @param state The state.
     */
    public void setState(TypeConversionState state)
    {
        m_state = state;
    }
}
