package com.amazon.impala.support;

/**
 * The kinds of warnings, each with its SQL state.
 */
public enum WarningCode
{
    /** A general warning. */
    GENERAL_WARNING("01000"),

    /** A string value was truncated on the right. */
    STRING_RIGHT_TRUNCATION_WARNING("01004"),

    /** A fractional part was truncated (or a date/time value rounded). */
    FRACTIONAL_TRUNCATION("01S07");

    private final String m_sqlState;

    private WarningCode(String sqlState)
    {
        m_sqlState = sqlState;
    }

    /**
     * @return The SQL state of the warning.
     */
    public String getSQLState()
    {
        return m_sqlState;
    }
}
