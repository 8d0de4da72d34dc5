package com.amazon.impala.utilities.conversion;

import com.amazon.impala.dsi.dataengine.interfaces.IArray;
import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.impala.dsi.dataengine.utilities.TypeUtilities;
import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.dsi.exceptions.NumericOverflowException;
import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.exceptions.JDBCMessageKey;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.Warning;
import com.amazon.impala.support.WarningCode;
import com.amazon.impala.support.exceptions.ErrorException;
import com.amazon.impala.utilities.TypeNames;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Converts the values of {@link DataWrapper}s to the Java types of the JDBC getters, following
 * the conversions JDBC allows:
 * <ul>
 * <li>a conversion between unrelated types (e.g. a DATE read as a number) throws
 * {@link IncorrectTypeException} (SQL state 07006);</li>
 * <li>a character value that is not a literal of the target type throws {@link ConversionFailed}
 * (22018);</li>
 * <li>a number outside the range of the target throws {@link NumericOverflowException} (22003);</li>
 * <li>a fractional part cut from a number posts a FRACTIONAL_TRUNCATION warning (01S07).</li>
 * </ul>
 * A NULL value gives null, false or 0.
 */
public final class TypeConverter
{
    private static final BigDecimal BYTE_MIN = BigDecimal.valueOf(Byte.MIN_VALUE);

    private static final BigDecimal BYTE_MAX = BigDecimal.valueOf(Byte.MAX_VALUE);

    private static final BigDecimal SHORT_MIN = BigDecimal.valueOf(Short.MIN_VALUE);

    private static final BigDecimal SHORT_MAX = BigDecimal.valueOf(Short.MAX_VALUE);

    private static final BigDecimal INT_MIN = BigDecimal.valueOf(Integer.MIN_VALUE);

    private static final BigDecimal INT_MAX = BigDecimal.valueOf(Integer.MAX_VALUE);

    private static final BigDecimal LONG_MIN = BigDecimal.valueOf(Long.MIN_VALUE);

    private static final BigDecimal LONG_MAX = BigDecimal.valueOf(Long.MAX_VALUE);

    private TypeConverter()
    {
        // No instances.
    }

    /**
     * Gets the SQL type that holds a Java object.
     *
     * @param value The object.
     * @return The <code>java.sql.Types</code> code (JAVA_OBJECT for other classes, NULL for null).
     */
    public static int getSqlType(Object value)
    {
        if (null == value)
        {
            return Types.NULL;
        }
        if (value instanceof String)
        {
            return Types.VARCHAR;
        }
        if (value instanceof Character)
        {
            return Types.CHAR;
        }
        if (value instanceof Boolean)
        {
            return Types.BOOLEAN;
        }
        if (value instanceof Byte)
        {
            return Types.TINYINT;
        }
        if (value instanceof Short)
        {
            return Types.SMALLINT;
        }
        if (value instanceof Integer)
        {
            return Types.INTEGER;
        }
        if (value instanceof Long || value instanceof BigInteger)
        {
            return Types.BIGINT;
        }
        if (value instanceof Float)
        {
            return Types.REAL;
        }
        if (value instanceof Double)
        {
            return Types.DOUBLE;
        }
        if (value instanceof BigDecimal)
        {
            return Types.DECIMAL;
        }
        if (value instanceof byte[])
        {
            return Types.VARBINARY;
        }
        if (value instanceof Date)
        {
            return Types.DATE;
        }
        if (value instanceof Time)
        {
            return Types.TIME;
        }
        if (value instanceof java.util.Date)
        {
            return Types.TIMESTAMP;
        }
        if (value instanceof IArray)
        {
            return Types.ARRAY;
        }
        return Types.JAVA_OBJECT;
    }

    /**
     * Converts a value to the type of a column, e.g. to update a row.
     *
     * @param data The value.
     * @param target The type of the column.
     * @param listener Receives truncation warnings; may be null.
     * @param connection The parent connection of the value (not needed by these conversions).
     * @return A new wrapper holding the value as the target type.
     * @throws ErrorException If the value cannot be converted.
     */
    public static DataWrapper toType(
        DataWrapper data,
        TypeMetadata target,
        IWarningListener listener,
        Object connection)
        throws ErrorException
    {
        return convert(data, target.getType(), listener);
    }

    /**
     * Converts a value to a SQL type, e.g. the target type of <code>updateObject</code>.
     *
     * @param data The value, as set from <code>value</code>.
     * @param value The Java object the value came from.
     * @param targetType The <code>java.sql.Types</code> code of the target.
     * @param listener Receives truncation warnings; may be null.
     * @param connection The parent connection of the value (not needed by these conversions).
     * @return A new wrapper holding the value as the target type.
     * @throws ErrorException If the value cannot be converted.
     */
    public static DataWrapper toType(
        DataWrapper data,
        Object value,
        int targetType,
        IWarningListener listener,
        Object connection)
        throws ErrorException
    {
        return convert(data, targetType, listener);
    }

    /**
     * Converts a value for <code>getString</code>.
     *
     * @param data The value.
     * @param metadata The type of the column; a DECIMAL shows the column's scale.
     * @return The text, or null for NULL.
     * @throws ErrorException If the value cannot be converted.
     */
    public static String toString(DataWrapper data, TypeMetadata metadata) throws ErrorException
    {
        Object value = data.getObject();
        if (null == value)
        {
            return null;
        }
        if (value instanceof BigDecimal)
        {
            BigDecimal number = (BigDecimal) value;
            if (null != metadata && metadata.getScale() > number.scale())
            {
                number = number.setScale(metadata.getScale());
            }
            return number.toPlainString();
        }
        if (value instanceof byte[])
        {
            StringBuilder hex = new StringBuilder();
            for (byte b : (byte[]) value)
            {
                hex.append(String.format("%02X", b & 0xFF));
            }
            return hex.toString();
        }
        return value.toString();
    }

    /**
     * Converts a value for <code>getBoolean</code>: a number is true unless 0; a character value
     * may be "true"/"false" (any case) or a number.
     *
     * @param data The value.
     * @param metadata The type of the column.
     * @param listener Receives warnings; may be null.
     * @return The value, or false for NULL.
     * @throws ErrorException If the value cannot be converted.
     */
    public static boolean toBoolean(
        DataWrapper data,
        TypeMetadata metadata,
        IWarningListener listener)
        throws ErrorException
    {
        Object value = data.getObject();
        if (null == value)
        {
            return false;
        }
        if (value instanceof Boolean)
        {
            return (Boolean) value;
        }
        if (value instanceof String)
        {
            String text = ((String) value).trim();
            if ("true".equalsIgnoreCase(text))
            {
                return true;
            }
            if ("false".equalsIgnoreCase(text))
            {
                return false;
            }
        }
        return 0 != toNumber(data, Types.BOOLEAN).signum();
    }

    /**
     * Converts a value for <code>getByte</code>.
     *
     * @param data The value.
     * @param metadata The type of the column.
     * @param listener Receives truncation warnings; may be null.
     * @return The value, or 0 for NULL.
     * @throws ErrorException If the value cannot be converted or is out of range.
     */
    public static byte toByte(DataWrapper data, TypeMetadata metadata, IWarningListener listener)
        throws ErrorException
    {
        return toIntegral(data, Types.TINYINT, BYTE_MIN, BYTE_MAX, listener).byteValue();
    }

    /**
     * Converts a value for <code>getShort</code>.
     *
     * @param data The value.
     * @param metadata The type of the column.
     * @param listener Receives truncation warnings; may be null.
     * @return The value, or 0 for NULL.
     * @throws ErrorException If the value cannot be converted or is out of range.
     */
    public static short toShort(DataWrapper data, TypeMetadata metadata, IWarningListener listener)
        throws ErrorException
    {
        return toIntegral(data, Types.SMALLINT, SHORT_MIN, SHORT_MAX, listener).shortValue();
    }

    /**
     * Converts a value for <code>getInt</code>.
     *
     * @param data The value.
     * @param metadata The type of the column.
     * @param listener Receives truncation warnings; may be null.
     * @return The value, or 0 for NULL.
     * @throws ErrorException If the value cannot be converted or is out of range.
     */
    public static int toInt(DataWrapper data, TypeMetadata metadata, IWarningListener listener)
        throws ErrorException
    {
        return toIntegral(data, Types.INTEGER, INT_MIN, INT_MAX, listener).intValue();
    }

    /**
     * Converts a value for <code>getLong</code>.
     *
     * @param data The value.
     * @param metadata The type of the column.
     * @param listener Receives truncation warnings; may be null.
     * @return The value, or 0 for NULL.
     * @throws ErrorException If the value cannot be converted or is out of range.
     */
    public static long toLong(DataWrapper data, TypeMetadata metadata, IWarningListener listener)
        throws ErrorException
    {
        return toIntegral(data, Types.BIGINT, LONG_MIN, LONG_MAX, listener).longValue();
    }

    /**
     * Converts a value for <code>getFloat</code>.
     *
     * @param data The value.
     * @param metadata The type of the column.
     * @param listener Receives warnings; may be null.
     * @return The value, or 0 for NULL.
     * @throws ErrorException If the value cannot be converted or is out of range.
     */
    public static float toFloat(DataWrapper data, TypeMetadata metadata, IWarningListener listener)
        throws ErrorException
    {
        if (data.isNull())
        {
            return 0;
        }
        double value = toDouble(data, metadata, listener);
        if (!Double.isInfinite(value) && !Double.isNaN(value) && Math.abs(value) > Float.MAX_VALUE)
        {
            throw outOfRange(data, Types.REAL);
        }
        return (float) value;
    }

    /**
     * Converts a value for <code>getDouble</code>.
     *
     * @param data The value.
     * @param metadata The type of the column.
     * @param listener Receives warnings; may be null.
     * @return The value, or 0 for NULL.
     * @throws ErrorException If the value cannot be converted or is out of range.
     */
    public static double toDouble(DataWrapper data, TypeMetadata metadata, IWarningListener listener)
        throws ErrorException
    {
        Object value = data.getObject();
        if (null == value)
        {
            return 0;
        }
        if (value instanceof Double || value instanceof Float)
        {
            return ((Number) value).doubleValue();
        }
        double result = toNumber(data, Types.DOUBLE).doubleValue();
        if (Double.isInfinite(result))
        {
            throw outOfRange(data, Types.DOUBLE);
        }
        return result;
    }

    /**
     * Converts a value for <code>getBigDecimal</code>.
     *
     * @param data The value.
     * @param metadata The type of the column.
     * @param listener Receives warnings; may be null.
     * @return The value, or null for NULL.
     * @throws ErrorException If the value cannot be converted.
     */
    public static BigDecimal toBigDecimal(
        DataWrapper data,
        TypeMetadata metadata,
        IWarningListener listener)
        throws ErrorException
    {
        return data.isNull() ? null : toNumber(data, Types.DECIMAL);
    }

    /**
     * Converts a value for <code>getBytes</code> (binary values only).
     *
     * @param data The value.
     * @param metadata The type of the column.
     * @param listener Receives warnings; may be null.
     * @return The value, or null for NULL.
     * @throws ErrorException If the value is not binary.
     */
    public static byte[] toBytes(DataWrapper data, TypeMetadata metadata, IWarningListener listener)
        throws ErrorException
    {
        Object value = data.getObject();
        if (null == value)
        {
            return null;
        }
        if (!(value instanceof byte[]))
        {
            throw new IncorrectTypeException();
        }
        return (byte[]) value;
    }

    /**
     * Converts a value for <code>getDate</code>: a DATE, the date of a TIMESTAMP, or a character
     * value <code>yyyy-[m]m-[d]d</code> (or a timestamp literal).
     *
     * @param data The value.
     * @param metadata The type of the column.
     * @param listener Receives warnings; may be null.
     * @return The value, or null for NULL.
     * @throws ErrorException If the value cannot be converted.
     */
    public static Date toDate(DataWrapper data, TypeMetadata metadata, IWarningListener listener)
        throws ErrorException
    {
        Object value = data.getObject();
        if (null == value || value instanceof Date)
        {
            return (Date) value;
        }
        if (value instanceof Timestamp)
        {
            return Date.valueOf(((Timestamp) value).toLocalDateTime().toLocalDate());
        }
        if (value instanceof String)
        {
            String text = ((String) value).trim();
            try
            {
                return Date.valueOf(text);
            }
            catch (IllegalArgumentException e)
            {
                return Date.valueOf(parseTimestamp(text, Types.DATE).toLocalDateTime().toLocalDate());
            }
        }
        throw new IncorrectTypeException();
    }

    /**
     * Converts a value for <code>getTime</code>: a TIME, the time of a TIMESTAMP, or a character
     * value <code>hh:mm:ss</code> (or a timestamp literal).
     *
     * @param data The value.
     * @param metadata The type of the column.
     * @param listener Receives warnings; may be null.
     * @return The value, or null for NULL.
     * @throws ErrorException If the value cannot be converted.
     */
    public static Time toTime(DataWrapper data, TypeMetadata metadata, IWarningListener listener)
        throws ErrorException
    {
        Object value = data.getObject();
        if (null == value || value instanceof Time)
        {
            return (Time) value;
        }
        if (value instanceof Timestamp)
        {
            return Time.valueOf(((Timestamp) value).toLocalDateTime().toLocalTime());
        }
        if (value instanceof String)
        {
            String text = ((String) value).trim();
            try
            {
                return Time.valueOf(text);
            }
            catch (IllegalArgumentException e)
            {
                return Time.valueOf(parseTimestamp(text, Types.TIME).toLocalDateTime().toLocalTime());
            }
        }
        throw new IncorrectTypeException();
    }

    /**
     * Converts a value for <code>getTimestamp</code>: a TIMESTAMP, a DATE (at midnight), a TIME
     * (on 1970-01-01), or a character value <code>yyyy-[m]m-[d]d[ hh:mm:ss[.f...]]</code>.
     *
     * @param data The value.
     * @param metadata The type of the column.
     * @param listener Receives warnings; may be null.
     * @return The value, or null for NULL.
     * @throws ErrorException If the value cannot be converted.
     */
    public static Timestamp toTimestamp(
        DataWrapper data,
        TypeMetadata metadata,
        IWarningListener listener)
        throws ErrorException
    {
        Object value = data.getObject();
        if (null == value || value instanceof Timestamp)
        {
            return (Timestamp) value;
        }
        if (value instanceof Date || value instanceof Time)
        {
            return new Timestamp(((java.util.Date) value).getTime());
        }
        if (value instanceof String)
        {
            return parseTimestamp(((String) value).trim(), Types.TIMESTAMP);
        }
        throw new IncorrectTypeException();
    }

    /**
     * Converts a value to a SQL type into a new wrapper.
     */
    private static DataWrapper convert(DataWrapper data, int targetType, IWarningListener listener)
        throws ErrorException
    {
        DataWrapper result = new DataWrapper();
        if (data.isNull())
        {
            result.setNull(targetType);
            return result;
        }
        if (TypeUtilities.isCharacterType(targetType))
        {
            result.setData(targetType, toString(data, null));
            return result;
        }
        if (TypeUtilities.isBinaryType(targetType))
        {
            result.setData(targetType, toBytes(data, null, listener));
            return result;
        }
        switch (targetType)
        {
            case Types.BIT:
            case Types.BOOLEAN:
                result.setData(targetType, toBoolean(data, null, listener));
                break;
            case Types.TINYINT:
                result.setTinyInt(toByte(data, null, listener));
                break;
            case Types.SMALLINT:
                result.setSmallInt(toShort(data, null, listener));
                break;
            case Types.INTEGER:
                result.setInteger(toInt(data, null, listener));
                break;
            case Types.BIGINT:
                result.setBigInt(toLong(data, null, listener));
                break;
            case Types.REAL:
                result.setReal(toFloat(data, null, listener));
                break;
            case Types.FLOAT:
            case Types.DOUBLE:
                result.setData(targetType, toDouble(data, null, listener));
                break;
            case Types.DECIMAL:
            case Types.NUMERIC:
                result.setData(targetType, toBigDecimal(data, null, listener));
                break;
            case Types.DATE:
                result.setDate(toDate(data, null, listener));
                break;
            case Types.TIME:
                result.setTime(toTime(data, null, listener));
                break;
            case Types.TIMESTAMP:
                result.setTimestamp(toTimestamp(data, null, listener));
                break;
            default:
                if (targetType != data.getType())
                {
                    throw new IncorrectTypeException();
                }
                result.copyData(data);
                break;
        }
        return result;
    }

    /**
     * Gets a number, boolean or numeric character value as a BigDecimal.
     */
    private static BigDecimal toNumber(DataWrapper data, int targetType) throws ErrorException
    {
        Object value = data.getObject();
        if (value instanceof BigDecimal)
        {
            return (BigDecimal) value;
        }
        if (value instanceof BigInteger)
        {
            return new BigDecimal((BigInteger) value);
        }
        if (value instanceof Double || value instanceof Float)
        {
            double number = ((Number) value).doubleValue();
            if (Double.isNaN(number) || Double.isInfinite(number))
            {
                throw outOfRange(data, targetType);
            }
            return new BigDecimal(value.toString());
        }
        if (value instanceof Number)
        {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof Boolean)
        {
            return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof String)
        {
            try
            {
                return new BigDecimal(((String) value).trim());
            }
            catch (NumberFormatException e)
            {
                throw invalidValue(data, targetType);
            }
        }
        throw new IncorrectTypeException();
    }

    /**
     * Gets a value as an integer within a range, cutting (and warning about) a fractional part.
     */
    private static BigDecimal toIntegral(
        DataWrapper data,
        int targetType,
        BigDecimal min,
        BigDecimal max,
        IWarningListener listener)
        throws ErrorException
    {
        if (data.isNull())
        {
            return BigDecimal.ZERO;
        }
        BigDecimal number = toNumber(data, targetType);
        BigDecimal integral = number.setScale(0, RoundingMode.DOWN);
        if (integral.compareTo(min) < 0 || integral.compareTo(max) > 0)
        {
            throw outOfRange(data, targetType);
        }
        if (0 != integral.compareTo(number) && null != listener)
        {
            listener.postWarning(new Warning(
                WarningCode.FRACTIONAL_TRUNCATION,
                ExceptionConverter.JDBC_COMPONENT_ID,
                JDBCMessageKey.FRACTIONAL_TRUNCATION.name(),
                new String[] { number.toPlainString(), TypeNames.getTypeName(targetType) }));
        }
        return integral;
    }

    /**
     * Parses a timestamp literal, or a date literal as midnight.
     */
    private static Timestamp parseTimestamp(String text, int targetType) throws ErrorException
    {
        try
        {
            return Timestamp.valueOf(text);
        }
        catch (IllegalArgumentException e)
        {
            try
            {
                return new Timestamp(Date.valueOf(text).getTime());
            }
            catch (IllegalArgumentException e2)
            {
                throw new ConversionFailed(
                    ExceptionConverter.JDBC_COMPONENT_ID,
                    JDBCMessageKey.INVALID_CHAR_VALUE_FOR_CAST.name(),
                    text,
                    TypeNames.getTypeName(targetType));
            }
        }
    }

    private static ErrorException outOfRange(DataWrapper data, int targetType)
    {
        return new NumericOverflowException(
            ExceptionConverter.JDBC_COMPONENT_ID,
            JDBCMessageKey.NUMERIC_VALUE_OUT_OF_RANGE.name(),
            String.valueOf(data.getObject()),
            TypeNames.getTypeName(targetType));
    }

    private static ErrorException invalidValue(DataWrapper data, int targetType)
    {
        return new ConversionFailed(
            ExceptionConverter.JDBC_COMPONENT_ID,
            JDBCMessageKey.INVALID_CHAR_VALUE_FOR_CAST.name(),
            String.valueOf(data.getObject()),
            TypeNames.getTypeName(targetType));
    }
}
