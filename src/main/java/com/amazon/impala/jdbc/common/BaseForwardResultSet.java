package com.amazon.impala.jdbc.common;

import com.amazon.impala.dsi.core.impl.DSIDriverSingleton;
import com.amazon.impala.dsi.core.interfaces.IConnection;
import com.amazon.impala.dsi.core.interfaces.IDriver;
import com.amazon.impala.dsi.dataengine.interfaces.IArray;
import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.dataengine.interfaces.IResultSet;
import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.impala.dsi.dataengine.utilities.TypeUtilities;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.exceptions.JDBCMessageKey;
import com.amazon.impala.jdbc.common.utilities.NameToIndexMap;
import com.amazon.impala.jdbc.common.utilities.WrapperUtilities;
import com.amazon.impala.jdbc.interfaces.IResultSetParent;
import com.amazon.impala.jdbc.interfaces.IndexedJDBCDataSource;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;
import com.amazon.impala.support.exceptions.ExceptionType;
import com.amazon.impala.utilities.JDBCVersion;
import com.amazon.impala.utilities.TypeNames;
import com.amazon.impala.utilities.conversion.TypeConverter;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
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
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Forward-only, read-only JDBC result set over a DSI result set. Every getter reads the value of
 * the current row with IResultSet.getData into a DataWrapper and converts it with TypeConverter.
 *
 * @param <S> The type of the object that owns the result set.
 * @param <R> The type of the DSI result set.
 */
public abstract class BaseForwardResultSet<S extends IResultSetParent, R extends IResultSet>
    implements ResultSet, IndexedJDBCDataSource
{
    /**
     * Converts a value read from a column or parameter.
     *
     * @param <T> The Java type of the result.
     */
    public interface ValueConverter<T>
    {
        /**
         * @param data      The value.
         * @param metadata  The type of the column or parameter.
         *
         * @return the converted value.
         *
         * @throws ErrorException if the value cannot be converted.
         */
        T convert(DataWrapper data, TypeMetadata metadata) throws ErrorException;
    }

    /** The DSI result set; null for an empty result without columns. */
    protected R m_resultSet;

    /** The object that owns the result set, or null. */
    protected S m_parentStatement;

    /** The result set's logger. */
    protected ILogger m_logger;

    /** Collects the warnings of the result set. */
    protected SWarningListener m_warningListener;

    /** The JDBC version of the result set's class. */
    protected JDBCVersion m_jdbcVersion;

    /** The columns of the result set; null until read. */
    protected List<? extends IColumn> m_resultSetColumns = null;

    /** The cached metadata, or null. */
    protected ResultSetMetaData m_resultMetaData = null;

    /** Whether the last value read was SQL NULL. */
    protected boolean m_wasLastValueNull = false;

    private NameToIndexMap m_columnNameMap = null;
    private boolean m_isClosed = false;
    private long m_currentRow = 0;
    private boolean m_isAfterLast = false;
    private Closeable m_currentStream = null;
    private int m_fetchSize = 0;

    /**
     * Constructor.
     *
     * @param parent     The object that owns the result set, or null.
     * @param resultSet  The DSI result set.
     * @param logger     The logger.
     *
     * @throws SQLException never by this class; subclasses may.
     */
    public BaseForwardResultSet(S parent, R resultSet, ILogger logger) throws SQLException
    {
        m_parentStatement = parent;
        m_resultSet = resultSet;
        m_logger = logger;
        IDriver driver = DSIDriverSingleton.getInstance();
        m_warningListener = (null == driver)
            ? new SWarningListener(null, null)
            : new SWarningListener(driver.getMessageSource(), driver.getLocale());
        if (null != resultSet)
        {
            resultSet.registerWarningListener(m_warningListener);
        }
    }

    /**
     * @return the DSI connection the result set's values belong to.
     *
     * @throws SQLException if it cannot be found.
     */
    protected abstract IConnection getParentConnection() throws SQLException;

    /**
     * Wraps an array value of the result set.
     *
     * @param array The DSI array.
     *
     * @return the JDBC array.
     *
     * @throws SQLException if it cannot be created.
     */
    protected abstract SArray createArrayResult(IArray array) throws SQLException;

    // /////////////////////////////////////////////////////////////////////////////////////////
    // Columns, rows and values
    // /////////////////////////////////////////////////////////////////////////////////////////

    /**
     * @return the logger.
     */
    public ILogger getLogger()
    {
        return m_logger;
    }

    @Override
    public SWarningListener getWarningListener()
    {
        return m_warningListener;
    }

    /**
     * Reads the columns of the DSI result set if they were not read yet.
     */
    protected void initializeColumnsIfNeeded() throws SQLException
    {
        if (null == m_resultSetColumns)
        {
            initializeResultSetColumns();
        }
    }

    /**
     * Reads the columns of the DSI result set (again).
     */
    protected void initializeResultSetColumns() throws SQLException
    {
        try
        {
            m_resultSetColumns = (null == m_resultSet)
                ? new ArrayList<IColumn>() : m_resultSet.getSelectColumns();
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    /**
     * Builds the map from column labels to column numbers.
     */
    protected void initializeColumnNameMap() throws SQLException
    {
        initializeColumnsIfNeeded();
        m_columnNameMap = new NameToIndexMap(m_resultSetColumns, new NameToIndexMap.NameGetter<IColumn>()
        {
            @Override
            public String getName(IColumn column)
            {
                return (null == column.getLabel()) ? column.getName() : column.getLabel();
            }
        });
    }

    /**
     * @return the columns of the result set.
     */
    protected List<? extends IColumn> getResultSetColumns()
    {
        return m_resultSetColumns;
    }

    /**
     * @return the cached metadata, or null.
     */
    protected ResultSetMetaData getResultSetMetaData()
    {
        return m_resultMetaData;
    }

    /**
     * @param metadata The metadata to cache.
     */
    protected void setResultSetMetadata(ResultSetMetaData metadata)
    {
        m_resultMetaData = metadata;
    }

    /**
     * @throws SQLException OBJECT_CLOSED if the result set is closed.
     */
    protected void checkIfOpen() throws SQLException
    {
        if (m_isClosed)
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.OBJECT_CLOSED, m_warningListener, ExceptionType.DEFAULT, "ResultSet");
        }
    }

    /**
     * @throws SQLException INVALID_INDEX if the column number is out of range.
     */
    protected void checkIfValidColumnNumber(int columnNumber) throws SQLException
    {
        initializeColumnsIfNeeded();
        if (columnNumber < 1 || columnNumber > m_resultSetColumns.size())
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.INVALID_INDEX, m_warningListener, ExceptionType.DEFAULT,
                "column", String.valueOf(columnNumber));
        }
    }

    /**
     * @throws SQLException INVALID_CURSOR_POSITION if the cursor is not on a row.
     */
    protected void checkIfValidRowNumber() throws SQLException
    {
        if (0 == m_currentRow || m_isAfterLast)
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.INVALID_CURSOR_POSITION, m_warningListener, ExceptionType.DEFAULT);
        }
    }

    /**
     * Closes the stream that the last stream getter returned.
     */
    protected void closeCurrentStream()
    {
        if (null != m_currentStream)
        {
            try
            {
                m_currentStream.close();
            }
            catch (IOException e)
            {
                LogUtilities.logWarning(e, m_logger);
            }
            m_currentStream = null;
        }
    }

    /**
     * Reads the whole value of a column of the current row.
     *
     * @param columnNumber  1-based column number.
     * @param columnType    SQL type of the column.
     *
     * @return the value.
     *
     * @throws SQLException if the column or row is not valid or the value cannot be read.
     */
    protected DataWrapper getData(int columnNumber, long columnType) throws SQLException
    {
        checkIfValidColumnNumber(columnNumber);
        checkIfValidRowNumber();
        DataWrapper data = new DataWrapper();
        try
        {
            m_resultSet.getData(columnNumber - 1, 0, IResultSet.RETRIEVE_ALL_DATA, data);
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
        return data;
    }

    /**
     * Clears what belongs to the current row before the cursor moves; updatable result sets
     * override.
     */
    protected void onRowChange()
    {
        closeCurrentStream();
    }

    /**
     * Converts a value, reporting a conversion between unrelated types as INVALID_COLUMN_TYPE.
     *
     * @param data       The value.
     * @param metadata   The type of the column or parameter.
     * @param index      Its 1-based number.
     * @param sqlType    The SQL type the value is read as.
     * @param converter  The conversion.
     * @param listener   Receives the warnings.
     *
     * @return the converted value.
     *
     * @throws SQLException if the value cannot be converted.
     */
    static <T> T convert(
        DataWrapper data,
        TypeMetadata metadata,
        int index,
        int sqlType,
        ValueConverter<T> converter,
        IWarningListener listener) throws SQLException
    {
        try
        {
            return converter.convert(data, metadata);
        }
        catch (IncorrectTypeException e)
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.INVALID_COLUMN_TYPE, listener, ExceptionType.DATA,
                String.valueOf(index), TypeNames.getTypeName(sqlType));
        }
        catch (ErrorException e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, listener);
        }
    }

    /**
     * Converts a value to the Java class that JDBC maps its type to; ARRAY values stay DSI arrays.
     *
     * @param data      The value.
     * @param metadata  The type.
     * @param listener  Receives the warnings.
     *
     * @return the object, or null for SQL NULL.
     *
     * @throws ErrorException if the value cannot be converted.
     */
    static Object toObject(DataWrapper data, TypeMetadata metadata, IWarningListener listener)
        throws ErrorException
    {
        if (data.isNull())
        {
            return null;
        }
        int type = metadata.getType();
        if (TypeUtilities.isCharacterType(type))
        {
            return TypeConverter.toString(data, metadata);
        }
        if (TypeUtilities.isBinaryType(type))
        {
            return TypeConverter.toBytes(data, metadata, listener);
        }
        switch (type)
        {
            case Types.BIT:
            case Types.BOOLEAN:
                return TypeConverter.toBoolean(data, metadata, listener);
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return TypeConverter.toInt(data, metadata, listener);
            case Types.BIGINT:
                return TypeConverter.toLong(data, metadata, listener);
            case Types.REAL:
                return TypeConverter.toFloat(data, metadata, listener);
            case Types.FLOAT:
            case Types.DOUBLE:
                return TypeConverter.toDouble(data, metadata, listener);
            case Types.DECIMAL:
            case Types.NUMERIC:
                return TypeConverter.toBigDecimal(data, metadata, listener);
            case Types.DATE:
                return TypeConverter.toDate(data, metadata, listener);
            case Types.TIME:
                return TypeConverter.toTime(data, metadata, listener);
            case Types.TIMESTAMP:
                return TypeConverter.toTimestamp(data, metadata, listener);
            default:
                return data.getObject();
        }
    }

    /**
     * @return the type of a column (its number is checked).
     */
    private TypeMetadata getColumnType(int columnIndex) throws SQLException
    {
        checkIfValidColumnNumber(columnIndex);
        return m_resultSetColumns.get(columnIndex - 1).getTypeMetadata();
    }

    /**
     * Reads a value of the current row and converts it.
     */
    private <T> T getValue(int columnIndex, int sqlType, ValueConverter<T> converter) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, columnIndex);
        checkIfOpen();
        closeCurrentStream();
        TypeMetadata metadata = getColumnType(columnIndex);
        DataWrapper data = getData(columnIndex, metadata.getType());
        m_wasLastValueNull = data.isNull();
        return convert(data, metadata, columnIndex, sqlType, converter, m_warningListener);
    }

    private <T extends Closeable> T setCurrentStream(T stream)
    {
        m_currentStream = stream;
        return stream;
    }

    // /////////////////////////////////////////////////////////////////////////////////////////
    // java.sql.ResultSet: cursor
    // /////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean next() throws SQLException
    {
        checkIfOpen();
        onRowChange();
        if (m_isAfterLast)
        {
            return false;
        }
        try
        {
            if (null != m_resultSet && m_resultSet.moveToNextRow())
            {
                ++m_currentRow;
                return true;
            }
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
        m_isAfterLast = true;
        return false;
    }

    @Override
    public void close() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        if (m_isClosed)
        {
            return;
        }
        onRowChange();
        m_isClosed = true;
        if (null != m_resultSet)
        {
            m_resultSet.close();
        }
        if (null != m_parentStatement)
        {
            m_parentStatement.onResultSetClosed(this);
        }
    }

    @Override
    public boolean isClosed() throws SQLException
    {
        return m_isClosed;
    }

    @Override
    public boolean wasNull() throws SQLException
    {
        checkIfOpen();
        return m_wasLastValueNull;
    }

    @Override
    public boolean isBeforeFirst() throws SQLException
    {
        checkIfOpen();
        return 0 == m_currentRow && !m_isAfterLast;
    }

    @Override
    public boolean isAfterLast() throws SQLException
    {
        checkIfOpen();
        return 0 < m_currentRow && m_isAfterLast;
    }

    @Override
    public boolean isFirst() throws SQLException
    {
        checkIfOpen();
        return 1 == m_currentRow && !m_isAfterLast;
    }

    /**
     * Known only when the DSI result set tells whether more rows follow.
     */
    @Override
    public boolean isLast() throws SQLException
    {
        checkIfOpen();
        if (0 == m_currentRow || m_isAfterLast)
        {
            return false;
        }
        try
        {
            if (!m_resultSet.supportsHasMoreRows())
            {
                throw notCapable();
            }
            return !m_resultSet.hasMoreRows();
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    @Override
    public void beforeFirst() throws SQLException
    {
        throw forwardOnly();
    }

    @Override
    public void afterLast() throws SQLException
    {
        throw forwardOnly();
    }

    @Override
    public boolean first() throws SQLException
    {
        throw forwardOnly();
    }

    @Override
    public boolean last() throws SQLException
    {
        throw forwardOnly();
    }

    @Override
    public boolean absolute(int row) throws SQLException
    {
        throw forwardOnly();
    }

    @Override
    public boolean relative(int rows) throws SQLException
    {
        throw forwardOnly();
    }

    @Override
    public boolean previous() throws SQLException
    {
        throw forwardOnly();
    }

    @Override
    public int getRow() throws SQLException
    {
        checkIfOpen();
        return m_isAfterLast ? 0 : (int) Math.min(m_currentRow, Integer.MAX_VALUE);
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException
    {
        checkIfOpen();
        if (ResultSet.FETCH_FORWARD != direction)
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.INVALID_ARGUMENT, m_warningListener, ExceptionType.DEFAULT,
                String.valueOf(direction), "direction");
        }
    }

    @Override
    public int getFetchDirection() throws SQLException
    {
        checkIfOpen();
        return ResultSet.FETCH_FORWARD;
    }

    /**
     * Passes a positive fetch size to the DSI result set; 0 leaves its own.
     */
    @Override
    public void setFetchSize(int rows) throws SQLException
    {
        checkIfOpen();
        if (rows < 0)
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.INVALID_ARGUMENT, m_warningListener, ExceptionType.DEFAULT,
                String.valueOf(rows), "rows");
        }
        try
        {
            if (0 < rows && null != m_resultSet)
            {
                m_resultSet.setFetchSize(rows);
            }
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
        m_fetchSize = rows;
    }

    @Override
    public int getFetchSize() throws SQLException
    {
        checkIfOpen();
        return m_fetchSize;
    }

    @Override
    public int getType() throws SQLException
    {
        checkIfOpen();
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    @Override
    public int getConcurrency() throws SQLException
    {
        checkIfOpen();
        return ResultSet.CONCUR_READ_ONLY;
    }

    @Override
    public int getHoldability() throws SQLException
    {
        checkIfOpen();
        return (m_parentStatement instanceof Statement)
            ? ((Statement) m_parentStatement).getResultSetHoldability()
            : ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public Statement getStatement() throws SQLException
    {
        checkIfOpen();
        return (m_parentStatement instanceof Statement) ? (Statement) m_parentStatement : null;
    }

    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        checkIfOpen();
        return m_warningListener.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException
    {
        checkIfOpen();
        m_warningListener.clear();
    }

    @Override
    public String getCursorName() throws SQLException
    {
        checkIfOpen();
        return (null == m_parentStatement) ? null : m_parentStatement.getCursorName(this);
    }

    @Override
    public int findColumn(String columnLabel) throws SQLException
    {
        checkIfOpen();
        if (null == m_columnNameMap)
        {
            initializeColumnNameMap();
        }
        int index = (null == m_columnNameMap) ? 0 : m_columnNameMap.getIndex(columnLabel);
        if (0 == index)
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.INVALID_NAME, m_warningListener, ExceptionType.DEFAULT,
                "Column", String.valueOf(columnLabel));
        }
        return index;
    }

    @Override
    public boolean rowUpdated() throws SQLException
    {
        checkIfOpen();
        return null != m_resultSet && m_resultSet.rowUpdated();
    }

    @Override
    public boolean rowInserted() throws SQLException
    {
        checkIfOpen();
        return null != m_resultSet && m_resultSet.rowInserted();
    }

    @Override
    public boolean rowDeleted() throws SQLException
    {
        checkIfOpen();
        return null != m_resultSet && m_resultSet.rowDeleted();
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return WrapperUtilities.isWrapperFor(iface, this);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        return WrapperUtilities.unwrap(iface, this);
    }

    // /////////////////////////////////////////////////////////////////////////////////////////
    // java.sql.ResultSet: getters
    // /////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public String getString(int columnIndex) throws SQLException
    {
        return getValue(columnIndex, Types.VARCHAR, (d, m) -> TypeConverter.toString(d, m));
    }

    @Override
    public String getString(String columnLabel) throws SQLException
    {
        return getString(findColumn(columnLabel));
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException
    {
        return getValue(columnIndex, Types.BOOLEAN, (d, m) -> TypeConverter.toBoolean(d, m, m_warningListener)).booleanValue();
    }

    @Override
    public boolean getBoolean(String columnLabel) throws SQLException
    {
        return getBoolean(findColumn(columnLabel));
    }

    @Override
    public byte getByte(int columnIndex) throws SQLException
    {
        return getValue(columnIndex, Types.TINYINT, (d, m) -> TypeConverter.toByte(d, m, m_warningListener)).byteValue();
    }

    @Override
    public byte getByte(String columnLabel) throws SQLException
    {
        return getByte(findColumn(columnLabel));
    }

    @Override
    public short getShort(int columnIndex) throws SQLException
    {
        return getValue(columnIndex, Types.SMALLINT, (d, m) -> TypeConverter.toShort(d, m, m_warningListener)).shortValue();
    }

    @Override
    public short getShort(String columnLabel) throws SQLException
    {
        return getShort(findColumn(columnLabel));
    }

    @Override
    public int getInt(int columnIndex) throws SQLException
    {
        return getValue(columnIndex, Types.INTEGER, (d, m) -> TypeConverter.toInt(d, m, m_warningListener)).intValue();
    }

    @Override
    public int getInt(String columnLabel) throws SQLException
    {
        return getInt(findColumn(columnLabel));
    }

    @Override
    public long getLong(int columnIndex) throws SQLException
    {
        return getValue(columnIndex, Types.BIGINT, (d, m) -> TypeConverter.toLong(d, m, m_warningListener)).longValue();
    }

    @Override
    public long getLong(String columnLabel) throws SQLException
    {
        return getLong(findColumn(columnLabel));
    }

    @Override
    public float getFloat(int columnIndex) throws SQLException
    {
        return getValue(columnIndex, Types.REAL, (d, m) -> TypeConverter.toFloat(d, m, m_warningListener)).floatValue();
    }

    @Override
    public float getFloat(String columnLabel) throws SQLException
    {
        return getFloat(findColumn(columnLabel));
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException
    {
        return getValue(columnIndex, Types.DOUBLE, (d, m) -> TypeConverter.toDouble(d, m, m_warningListener)).doubleValue();
    }

    @Override
    public double getDouble(String columnLabel) throws SQLException
    {
        return getDouble(findColumn(columnLabel));
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException
    {
        return getValue(columnIndex, Types.DECIMAL, (d, m) -> TypeConverter.toBigDecimal(d, m, m_warningListener));
    }

    @Override
    public BigDecimal getBigDecimal(String columnLabel) throws SQLException
    {
        return getBigDecimal(findColumn(columnLabel));
    }

    @Override
    public byte[] getBytes(int columnIndex) throws SQLException
    {
        return getValue(columnIndex, Types.VARBINARY, (d, m) -> TypeConverter.toBytes(d, m, m_warningListener));
    }

    @Override
    public byte[] getBytes(String columnLabel) throws SQLException
    {
        return getBytes(findColumn(columnLabel));
    }

    @Override
    public Date getDate(int columnIndex) throws SQLException
    {
        return getValue(columnIndex, Types.DATE, (d, m) -> TypeConverter.toDate(d, m, m_warningListener));
    }

    @Override
    public Date getDate(String columnLabel) throws SQLException
    {
        return getDate(findColumn(columnLabel));
    }

    @Override
    public Time getTime(int columnIndex) throws SQLException
    {
        return getValue(columnIndex, Types.TIME, (d, m) -> TypeConverter.toTime(d, m, m_warningListener));
    }

    @Override
    public Time getTime(String columnLabel) throws SQLException
    {
        return getTime(findColumn(columnLabel));
    }

    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException
    {
        return getValue(columnIndex, Types.TIMESTAMP, (d, m) -> TypeConverter.toTimestamp(d, m, m_warningListener));
    }

    @Override
    public Timestamp getTimestamp(String columnLabel) throws SQLException
    {
        return getTimestamp(findColumn(columnLabel));
    }
    @Override
    @Deprecated
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException
    {
        BigDecimal value = getBigDecimal(columnIndex);
        return (null == value) ? null : value.setScale(scale, BigDecimal.ROUND_HALF_UP);
    }

    @Override
    @Deprecated
    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException
    {
        return getBigDecimal(findColumn(columnLabel), scale);
    }

    @Override
    public Date getDate(int columnIndex, Calendar cal) throws SQLException
    {
        Date value = getDate(columnIndex);
        return (null == value || null == cal) ? value : new Date(CommonUtils.moveToCalendar(value, null, cal));
    }

    @Override
    public Date getDate(String columnLabel, Calendar cal) throws SQLException
    {
        return getDate(findColumn(columnLabel), cal);
    }

    @Override
    public Time getTime(int columnIndex, Calendar cal) throws SQLException
    {
        Time value = getTime(columnIndex);
        return (null == value || null == cal) ? value : new Time(CommonUtils.moveToCalendar(value, null, cal));
    }

    @Override
    public Time getTime(String columnLabel, Calendar cal) throws SQLException
    {
        return getTime(findColumn(columnLabel), cal);
    }

    @Override
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException
    {
        Timestamp value = getTimestamp(columnIndex);
        if (null == value || null == cal)
        {
            return value;
        }
        Timestamp result = new Timestamp(CommonUtils.moveToCalendar(value, null, cal));
        result.setNanos(value.getNanos());
        return result;
    }

    @Override
    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException
    {
        return getTimestamp(findColumn(columnLabel), cal);
    }

    /**
     * @return the value as the Java class that JDBC maps the column's type to.
     */
    @Override
    public Object getObject(int columnIndex) throws SQLException
    {
        if (Types.ARRAY == getColumnType(columnIndex).getType())
        {
            return getArray(columnIndex);
        }
        return getValue(columnIndex, Types.JAVA_OBJECT, (d, m) -> toObject(d, m, m_warningListener));
    }

    @Override
    public Object getObject(String columnLabel) throws SQLException
    {
        return getObject(findColumn(columnLabel));
    }

    /**
     * The driver has no user-defined types, so the map is not used.
     */
    @Override
    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException
    {
        return getObject(columnIndex);
    }

    @Override
    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException
    {
        return getObject(findColumn(columnLabel));
    }

    @Override
    public Array getArray(int columnIndex) throws SQLException
    {
        IArray array = getValue(columnIndex, Types.ARRAY, (d, m) -> d.isNull() ? null : d.getArray());
        return (null == array) ? null : createArrayResult(array);
    }

    @Override
    public Array getArray(String columnLabel) throws SQLException
    {
        return getArray(findColumn(columnLabel));
    }

    @Override
    public String getNString(int columnIndex) throws SQLException
    {
        return getString(columnIndex);
    }

    @Override
    public String getNString(String columnLabel) throws SQLException
    {
        return getString(findColumn(columnLabel));
    }

    @Override
    public InputStream getAsciiStream(int columnIndex) throws SQLException
    {
        String value = getString(columnIndex);
        return (null == value) ? null
            : setCurrentStream(new ByteArrayInputStream(value.getBytes(StandardCharsets.US_ASCII)));
    }

    @Override
    public InputStream getAsciiStream(String columnLabel) throws SQLException
    {
        return getAsciiStream(findColumn(columnLabel));
    }

    @Override
    @Deprecated
    public InputStream getUnicodeStream(int columnIndex) throws SQLException
    {
        String value = getString(columnIndex);
        return (null == value) ? null
            : setCurrentStream(new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_16BE)));
    }

    @Override
    @Deprecated
    public InputStream getUnicodeStream(String columnLabel) throws SQLException
    {
        return getUnicodeStream(findColumn(columnLabel));
    }

    @Override
    public InputStream getBinaryStream(int columnIndex) throws SQLException
    {
        byte[] value = getBytes(columnIndex);
        return (null == value) ? null : setCurrentStream(new ByteArrayInputStream(value));
    }

    @Override
    public InputStream getBinaryStream(String columnLabel) throws SQLException
    {
        return getBinaryStream(findColumn(columnLabel));
    }

    @Override
    public Reader getCharacterStream(int columnIndex) throws SQLException
    {
        String value = getString(columnIndex);
        return (null == value) ? null : setCurrentStream(new StringReader(value));
    }

    @Override
    public Reader getCharacterStream(String columnLabel) throws SQLException
    {
        return getCharacterStream(findColumn(columnLabel));
    }

    @Override
    public Reader getNCharacterStream(int columnIndex) throws SQLException
    {
        return getCharacterStream(columnIndex);
    }

    @Override
    public Reader getNCharacterStream(String columnLabel) throws SQLException
    {
        return getCharacterStream(findColumn(columnLabel));
    }

    @Override
    public Ref getRef(int columnIndex) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public Ref getRef(String columnLabel) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public Blob getBlob(int columnIndex) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public Blob getBlob(String columnLabel) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public Clob getClob(int columnIndex) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public Clob getClob(String columnLabel) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public NClob getNClob(int columnIndex) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public NClob getNClob(String columnLabel) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public SQLXML getSQLXML(int columnIndex) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public SQLXML getSQLXML(String columnLabel) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public RowId getRowId(int columnIndex) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public RowId getRowId(String columnLabel) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public URL getURL(int columnIndex) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public URL getURL(String columnLabel) throws SQLException
    {
        throw notCapable();
    }

    // /////////////////////////////////////////////////////////////////////////////////////////
    // java.sql.ResultSet: updates (the result set is read-only)
    // /////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Sets a column of the current row; this result set is read-only.
     *
     * @param columnIndex  1-based column number.
     * @param value        The value (a Java object, stream or reader).
     * @param sqlType      The SQL type of the value.
     *
     * @throws SQLException INVALID_READONLY_ACTION, or if the column is not valid.
     */
    protected void updateColumn(int columnIndex, Object value, int sqlType) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, columnIndex, value, sqlType);
        checkIfOpen();
        checkIfValidColumnNumber(columnIndex);
        throw readOnly();
    }

    @Override
    public void updateNull(int columnIndex) throws SQLException
    {
        updateColumn(columnIndex, null, Types.NULL);
    }

    @Override
    public void updateNull(String columnLabel) throws SQLException
    {
        updateNull(findColumn(columnLabel));
    }

    @Override
    public void updateBoolean(int columnIndex, boolean x) throws SQLException
    {
        updateColumn(columnIndex, Boolean.valueOf(x), Types.BOOLEAN);
    }

    @Override
    public void updateBoolean(String columnLabel, boolean x) throws SQLException
    {
        updateBoolean(findColumn(columnLabel), x);
    }

    @Override
    public void updateByte(int columnIndex, byte x) throws SQLException
    {
        updateColumn(columnIndex, Byte.valueOf(x), Types.TINYINT);
    }

    @Override
    public void updateByte(String columnLabel, byte x) throws SQLException
    {
        updateByte(findColumn(columnLabel), x);
    }

    @Override
    public void updateShort(int columnIndex, short x) throws SQLException
    {
        updateColumn(columnIndex, Short.valueOf(x), Types.SMALLINT);
    }

    @Override
    public void updateShort(String columnLabel, short x) throws SQLException
    {
        updateShort(findColumn(columnLabel), x);
    }

    @Override
    public void updateInt(int columnIndex, int x) throws SQLException
    {
        updateColumn(columnIndex, Integer.valueOf(x), Types.INTEGER);
    }

    @Override
    public void updateInt(String columnLabel, int x) throws SQLException
    {
        updateInt(findColumn(columnLabel), x);
    }

    @Override
    public void updateLong(int columnIndex, long x) throws SQLException
    {
        updateColumn(columnIndex, Long.valueOf(x), Types.BIGINT);
    }

    @Override
    public void updateLong(String columnLabel, long x) throws SQLException
    {
        updateLong(findColumn(columnLabel), x);
    }

    @Override
    public void updateFloat(int columnIndex, float x) throws SQLException
    {
        updateColumn(columnIndex, Float.valueOf(x), Types.REAL);
    }

    @Override
    public void updateFloat(String columnLabel, float x) throws SQLException
    {
        updateFloat(findColumn(columnLabel), x);
    }

    @Override
    public void updateDouble(int columnIndex, double x) throws SQLException
    {
        updateColumn(columnIndex, Double.valueOf(x), Types.DOUBLE);
    }

    @Override
    public void updateDouble(String columnLabel, double x) throws SQLException
    {
        updateDouble(findColumn(columnLabel), x);
    }

    @Override
    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException
    {
        updateColumn(columnIndex, x, Types.DECIMAL);
    }

    @Override
    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException
    {
        updateBigDecimal(findColumn(columnLabel), x);
    }

    @Override
    public void updateString(int columnIndex, String x) throws SQLException
    {
        updateColumn(columnIndex, x, Types.VARCHAR);
    }

    @Override
    public void updateString(String columnLabel, String x) throws SQLException
    {
        updateString(findColumn(columnLabel), x);
    }

    @Override
    public void updateNString(int columnIndex, String x) throws SQLException
    {
        updateColumn(columnIndex, x, Types.VARCHAR);
    }

    @Override
    public void updateNString(String columnLabel, String x) throws SQLException
    {
        updateNString(findColumn(columnLabel), x);
    }

    @Override
    public void updateBytes(int columnIndex, byte[] x) throws SQLException
    {
        updateColumn(columnIndex, x, Types.VARBINARY);
    }

    @Override
    public void updateBytes(String columnLabel, byte[] x) throws SQLException
    {
        updateBytes(findColumn(columnLabel), x);
    }

    @Override
    public void updateDate(int columnIndex, Date x) throws SQLException
    {
        updateColumn(columnIndex, x, Types.DATE);
    }

    @Override
    public void updateDate(String columnLabel, Date x) throws SQLException
    {
        updateDate(findColumn(columnLabel), x);
    }

    @Override
    public void updateTime(int columnIndex, Time x) throws SQLException
    {
        updateColumn(columnIndex, x, Types.TIME);
    }

    @Override
    public void updateTime(String columnLabel, Time x) throws SQLException
    {
        updateTime(findColumn(columnLabel), x);
    }

    @Override
    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException
    {
        updateColumn(columnIndex, x, Types.TIMESTAMP);
    }

    @Override
    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException
    {
        updateTimestamp(findColumn(columnLabel), x);
    }

    @Override
    public void updateObject(int columnIndex, Object x) throws SQLException
    {
        updateColumn(columnIndex, x, TypeConverter.getSqlType(x));
    }

    @Override
    public void updateObject(String columnLabel, Object x) throws SQLException
    {
        updateObject(findColumn(columnLabel), x);
    }

    @Override
    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException
    {
        updateColumn(columnIndex, x, TypeConverter.getSqlType(x));
    }

    @Override
    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException
    {
        updateObject(findColumn(columnLabel), x, scaleOrLength);
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException
    {
        updateColumn(columnIndex, x, Types.LONGVARCHAR);
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException
    {
        updateAsciiStream(findColumn(columnLabel), x, length);
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException
    {
        updateColumn(columnIndex, x, Types.LONGVARCHAR);
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException
    {
        updateAsciiStream(findColumn(columnLabel), x, length);
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException
    {
        updateColumn(columnIndex, x, Types.LONGVARCHAR);
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException
    {
        updateAsciiStream(findColumn(columnLabel), x);
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException
    {
        updateColumn(columnIndex, x, Types.LONGVARBINARY);
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException
    {
        updateBinaryStream(findColumn(columnLabel), x, length);
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException
    {
        updateColumn(columnIndex, x, Types.LONGVARBINARY);
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException
    {
        updateBinaryStream(findColumn(columnLabel), x, length);
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException
    {
        updateColumn(columnIndex, x, Types.LONGVARBINARY);
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException
    {
        updateBinaryStream(findColumn(columnLabel), x);
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException
    {
        updateColumn(columnIndex, x, Types.LONGVARCHAR);
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException
    {
        updateCharacterStream(findColumn(columnLabel), x, length);
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException
    {
        updateColumn(columnIndex, x, Types.LONGVARCHAR);
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException
    {
        updateCharacterStream(findColumn(columnLabel), x, length);
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException
    {
        updateColumn(columnIndex, x, Types.LONGVARCHAR);
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader x) throws SQLException
    {
        updateCharacterStream(findColumn(columnLabel), x);
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException
    {
        updateColumn(columnIndex, x, Types.LONGVARCHAR);
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException
    {
        updateNCharacterStream(findColumn(columnLabel), x, length);
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException
    {
        updateColumn(columnIndex, x, Types.LONGVARCHAR);
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException
    {
        updateNCharacterStream(findColumn(columnLabel), x);
    }

    @Override
    public void updateArray(int columnIndex, Array x) throws SQLException
    {
        updateColumn(columnIndex, x, Types.ARRAY);
    }

    @Override
    public void updateArray(String columnLabel, Array x) throws SQLException
    {
        updateArray(findColumn(columnLabel), x);
    }

    @Override
    public void updateRef(int columnIndex, Ref x) throws SQLException
    {
        updateColumn(columnIndex, x, Types.REF);
    }

    @Override
    public void updateRef(String columnLabel, Ref x) throws SQLException
    {
        updateRef(findColumn(columnLabel), x);
    }

    @Override
    public void updateBlob(int columnIndex, Blob x) throws SQLException
    {
        updateColumn(columnIndex, x, Types.BLOB);
    }

    @Override
    public void updateBlob(String columnLabel, Blob x) throws SQLException
    {
        updateBlob(findColumn(columnLabel), x);
    }

    @Override
    public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException
    {
        updateColumn(columnIndex, x, Types.BLOB);
    }

    @Override
    public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException
    {
        updateBlob(findColumn(columnLabel), x, length);
    }

    @Override
    public void updateBlob(int columnIndex, InputStream x) throws SQLException
    {
        updateColumn(columnIndex, x, Types.BLOB);
    }

    @Override
    public void updateBlob(String columnLabel, InputStream x) throws SQLException
    {
        updateBlob(findColumn(columnLabel), x);
    }

    @Override
    public void updateClob(int columnIndex, Clob x) throws SQLException
    {
        updateColumn(columnIndex, x, Types.CLOB);
    }

    @Override
    public void updateClob(String columnLabel, Clob x) throws SQLException
    {
        updateClob(findColumn(columnLabel), x);
    }

    @Override
    public void updateClob(int columnIndex, Reader x, long length) throws SQLException
    {
        updateColumn(columnIndex, x, Types.CLOB);
    }

    @Override
    public void updateClob(String columnLabel, Reader x, long length) throws SQLException
    {
        updateClob(findColumn(columnLabel), x, length);
    }

    @Override
    public void updateClob(int columnIndex, Reader x) throws SQLException
    {
        updateColumn(columnIndex, x, Types.CLOB);
    }

    @Override
    public void updateClob(String columnLabel, Reader x) throws SQLException
    {
        updateClob(findColumn(columnLabel), x);
    }

    @Override
    public void updateNClob(int columnIndex, NClob x) throws SQLException
    {
        updateColumn(columnIndex, x, Types.NCLOB);
    }

    @Override
    public void updateNClob(String columnLabel, NClob x) throws SQLException
    {
        updateNClob(findColumn(columnLabel), x);
    }

    @Override
    public void updateNClob(int columnIndex, Reader x, long length) throws SQLException
    {
        updateColumn(columnIndex, x, Types.NCLOB);
    }

    @Override
    public void updateNClob(String columnLabel, Reader x, long length) throws SQLException
    {
        updateNClob(findColumn(columnLabel), x, length);
    }

    @Override
    public void updateNClob(int columnIndex, Reader x) throws SQLException
    {
        updateColumn(columnIndex, x, Types.NCLOB);
    }

    @Override
    public void updateNClob(String columnLabel, Reader x) throws SQLException
    {
        updateNClob(findColumn(columnLabel), x);
    }

    @Override
    public void updateRowId(int columnIndex, RowId x) throws SQLException
    {
        updateColumn(columnIndex, x, Types.ROWID);
    }

    @Override
    public void updateRowId(String columnLabel, RowId x) throws SQLException
    {
        updateRowId(findColumn(columnLabel), x);
    }

    @Override
    public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException
    {
        updateColumn(columnIndex, x, Types.SQLXML);
    }

    @Override
    public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException
    {
        updateSQLXML(findColumn(columnLabel), x);
    }
    @Override
    public void insertRow() throws SQLException
    {
        checkIfOpen();
        throw readOnly();
    }

    @Override
    public void updateRow() throws SQLException
    {
        checkIfOpen();
        throw readOnly();
    }

    @Override
    public void deleteRow() throws SQLException
    {
        checkIfOpen();
        throw readOnly();
    }

    @Override
    public void refreshRow() throws SQLException
    {
        checkIfOpen();
        throw notCapable();
    }

    @Override
    public void cancelRowUpdates() throws SQLException
    {
        checkIfOpen();
        throw readOnly();
    }

    @Override
    public void moveToInsertRow() throws SQLException
    {
        checkIfOpen();
        throw readOnly();
    }

    @Override
    public void moveToCurrentRow() throws SQLException
    {
        checkIfOpen();
        throw readOnly();
    }

    /**
     * @return the INVALID_READONLY_ACTION error.
     */
    protected SQLException readOnly()
    {
        return ExceptionConverter.getInstance().toSQLException(
            JDBCMessageKey.INVALID_READONLY_ACTION, m_warningListener, ExceptionType.DEFAULT);
    }

    /**
     * @return the DRIVER_NOT_CAPABLE error.
     */
    protected SQLException notCapable()
    {
        return ExceptionConverter.getInstance().toSQLException(
            JDBCMessageKey.DRIVER_NOT_CAPABLE, m_warningListener, ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }

    private SQLException forwardOnly() throws SQLException
    {
        checkIfOpen();
        return notCapable();
    }
}
