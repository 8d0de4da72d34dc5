/*
 * Implements JDBC callable statements on top of the prepared-statement base: parameter names are
 * turned into 1-based indexes by a case-insensitive scan of the parameter metadata, then handed to
 * the index-based setters and getters. addOutputs creates one DataWrapper slot for each OUTPUT,
 * INPUT_OUTPUT or RETURN_VALUE parameter and registers it with the execution context, which fills
 * it. Each typed getter reads its slot through getOutput, which records the null flag for wasNull
 * and converts the value with a BaseForwardResultSet converter. Types and scales given to
 * registerOutParameter are kept per index; getObject uses the type and getBigDecimal uses the
 * scale.
 */
package com.amazon.impala.jdbc.common;

import com.amazon.impala.dsi.core.interfaces.IStatement;
import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.dataengine.utilities.ExecutionContext;
import com.amazon.impala.dsi.dataengine.utilities.ParameterMetadata;
import com.amazon.impala.dsi.dataengine.utilities.ParameterOutputValue;
import com.amazon.impala.dsi.dataengine.utilities.ParameterType;
import com.amazon.impala.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.exceptions.JDBCMessageKey;
import com.amazon.impala.jdbc.interfaces.IJDBCCallableStatement;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ExceptionType;
import com.amazon.impala.utilities.conversion.TypeConverter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * JDBC callable statement: a prepared statement whose OUTPUT, INPUT_OUTPUT and RETURN_VALUE
 * parameters receive values from the execution.
 */
public abstract class SCallableStatement extends SPreparedStatement implements IJDBCCallableStatement
{
    /** Scale registered for an output parameter, by 1-based index. */
    protected final Map<Integer, Integer> m_parameterScale = new HashMap<Integer, Integer>();

    /**
     * SQL type from java.sql.Types registered for each 1-based parameter index. In this class only
     * getObject reads it, to choose the Java class of the result.
     */
    private final Map<Integer, Integer> m_registeredTypes = new HashMap<Integer, Integer>();
    /**
     * One slot per parameter position, filled by the execution. Input-only positions stay null,
     * and the whole array is null until addOutputs first runs, so any output read before then
     * fails with INVALID_INDEX.
     */
    private DataWrapper[] m_outputValues = null;
    /**
     * Null flag of the output value read most recently. Every getter that reaches
     * getOutputParameterValue overwrites it, so wasNull answers only for the last read.
     */
    private boolean m_wasNull = false;

    /**
     * Prepares the call.
     *
     * @param sql          The SQL of the call.
     * @param statement    The DSI statement.
     * @param connection   The connection that creates the statement.
     * @param holdability  Holdability of the statement's result sets.
     *
     * @throws SQLException if the call cannot be prepared.
     */
    public SCallableStatement(String sql, IStatement statement, SConnection connection, int holdability)
        throws SQLException
    {
        // Statement setup and parameter metadata are left to the prepared-statement base; the
        // output state of this class starts empty.
        super(sql, statement, connection, holdability);
    }

    /**
     * Adds a receiver for each output parameter; the values are read after the execution.
     */
    @Override
    protected void addOutputs(ExecutionContext context)
    {
        // A new array is built on each call, so slots from an earlier execution are dropped. Its
        // length matches the metadata, so slot i belongs to parameter i + 1.
        m_outputValues = new DataWrapper[m_parameterMetadata.size()];
        for (int i = 0; i < m_outputValues.length; ++i)
        {
            ParameterMetadata metadata = m_parameterMetadata.get(i);
            ParameterType type = metadata.getParameterType();
            // Only these three kinds receive values. For example, with parameters IN, OUT, INOUT
            // the array becomes [null, w1, w2], so getInt(1) fails with INVALID_INDEX while
            // getInt(2) reads w1.
            if (ParameterType.OUTPUT == type || ParameterType.RETURN_VALUE == type
                || ParameterType.INPUT_OUTPUT == type)
            {
                m_outputValues[i] = new DataWrapper();
                // The same wrapper is kept in the array and given to the context, so what the
                // execution writes into it is what the getters later see.
                context.getOutputs().add(new ParameterOutputValue(metadata, m_outputValues[i]));
            }
        }
    }

    /**
     * @param parameterIndex 1-based index of an output parameter.
     *
     * @return the value the last execution gave the parameter.
     *
     * @throws SQLException INVALID_INDEX if the parameter has no output value.
     */
    protected DataWrapper getOutputParameterValue(int parameterIndex) throws SQLException
    {
        checkIfOpen();
        checkParameterIndex(parameterIndex);
        // The index is checked first, so parameterIndex - 1 addresses a slot of the array as long
        // as the metadata has not grown since addOutputs.
        DataWrapper value = (null == m_outputValues) ? null : m_outputValues[parameterIndex - 1];
        // A null slot means either that the parameter is input-only or that no execution has set
        // up the slots yet.
        if (null == value)
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.INVALID_INDEX, m_warningListener, ExceptionType.DEFAULT,
                "output parameter", String.valueOf(parameterIndex));
        }
        // Set only after a successful read; a failing read leaves the flag of the previous one in
        // place.
        m_wasNull = value.isNull();
        return value;
    }

    /**
     * @param parameterName The name of a parameter (case is ignored).
     *
     * @return its 1-based index.
     *
     * @throws SQLException INVALID_NAME if no parameter has the name.
     */
    protected int getParameterIndex(String parameterName) throws SQLException
    {
        checkIfOpen();
        // Linear scan over all parameters in metadata order.
        for (int i = 0; i < m_parameterMetadata.size(); ++i)
        {
            // Case is ignored and the first match wins, so of two parameters named "a" and "A"
            // only the first is reachable by name. A null name, or a parameter with no name, never
            // matches.
            if (null != parameterName && parameterName.equalsIgnoreCase(m_parameterMetadata.get(i).getName()))
            {
                return i + 1;
            }
        }
        // A null name ends up here too and is reported as the text "null".
        throw ExceptionConverter.getInstance().toSQLException(
            JDBCMessageKey.INVALID_NAME, m_warningListener, ExceptionType.DEFAULT,
            "Parameter", String.valueOf(parameterName));
    }

    /**
     * Records the type for the index and drops any scale registered before. Registering (2,
     * DECIMAL, 3) and then (2, DECIMAL) leaves parameter 2 without a scale. The registration does
     * not change the metadata that the value is converted from.
     */
    @Override
    public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, parameterIndex, sqlType);
        checkIfOpen();
        checkParameterIndex(parameterIndex);
        m_registeredTypes.put(parameterIndex, sqlType);
        m_parameterScale.remove(parameterIndex);
    }

    @Override
    public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException
    {
        // Must run before the scale is stored, because this overload removes the scale for the
        // index; the other order would lose the value just put.
        registerOutParameter(parameterIndex, sqlType);
        m_parameterScale.put(parameterIndex, scale);
    }

    @Override
    public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException
    {
        // The type name is not kept; only the SQL type is registered.
        registerOutParameter(parameterIndex, sqlType);
    }

    @Override
    public void registerOutParameter(String parameterName, int sqlType) throws SQLException
    {
        // Name lookup fails with INVALID_NAME before any registration, so an unknown name leaves
        // the registered types unchanged.
        registerOutParameter(getParameterIndex(parameterName), sqlType);
    }

    @Override
    public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException
    {
        registerOutParameter(getParameterIndex(parameterName), sqlType, scale);
    }

    @Override
    public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException
    {
        registerOutParameter(getParameterIndex(parameterName), sqlType, typeName);
    }

    @Override
    public boolean wasNull() throws SQLException
    {
        // Reports the flag of the last read, even when that read was of another parameter.
        checkIfOpen();
        return m_wasNull;
    }

    @Override
    public String getString(int parameterIndex) throws SQLException
    {
        // Each typed getter follows this pattern: it names the JDBC type it asks for and a
        // converter taking the stored value and the parameter's metadata. getOutput does the
        // reading, the null tracking and the error conversion.
        return getOutput(parameterIndex, Types.VARCHAR, (d, m) -> TypeConverter.toString(d, m));
    }

    @Override
    public String getString(String parameterName) throws SQLException
    {
        return getString(getParameterIndex(parameterName));
    }

    @Override
    public boolean getBoolean(int parameterIndex) throws SQLException
    {
        // The converter's result is unboxed to the primitive that the JDBC method returns.
        return getOutput(parameterIndex, Types.BOOLEAN, (d, m) -> TypeConverter.toBoolean(d, m, m_warningListener)).booleanValue();
    }

    @Override
    public boolean getBoolean(String parameterName) throws SQLException
    {
        return getBoolean(getParameterIndex(parameterName));
    }

    @Override
    public byte getByte(int parameterIndex) throws SQLException
    {
        return getOutput(parameterIndex, Types.TINYINT, (d, m) -> TypeConverter.toByte(d, m, m_warningListener)).byteValue();
    }

    @Override
    public byte getByte(String parameterName) throws SQLException
    {
        return getByte(getParameterIndex(parameterName));
    }

    @Override
    public short getShort(int parameterIndex) throws SQLException
    {
        return getOutput(parameterIndex, Types.SMALLINT, (d, m) -> TypeConverter.toShort(d, m, m_warningListener)).shortValue();
    }

    @Override
    public short getShort(String parameterName) throws SQLException
    {
        return getShort(getParameterIndex(parameterName));
    }

    @Override
    public int getInt(int parameterIndex) throws SQLException
    {
        return getOutput(parameterIndex, Types.INTEGER, (d, m) -> TypeConverter.toInt(d, m, m_warningListener)).intValue();
    }

    @Override
    public int getInt(String parameterName) throws SQLException
    {
        return getInt(getParameterIndex(parameterName));
    }

    @Override
    public long getLong(int parameterIndex) throws SQLException
    {
        return getOutput(parameterIndex, Types.BIGINT, (d, m) -> TypeConverter.toLong(d, m, m_warningListener)).longValue();
    }

    @Override
    public long getLong(String parameterName) throws SQLException
    {
        return getLong(getParameterIndex(parameterName));
    }

    @Override
    public float getFloat(int parameterIndex) throws SQLException
    {
        return getOutput(parameterIndex, Types.REAL, (d, m) -> TypeConverter.toFloat(d, m, m_warningListener)).floatValue();
    }

    @Override
    public float getFloat(String parameterName) throws SQLException
    {
        return getFloat(getParameterIndex(parameterName));
    }

    @Override
    public double getDouble(int parameterIndex) throws SQLException
    {
        return getOutput(parameterIndex, Types.DOUBLE, (d, m) -> TypeConverter.toDouble(d, m, m_warningListener)).doubleValue();
    }

    @Override
    public double getDouble(String parameterName) throws SQLException
    {
        return getDouble(getParameterIndex(parameterName));
    }

    @Override
    public byte[] getBytes(int parameterIndex) throws SQLException
    {
        return getOutput(parameterIndex, Types.VARBINARY, (d, m) -> TypeConverter.toBytes(d, m, m_warningListener));
    }

    @Override
    public byte[] getBytes(String parameterName) throws SQLException
    {
        return getBytes(getParameterIndex(parameterName));
    }

    @Override
    public Date getDate(int parameterIndex) throws SQLException
    {
        // The plain date getter applies no calendar; the calendar overloads below start from its
        // result.
        return getOutput(parameterIndex, Types.DATE, (d, m) -> TypeConverter.toDate(d, m, m_warningListener));
    }

    @Override
    public Date getDate(String parameterName) throws SQLException
    {
        return getDate(getParameterIndex(parameterName));
    }

    @Override
    public Time getTime(int parameterIndex) throws SQLException
    {
        return getOutput(parameterIndex, Types.TIME, (d, m) -> TypeConverter.toTime(d, m, m_warningListener));
    }

    @Override
    public Time getTime(String parameterName) throws SQLException
    {
        return getTime(getParameterIndex(parameterName));
    }

    @Override
    public Timestamp getTimestamp(int parameterIndex) throws SQLException
    {
        return getOutput(parameterIndex, Types.TIMESTAMP, (d, m) -> TypeConverter.toTimestamp(d, m, m_warningListener));
    }

    @Override
    public Timestamp getTimestamp(String parameterName) throws SQLException
    {
        return getTimestamp(getParameterIndex(parameterName));
    }
    @Override
    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException
    {
        BigDecimal value = getOutput(parameterIndex, Types.DECIMAL,
            (d, m) -> TypeConverter.toBigDecimal(d, m, m_warningListener));
        // Scale registered through the registerOutParameter overload with a scale, if any.
        Integer scale = m_parameterScale.get(parameterIndex);
        // Rounds HALF_UP: a value of 2.345 with registered scale 2 gives 2.35. Without a
        // registered scale the converted value is returned as it is.
        return (null == value || null == scale) ? value : value.setScale(scale, BigDecimal.ROUND_HALF_UP);
    }

    @Override
    public BigDecimal getBigDecimal(String parameterName) throws SQLException
    {
        return getBigDecimal(getParameterIndex(parameterName));
    }

    @Override
    @Deprecated
    public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException
    {
        // The given scale is applied after any registered scale. So 2.345 with registered scale 2
        // becomes 2.35 and then 2.4 at scale 1, whereas without a registered scale it goes
        // straight to 2.3.
        BigDecimal value = getBigDecimal(parameterIndex);
        // A null output stays null instead of being rescaled.
        return (null == value) ? null : value.setScale(scale, BigDecimal.ROUND_HALF_UP);
    }

    @Override
    public Date getDate(int parameterIndex, Calendar cal) throws SQLException
    {
        Date value = getDate(parameterIndex);
        // Keeps the date's wall-clock time from the default time zone and reads it in the
        // calendar's zone. With the default zone at UTC and the calendar at UTC+2, a value showing
        // 10:00 becomes the instant that shows 10:00 in UTC+2, which is 7,200,000 ms earlier. A
        // null calendar returns the value unchanged.
        return (null == value || null == cal) ? value : new Date(CommonUtils.moveToCalendar(value, null, cal));
    }

    @Override
    public Date getDate(String parameterName, Calendar cal) throws SQLException
    {
        return getDate(getParameterIndex(parameterName), cal);
    }

    @Override
    public Time getTime(int parameterIndex, Calendar cal) throws SQLException
    {
        Time value = getTime(parameterIndex);
        // Applies the same shift as getDate with a calendar, here to the time of day.
        return (null == value || null == cal) ? value : new Time(CommonUtils.moveToCalendar(value, null, cal));
    }

    @Override
    public Time getTime(String parameterName, Calendar cal) throws SQLException
    {
        return getTime(getParameterIndex(parameterName), cal);
    }

    @Override
    public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException
    {
        Timestamp value = getTimestamp(parameterIndex);
        if (null == value || null == cal)
        {
            return value;
        }
        // moveToCalendar copies fields only down to milliseconds, so any finer part of the
        // fraction is lost at this step.
        Timestamp result = new Timestamp(CommonUtils.moveToCalendar(value, null, cal));
        // Restores the full fraction: nanos of 123456789 come back as 123000000 from the
        // milliseconds and are set back to 123456789.
        result.setNanos(value.getNanos());
        return result;
    }

    @Override
    public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException
    {
        return getTimestamp(getParameterIndex(parameterName), cal);
    }

    /**
     * @return the value as the Java class of its registered type, else of its parameter type.
     */
    @Override
    public Object getObject(int parameterIndex) throws SQLException
    {
        // Held in a final local so the converter lambda can use it; it is looked up by the same
        // 1-based index the caller passed.
        final Integer registered = m_registeredTypes.get(parameterIndex);
        // A registered type replaces the parameter's own metadata for the conversion, so toObject
        // receives metadata built from the registered type instead of from the parameter.
        return getOutput(parameterIndex, Types.JAVA_OBJECT, (d, m) -> BaseForwardResultSet.toObject(
            d, (null == registered) ? m : TypeMetadata.createTypeMetadata(registered), m_warningListener));
    }

    @Override
    public Object getObject(String parameterName) throws SQLException
    {
        return getObject(getParameterIndex(parameterName));
    }

    /**
     * The driver has no user-defined types, so the map is not used.
     */
    @Override
    public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException
    {
        // Gives the same result as the overload without a map.
        return getObject(parameterIndex);
    }

    @Override
    public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException
    {
        // Resolves the name, then ignores the map as the index overload does.
        return getObject(getParameterIndex(parameterName));
    }

    @Override
    public String getNString(int parameterIndex) throws SQLException
    {
        // National character values are read exactly like getString.
        return getString(parameterIndex);
    }

    @Override
    public String getNString(String parameterName) throws SQLException
    {
        return getString(getParameterIndex(parameterName));
    }

    @Override
    public InputStream getAsciiStream(int parameterIndex) throws SQLException
    {
        String value = getString(parameterIndex);
        // Encoded as US-ASCII, so each character gives one byte and characters outside ASCII
        // become '?'.
        return (null == value) ? null : new ByteArrayInputStream(value.getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    @Deprecated
    public InputStream getUnicodeStream(int parameterIndex) throws SQLException
    {
        String value = getString(parameterIndex);
        // UTF-16BE gives two bytes for each character of the basic plane, so "AB" becomes 4 bytes.
        return (null == value) ? null : new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_16BE));
    }

    @Override
    public InputStream getBinaryStream(int parameterIndex) throws SQLException
    {
        byte[] value = getBytes(parameterIndex);
        // The whole value is already in memory; the stream only reads over the returned array.
        return (null == value) ? null : new ByteArrayInputStream(value);
    }

    @Override
    public Reader getCharacterStream(int parameterIndex) throws SQLException
    {
        String value = getString(parameterIndex);
        // A null output gives a null reader, not an empty one.
        return (null == value) ? null : new StringReader(value);
    }

    @Override
    public Reader getCharacterStream(String parameterName) throws SQLException
    {
        return getCharacterStream(getParameterIndex(parameterName));
    }

    @Override
    public Reader getNCharacterStream(int parameterIndex) throws SQLException
    {
        // Returns the same reader as getCharacterStream, with no separate national-character
        // handling.
        return getCharacterStream(parameterIndex);
    }

    @Override
    public Reader getNCharacterStream(String parameterName) throws SQLException
    {
        return getCharacterStream(getParameterIndex(parameterName));
    }

    @Override
    public Array getArray(String parameterName) throws SQLException
    {
        // Resolves the name and calls the int overload, which this class does not define itself.
        return getArray(getParameterIndex(parameterName));
    }

    @Override
    public Ref getRef(int parameterIndex) throws SQLException
    {
        // These object kinds are not supported, so each of these getters throws.
        throw notCapable();
    }

    @Override
    public Ref getRef(String parameterName) throws SQLException
    {
        // The name overloads throw without looking the name up, so an unknown name gets the same
        // not-capable error instead of INVALID_NAME.
        throw notCapable();
    }

    @Override
    public Blob getBlob(int parameterIndex) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public Blob getBlob(String parameterName) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public Clob getClob(int parameterIndex) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public Clob getClob(String parameterName) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public NClob getNClob(int parameterIndex) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public NClob getNClob(String parameterName) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public SQLXML getSQLXML(int parameterIndex) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public SQLXML getSQLXML(String parameterName) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public RowId getRowId(int parameterIndex) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public RowId getRowId(String parameterName) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public URL getURL(int parameterIndex) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public URL getURL(String parameterName) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setNull(String parameterName, int sqlType) throws SQLException
    {
        // Each named setter resolves the name through getParameterIndex, which also checks that
        // the statement is open, then calls the index setter with the same arguments. An unknown
        // name fails before any value is stored.
        setNull(getParameterIndex(parameterName), sqlType);
    }

    @Override
    public void setNull(String parameterName, int sqlType, String typeName) throws SQLException
    {
        setNull(getParameterIndex(parameterName), sqlType, typeName);
    }

    @Override
    public void setBoolean(String parameterName, boolean x) throws SQLException
    {
        setBoolean(getParameterIndex(parameterName), x);
    }

    @Override
    public void setByte(String parameterName, byte x) throws SQLException
    {
        setByte(getParameterIndex(parameterName), x);
    }

    @Override
    public void setShort(String parameterName, short x) throws SQLException
    {
        setShort(getParameterIndex(parameterName), x);
    }

    @Override
    public void setInt(String parameterName, int x) throws SQLException
    {
        setInt(getParameterIndex(parameterName), x);
    }

    @Override
    public void setLong(String parameterName, long x) throws SQLException
    {
        setLong(getParameterIndex(parameterName), x);
    }

    @Override
    public void setFloat(String parameterName, float x) throws SQLException
    {
        setFloat(getParameterIndex(parameterName), x);
    }

    @Override
    public void setDouble(String parameterName, double x) throws SQLException
    {
        setDouble(getParameterIndex(parameterName), x);
    }

    @Override
    public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException
    {
        setBigDecimal(getParameterIndex(parameterName), x);
    }

    @Override
    public void setString(String parameterName, String x) throws SQLException
    {
        setString(getParameterIndex(parameterName), x);
    }

    @Override
    public void setNString(String parameterName, String value) throws SQLException
    {
        setNString(getParameterIndex(parameterName), value);
    }

    @Override
    public void setBytes(String parameterName, byte[] x) throws SQLException
    {
        setBytes(getParameterIndex(parameterName), x);
    }

    @Override
    public void setDate(String parameterName, Date x) throws SQLException
    {
        setDate(getParameterIndex(parameterName), x);
    }

    @Override
    public void setDate(String parameterName, Date x, Calendar cal) throws SQLException
    {
        // The calendar is passed on unchanged; only the name is resolved here.
        setDate(getParameterIndex(parameterName), x, cal);
    }

    @Override
    public void setTime(String parameterName, Time x) throws SQLException
    {
        setTime(getParameterIndex(parameterName), x);
    }

    @Override
    public void setTime(String parameterName, Time x, Calendar cal) throws SQLException
    {
        setTime(getParameterIndex(parameterName), x, cal);
    }

    @Override
    public void setTimestamp(String parameterName, Timestamp x) throws SQLException
    {
        setTimestamp(getParameterIndex(parameterName), x);
    }

    @Override
    public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException
    {
        setTimestamp(getParameterIndex(parameterName), x, cal);
    }

    @Override
    public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException
    {
        setAsciiStream(getParameterIndex(parameterName), x, length);
    }

    @Override
    public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException
    {
        setAsciiStream(getParameterIndex(parameterName), x, length);
    }

    @Override
    public void setAsciiStream(String parameterName, InputStream x) throws SQLException
    {
        setAsciiStream(getParameterIndex(parameterName), x);
    }

    @Override
    public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException
    {
        setBinaryStream(getParameterIndex(parameterName), x, length);
    }

    @Override
    public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException
    {
        setBinaryStream(getParameterIndex(parameterName), x, length);
    }

    @Override
    public void setBinaryStream(String parameterName, InputStream x) throws SQLException
    {
        setBinaryStream(getParameterIndex(parameterName), x);
    }

    @Override
    public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException
    {
        setCharacterStream(getParameterIndex(parameterName), reader, length);
    }

    @Override
    public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException
    {
        setCharacterStream(getParameterIndex(parameterName), reader, length);
    }

    @Override
    public void setCharacterStream(String parameterName, Reader reader) throws SQLException
    {
        setCharacterStream(getParameterIndex(parameterName), reader);
    }

    @Override
    public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException
    {
        setNCharacterStream(getParameterIndex(parameterName), value, length);
    }

    @Override
    public void setNCharacterStream(String parameterName, Reader value) throws SQLException
    {
        setNCharacterStream(getParameterIndex(parameterName), value);
    }

    @Override
    public void setObject(String parameterName, Object x) throws SQLException
    {
        setObject(getParameterIndex(parameterName), x);
    }

    @Override
    public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException
    {
        setObject(getParameterIndex(parameterName), x, targetSqlType);
    }

    @Override
    public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException
    {
        setObject(getParameterIndex(parameterName), x, targetSqlType, scale);
    }

    @Override
    public void setBlob(String parameterName, Blob x) throws SQLException
    {
        setBlob(getParameterIndex(parameterName), x);
    }

    @Override
    public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException
    {
        setBlob(getParameterIndex(parameterName), inputStream, length);
    }

    @Override
    public void setBlob(String parameterName, InputStream inputStream) throws SQLException
    {
        setBlob(getParameterIndex(parameterName), inputStream);
    }

    @Override
    public void setClob(String parameterName, Clob x) throws SQLException
    {
        setClob(getParameterIndex(parameterName), x);
    }

    @Override
    public void setClob(String parameterName, Reader reader, long length) throws SQLException
    {
        setClob(getParameterIndex(parameterName), reader, length);
    }

    @Override
    public void setClob(String parameterName, Reader reader) throws SQLException
    {
        setClob(getParameterIndex(parameterName), reader);
    }

    @Override
    public void setNClob(String parameterName, NClob value) throws SQLException
    {
        setNClob(getParameterIndex(parameterName), value);
    }

    @Override
    public void setNClob(String parameterName, Reader reader, long length) throws SQLException
    {
        setNClob(getParameterIndex(parameterName), reader, length);
    }

    @Override
    public void setNClob(String parameterName, Reader reader) throws SQLException
    {
        setNClob(getParameterIndex(parameterName), reader);
    }

    @Override
    public void setURL(String parameterName, URL val) throws SQLException
    {
        setURL(getParameterIndex(parameterName), val);
    }

    @Override
    public void setRowId(String parameterName, RowId x) throws SQLException
    {
        setRowId(getParameterIndex(parameterName), x);
    }

    @Override
    public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException
    {
        // Like every named setter, this one keeps no state of its own and relies on the index
        // setter.
        setSQLXML(getParameterIndex(parameterName), xmlObject);
    }
    /**
     * Reads an output value and converts it.
     */
    private <T> T getOutput(int parameterIndex, int sqlType, BaseForwardResultSet.ValueConverter<T> converter)
        throws SQLException
    {
        // Logs the entry with the index before any check, so failed reads are logged too.
        LogUtilities.logFunctionEntrance(m_logger, parameterIndex);
        try
        {
            // Checks the statement and the index, picks the slot and records its null flag for
            // wasNull.
            DataWrapper value = getOutputParameterValue(parameterIndex);
            // Reached only when the read succeeded, so parameterIndex - 1 names the metadata entry
            // of the same parameter. The conversion uses that declared metadata together with the
            // requested JDBC type.
            return BaseForwardResultSet.convert(value, m_parameterMetadata.get(parameterIndex - 1).getTypeMetadata(),
                parameterIndex, sqlType, converter, m_warningListener);
        }
        catch (Exception e)
        {
            // Every failure, including the INVALID_INDEX error from the read, goes through the
            // converter, so the caller gets a SQLException reported with the statement's warning
            // listener.
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }
}
