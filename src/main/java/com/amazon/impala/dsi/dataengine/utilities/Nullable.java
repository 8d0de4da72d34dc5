package com.amazon.impala.dsi.dataengine.utilities;

/**
 * Whether a column or parameter accepts NULL. The ordinal and the int value are the JDBC
 * columnNoNulls (0), columnNullable (1) and columnNullableUnknown (2) values.
 */
public enum Nullable
{
    /** The column does not accept NULL. */
    NO_NULLS(0, "NO"),

    /** The column accepts NULL. */
    NULLABLE(1, "YES"),

    /** It is not known whether the column accepts NULL. */
    UNKNOWN(2, "");

    private final int m_intValue;

    private final String m_isNullable;

    private Nullable(int intValue, String isNullable)
    {
        m_intValue = intValue;
        m_isNullable = isNullable;
    }

    /**
     * @return The JDBC nullability value.
     */
    public int getIntValue()
    {
        return m_intValue;
    }

    /**
     * @return The IS_NULLABLE text of catalog results: "YES", "NO" or "" when unknown.
     */
    public String isNullable()
    {
        return m_isNullable;
    }
}
