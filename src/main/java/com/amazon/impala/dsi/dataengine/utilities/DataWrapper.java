package com.amazon.impala.dsi.dataengine.utilities;

import com.amazon.impala.dsi.dataengine.interfaces.IArray;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Holds one value of a SQL type (a java.sql.Types code, or a wide character or interval code),
 * or NULL of a type. Each type keeps its value as one Java class: character types a String,
 * binary types a byte[], BIT/BOOLEAN a Boolean, TINYINT a Short, SMALLINT an Integer, INTEGER a
 * Long, BIGINT a BigInteger, REAL a Float, FLOAT/DOUBLE a Double, DECIMAL/NUMERIC a BigDecimal,
 * DATE/TIME/TIMESTAMP a java.sql.Date/Time/Timestamp and ARRAY an IArray. Typed getters throw
 * IncorrectTypeException when the held type is of another kind.
 */
public class DataWrapper
{
    private int m_type = Types.NULL;

    private Object m_value = null;

    /**
     * @return The SQL type of the value.
     */
    public int getType()
    {
        return m_type;
    }

    /**
     * @return True if the value is NULL.
     */
    public boolean isNull()
    {
        return null == m_value;
    }

    /**
     * @return The value in the Java class of its type, or null.
     */
    public Object getObject()
    {
        return m_value;
    }

    /**
     * Copies the type and value of another wrapper.
     *
     * @param other The wrapper to copy.
     */
    public void copyData(DataWrapper other)
    {
        m_type = other.m_type;
        m_value = other.m_value;
    }

    /**
     * Sets NULL of the given type.
     *
     * @param type The SQL type.
     */
    public void setNull(int type)
    {
        m_type = type;
        m_value = null;
    }

    /**
     * Sets a value of the given type, converting a value of a compatible Java class (e.g. an
     * Integer for INTEGER) to the class the type keeps.
     *
     * @param type The SQL type.
     * @param value The value, or null for NULL.
     * @throws IncorrectTypeException If the value does not fit the type.
     */
    public void setData(int type, Object value) throws IncorrectTypeException
    {
        m_type = type;
        m_value = (null == value) ? null : toTypeClass(type, value);
    }

    // Character types.

    /** @param value A CHAR value, or null. */
    public void setChar(String value)
    {
        set(Types.CHAR, value);
    }

    /** @param value A VARCHAR value, or null. */
    public void setVarChar(String value)
    {
        set(Types.VARCHAR, value);
    }

    /** @param value A LONGVARCHAR value, or null. */
    public void setLongVarChar(String value)
    {
        set(Types.LONGVARCHAR, value);
    }

    /** @return The value of a character type. @throws IncorrectTypeException If not character. */
    public String getChar() throws IncorrectTypeException
    {
        return getString();
    }

    /** @return The value of a character type. @throws IncorrectTypeException If not character. */
    public String getVarChar() throws IncorrectTypeException
    {
        return getString();
    }

    /** @return The value of a character type. @throws IncorrectTypeException If not character. */
    public String getLongVarChar() throws IncorrectTypeException
    {
        return getString();
    }

    // Binary types.

    /** @param value A BINARY value, or null. */
    public void setBinary(byte[] value)
    {
        set(Types.BINARY, value);
    }

    /** @param value A VARBINARY value, or null. */
    public void setVarBinary(byte[] value)
    {
        set(Types.VARBINARY, value);
    }

    /** @param value A LONGVARBINARY value, or null. */
    public void setLongVarBinary(byte[] value)
    {
        set(Types.LONGVARBINARY, value);
    }

    /** @return The value of a binary type. @throws IncorrectTypeException If not binary. */
    public byte[] getBinary() throws IncorrectTypeException
    {
        check(TypeUtilities.isBinaryType(m_type));
        return (byte[]) m_value;
    }

    // Boolean.

    /** @param value A BOOLEAN value. */
    public void setBoolean(boolean value)
    {
        set(Types.BOOLEAN, Boolean.valueOf(value));
    }

    /** @param value A BOOLEAN value, or null. */
    public void setBoolean(Boolean value)
    {
        set(Types.BOOLEAN, value);
    }

    // Integer types.

    /** @param value A TINYINT value. */
    public void setTinyInt(short value)
    {
        set(Types.TINYINT, Short.valueOf(value));
    }

    /** @param value A TINYINT value, or null. */
    public void setTinyInt(Byte value)
    {
        set(Types.TINYINT, (null == value) ? null : Short.valueOf(value.shortValue()));
    }

    /** @return The value of a TINYINT. @throws IncorrectTypeException If of another type. */
    public Short getTinyInt() throws IncorrectTypeException
    {
        check(Types.TINYINT == m_type);
        return (Short) m_value;
    }

    /** @param value A SMALLINT value. */
    public void setSmallInt(int value)
    {
        set(Types.SMALLINT, Integer.valueOf(value));
    }

    /** @param value A SMALLINT value, or null. */
    public void setSmallInt(Integer value)
    {
        set(Types.SMALLINT, value);
    }

    /** @param value A SMALLINT value, or null. */
    public void setSmallInt(Short value)
    {
        set(Types.SMALLINT, (null == value) ? null : Integer.valueOf(value.intValue()));
    }

    /** @return The value of a SMALLINT. @throws IncorrectTypeException If of another type. */
    public Integer getSmallInt() throws IncorrectTypeException
    {
        check(Types.SMALLINT == m_type);
        return (Integer) m_value;
    }

    /** @param value An INTEGER value. */
    public void setInteger(long value)
    {
        set(Types.INTEGER, Long.valueOf(value));
    }

    /** @param value An INTEGER value, or null. */
    public void setInteger(Long value)
    {
        set(Types.INTEGER, value);
    }

    /** @param value An INTEGER value, or null. */
    public void setInteger(Integer value)
    {
        set(Types.INTEGER, (null == value) ? null : Long.valueOf(value.longValue()));
    }

    /** @return The value of an INTEGER. @throws IncorrectTypeException If of another type. */
    public Long getInteger() throws IncorrectTypeException
    {
        check(Types.INTEGER == m_type);
        return (Long) m_value;
    }

    /** @param value A BIGINT value. */
    public void setBigInt(long value)
    {
        set(Types.BIGINT, BigInteger.valueOf(value));
    }

    /** @param value A BIGINT value, or null. */
    public void setBigInt(Long value)
    {
        set(Types.BIGINT, (null == value) ? null : BigInteger.valueOf(value.longValue()));
    }

    /** @return The value of a BIGINT. @throws IncorrectTypeException If of another type. */
    public BigInteger getBigInt() throws IncorrectTypeException
    {
        check(Types.BIGINT == m_type);
        return (BigInteger) m_value;
    }

    // Approximate and exact numbers.

    /** @param value A REAL value. */
    public void setReal(float value)
    {
        set(Types.REAL, Float.valueOf(value));
    }

    /** @param value A DOUBLE value. */
    public void setDouble(double value)
    {
        set(Types.DOUBLE, Double.valueOf(value));
    }

    /** @param value A DOUBLE value, or null. */
    public void setDouble(Double value)
    {
        set(Types.DOUBLE, value);
    }

    /** @param value A DECIMAL value, or null. */
    public void setDecimal(BigDecimal value)
    {
        set(Types.DECIMAL, value);
    }

    // Date and time.

    /** @param value A DATE value, or null. */
    public void setDate(Date value)
    {
        set(Types.DATE, value);
    }

    /** @param value A TIME value, or null. */
    public void setTime(Time value)
    {
        set(Types.TIME, value);
    }

    /** @param value A TIMESTAMP value, or null. */
    public void setTimestamp(Timestamp value)
    {
        set(Types.TIMESTAMP, value);
    }

    /** @return The value of a TIMESTAMP. @throws IncorrectTypeException If of another type. */
    public Timestamp getTimestamp() throws IncorrectTypeException
    {
        check(Types.TIMESTAMP == m_type);
        return (Timestamp) m_value;
    }

    // Arrays.

    /** @return The value of an ARRAY. @throws IncorrectTypeException If of another type. */
    public IArray getArray() throws IncorrectTypeException
    {
        check(Types.ARRAY == m_type);
        return (IArray) m_value;
    }

    @Override
    public String toString()
    {
        return (null == m_value) ? "NULL" : m_value.toString();
    }

    private void set(int type, Object value)
    {
        m_type = type;
        m_value = value;
    }

    private String getString() throws IncorrectTypeException
    {
        check(TypeUtilities.isCharacterType(m_type));
        return (String) m_value;
    }

    private static void check(boolean isRightType) throws IncorrectTypeException
    {
        if (!isRightType)
        {
            throw new IncorrectTypeException();
        }
    }

    // Converts a value to the Java class the type keeps.
    private static Object toTypeClass(int type, Object value) throws IncorrectTypeException
    {
        if (TypeUtilities.isCharacterType(type))
        {
            check(value instanceof CharSequence || value instanceof Character);
            return value.toString();
        }
        if (TypeUtilities.isBinaryType(type))
        {
            check(value instanceof byte[]);
            return value;
        }
        switch (type)
        {
            case Types.BIT:
            case Types.BOOLEAN:
                check(value instanceof Boolean);
                return value;
            case Types.TINYINT:
                return Short.valueOf(integral(value).shortValue());
            case Types.SMALLINT:
                return Integer.valueOf(integral(value).intValue());
            case Types.INTEGER:
                return Long.valueOf(integral(value).longValue());
            case Types.BIGINT:
                return (value instanceof BigInteger)
                    ? value : BigInteger.valueOf(integral(value).longValue());
            case Types.REAL:
                check(value instanceof Number);
                return Float.valueOf(((Number) value).floatValue());
            case Types.FLOAT:
            case Types.DOUBLE:
                check(value instanceof Number);
                return Double.valueOf(((Number) value).doubleValue());
            case Types.DECIMAL:
            case Types.NUMERIC:
                if (value instanceof BigDecimal)
                {
                    return value;
                }
                if (value instanceof BigInteger)
                {
                    return new BigDecimal((BigInteger) value);
                }
                check(value instanceof Number);
                return new BigDecimal(value.toString());
            case Types.DATE:
                check(value instanceof java.util.Date);
                return (value instanceof Date) ? value : new Date(((java.util.Date) value).getTime());
            case Types.TIME:
                check(value instanceof java.util.Date);
                return (value instanceof Time) ? value : new Time(((java.util.Date) value).getTime());
            case Types.TIMESTAMP:
                check(value instanceof java.util.Date);
                return (value instanceof Timestamp)
                    ? value : new Timestamp(((java.util.Date) value).getTime());
            case Types.ARRAY:
                check(value instanceof IArray);
                return value;
            default:
                return value;
        }
    }

    private static Number integral(Object value) throws IncorrectTypeException
    {
        check(value instanceof Byte || value instanceof Short || value instanceof Integer
            || value instanceof Long || value instanceof BigInteger);
        return (Number) value;
    }
}
