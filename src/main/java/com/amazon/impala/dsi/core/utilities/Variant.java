package com.amazon.impala.dsi.core.utilities;

import com.amazon.impala.dsi.core.impl.DSIDriver;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.dsi.exceptions.NumericOverflowException;
import com.amazon.impala.dsi.utilities.DSIMessageKey;

import java.math.BigDecimal;

/**
 * A property value of a DSI driver, connection, statement or data engine: a value tagged with
 * one of the TYPE_* codes.
 */
public class Variant
{
    /** A character string (java.lang.String). */
    public static final int TYPE_WSTRING = 0;

    /** An unsigned 16-bit integer (java.lang.Character). */
    public static final int TYPE_UINT16 = 2;

    /** An unsigned 32-bit integer (java.lang.Long). */
    public static final int TYPE_UINT32 = 3;

    /** A signed 16-bit integer (java.lang.Short). */
    public static final int TYPE_INT16 = 5;

    /** A signed 32-bit integer (java.lang.Integer). */
    public static final int TYPE_INT32 = 6;

    private final int m_type;

    private final Object m_value;

    /**
     * Creates a string variant.
     *
     * @param value The string.
     */
    public Variant(String value)
    {
        this(TYPE_WSTRING, value);
    }

    /**
     * Creates a variant of the given type.
     *
     * @param type One of the TYPE_* codes.
     * @param value The value, of the Java class the type code names.
     */
    public Variant(int type, Object value)
    {
        m_type = type;
        m_value = value;
    }

    /**
     * @return The TYPE_* code of the value.
     */
    public int getType()
    {
        return m_type;
    }

    /**
     * @return The value as a string (null stays null).
     */
    public String getString()
    {
        return (null == m_value) ? null : m_value.toString();
    }

    /**
     * @return The value as an int; a string is parsed as a number.
     * @throws IncorrectTypeException If the value is not a number.
     * @throws NumericOverflowException If the number is not within the int range.
     */
    public int getInt() throws IncorrectTypeException, NumericOverflowException
    {
        long value = getLong();
        if (Integer.MIN_VALUE > value || Integer.MAX_VALUE < value)
        {
            throw new NumericOverflowException(
                DSIDriver.DSI_COMPONENT_ID,
                DSIMessageKey.NUMERIC_OVERFLOW.name(),
                getString(), "INTEGER");
        }
        return (int) value;
    }

    /**
     * @return The value as a long; a string is parsed as a number.
     * @throws IncorrectTypeException If the value is not a number.
     * @throws NumericOverflowException If the number is not within the long range.
     */
    public long getLong() throws IncorrectTypeException, NumericOverflowException
    {
        if (m_value instanceof Character)
        {
            return ((Character) m_value).charValue();
        }
        if (m_value instanceof Number && !(m_value instanceof BigDecimal))
        {
            return ((Number) m_value).longValue();
        }
        if (null == m_value)
        {
            throw new IncorrectTypeException();
        }
        BigDecimal number;
        try
        {
            number = new BigDecimal(m_value.toString().trim());
        }
        catch (NumberFormatException e)
        {
            throw new IncorrectTypeException();
        }
        try
        {
            return number.longValueExact();
        }
        catch (ArithmeticException e)
        {
            throw new NumericOverflowException(
                DSIDriver.DSI_COMPONENT_ID,
                DSIMessageKey.NUMERIC_OVERFLOW.name(),
                getString(), "BIGINT");
        }
    }

    @Override
    public String toString()
    {
        return getString();
    }
}
