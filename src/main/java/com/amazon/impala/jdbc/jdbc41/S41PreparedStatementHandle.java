/*
 * Wraps an S41PreparedStatement so that a pooled connection's handle can give it out as a plain
 * PreparedStatement. Every JDBC method except close, isClosed, isWrapperFor and unwrap sends its
 * work through call(). call() first rejects use after the handle is closed, then runs the
 * forwarded lambda via PooledConnObjectHandler.invoke, together with the statement's parent
 * connection, the pooled connection and this handle. close() is the single place that changes
 * state: it sets the handle's closed flag, closes the statement and then notifies the pooled
 * connection through onHandleStatementClose.
 */
package com.amazon.impala.jdbc.jdbc41;

import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.exceptions.JDBCMessageKey;
import com.amazon.impala.jdbc.common.PooledConnObjectHandler;
import com.amazon.impala.jdbc.common.utilities.WrapperUtilities;
import com.amazon.impala.support.exceptions.ExceptionType;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * The prepared statement that a pooled connection's handle hands out: it passes the calls to the
 * statement and reports its closing and errors to the pooled connection's listeners.
 */
public class S41PreparedStatementHandle implements PreparedStatement
{
    /** The statement. */
    protected final S41PreparedStatement m_statement;

    /** The pooled connection whose handle created the statement. */
    protected final S41PooledConnection m_pooledConnection;

    /**
     * Only close() sets this, and nothing resets it, so a closed handle stays closed. It is
     * volatile, so a close on one thread is seen by call() on another thread without locking.
     */
    private volatile boolean m_isClosed = false;

    /**
     * Constructor.
     *
     * @param pooledConnection  The pooled connection whose handle created the statement.
     * @param statement         The statement.
     */
    public S41PreparedStatementHandle(S41PooledConnection pooledConnection, S41PreparedStatement statement)
    {
        // Both references are kept as given and dereferenced on almost every method, so neither
        // may be null.
        m_pooledConnection = pooledConnection;
        m_statement = statement;
    }

    /**
     * Closes the statement and tells the pooled connection's listeners.
     */
    @Override
    public void close() throws SQLException
    {
        // A repeated close returns here. It neither closes the statement again nor notifies the
        // pooled connection a second time.
        if (m_isClosed)
        {
            return;
        }
        // The flag is set before the statement is closed. If m_statement.close() throws, the
        // handle still counts as closed and later calls fail with OBJECT_CLOSED. The exception
        // also propagates before onHandleStatementClose, so the pooled connection is not notified
        // in that case.
        m_isClosed = true;
        // Closing goes straight to the statement rather than through call(), because m_isClosed is
        // already true and call() would throw OBJECT_CLOSED.
        m_statement.close();
        // This runs only after the statement closed without error. This handle, not the statement,
        // is passed, so the pooled connection sees the object it handed out.
        m_pooledConnection.onHandleStatementClose(this);
    }

    @Override
    public boolean isClosed() throws SQLException
    {
        // This is true if this handle was closed or the statement itself reports closed. It is
        // answered directly rather than through call(), so it works after close instead of
        // throwing.
        return m_isClosed || m_statement.isClosed();
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        // This checks against this handle object rather than the wrapped statement. Like unwrap,
        // it bypasses call() and so still answers after the handle is closed.
        return WrapperUtilities.isWrapperFor(iface, this);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        return WrapperUtilities.unwrap(iface, this);
    }

    @Override
    public ResultSet executeQuery() throws SQLException
    {
        // Calls that return a value hand the statement's result back unchanged, here the ResultSet
        // produced by the statement.
        return call(() -> m_statement.executeQuery());
    }

    @Override
    public int executeUpdate() throws SQLException
    {
        return call(() -> m_statement.executeUpdate());
    }

    @Override
    public void setNull(int parameterIndex, int sqlType) throws SQLException
    {
        // Call<T> must yield a value, so each void forward is a block that returns null. call()
        // then returns that null, and this method ignores it.
        call(() -> { m_statement.setNull(parameterIndex, sqlType); return null; });
    }

    @Override
    public void setBoolean(int parameterIndex, boolean x) throws SQLException
    {
        call(() -> { m_statement.setBoolean(parameterIndex, x); return null; });
    }

    @Override
    public void setByte(int parameterIndex, byte x) throws SQLException
    {
        call(() -> { m_statement.setByte(parameterIndex, x); return null; });
    }

    @Override
    public void setShort(int parameterIndex, short x) throws SQLException
    {
        call(() -> { m_statement.setShort(parameterIndex, x); return null; });
    }

    @Override
    public void setInt(int parameterIndex, int x) throws SQLException
    {
        call(() -> { m_statement.setInt(parameterIndex, x); return null; });
    }

    @Override
    public void setLong(int parameterIndex, long x) throws SQLException
    {
        call(() -> { m_statement.setLong(parameterIndex, x); return null; });
    }

    @Override
    public void setFloat(int parameterIndex, float x) throws SQLException
    {
        call(() -> { m_statement.setFloat(parameterIndex, x); return null; });
    }

    @Override
    public void setDouble(int parameterIndex, double x) throws SQLException
    {
        call(() -> { m_statement.setDouble(parameterIndex, x); return null; });
    }

    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException
    {
        call(() -> { m_statement.setBigDecimal(parameterIndex, x); return null; });
    }

    @Override
    public void setString(int parameterIndex, String x) throws SQLException
    {
        call(() -> { m_statement.setString(parameterIndex, x); return null; });
    }

    @Override
    public void setBytes(int parameterIndex, byte[] x) throws SQLException
    {
        call(() -> { m_statement.setBytes(parameterIndex, x); return null; });
    }

    @Override
    public void setDate(int parameterIndex, Date x) throws SQLException
    {
        call(() -> { m_statement.setDate(parameterIndex, x); return null; });
    }

    @Override
    public void setTime(int parameterIndex, Time x) throws SQLException
    {
        call(() -> { m_statement.setTime(parameterIndex, x); return null; });
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException
    {
        call(() -> { m_statement.setTimestamp(parameterIndex, x); return null; });
    }

    /**
     * The stream and its length go to the statement as they are. The handle neither reads nor
     * closes the stream, and it keeps no copy of any parameter value.
     */
    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException
    {
        call(() -> { m_statement.setAsciiStream(parameterIndex, x, length); return null; });
    }

    @Override
    @Deprecated
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException
    {
        call(() -> { m_statement.setUnicodeStream(parameterIndex, x, length); return null; });
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException
    {
        call(() -> { m_statement.setBinaryStream(parameterIndex, x, length); return null; });
    }

    @Override
    public void clearParameters() throws SQLException
    {
        // Parameters live only in the wrapped statement, so clearing them there is the whole
        // effect. The handle holds no parameter state of its own.
        call(() -> { m_statement.clearParameters(); return null; });
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException
    {
        call(() -> { m_statement.setObject(parameterIndex, x, targetSqlType); return null; });
    }

    @Override
    public void setObject(int parameterIndex, Object x) throws SQLException
    {
        call(() -> { m_statement.setObject(parameterIndex, x); return null; });
    }

    @Override
    public boolean execute() throws SQLException
    {
        // The boolean comes straight from the statement's execute. The handle adds only the closed
        // check and the routing through invoke.
        return call(() -> m_statement.execute());
    }

    @Override
    public void addBatch() throws SQLException
    {
        // Batched parameter sets are kept by the statement. If the handle is closed before
        // executeBatch, that call fails with OBJECT_CLOSED.
        call(() -> { m_statement.addBatch(); return null; });
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException
    {
        call(() -> { m_statement.setCharacterStream(parameterIndex, reader, length); return null; });
    }

    @Override
    public void setRef(int parameterIndex, Ref x) throws SQLException
    {
        call(() -> { m_statement.setRef(parameterIndex, x); return null; });
    }

    @Override
    public void setBlob(int parameterIndex, Blob x) throws SQLException
    {
        call(() -> { m_statement.setBlob(parameterIndex, x); return null; });
    }

    @Override
    public void setClob(int parameterIndex, Clob x) throws SQLException
    {
        call(() -> { m_statement.setClob(parameterIndex, x); return null; });
    }

    @Override
    public void setArray(int parameterIndex, Array x) throws SQLException
    {
        call(() -> { m_statement.setArray(parameterIndex, x); return null; });
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException
    {
        // The metadata comes from the statement, and so does any error it raises. That error
        // passes through PooledConnObjectHandler.invoke along with this handle.
        return call(() -> m_statement.getMetaData());
    }

    @Override
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException
    {
        call(() -> { m_statement.setDate(parameterIndex, x, cal); return null; });
    }

    @Override
    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException
    {
        call(() -> { m_statement.setTime(parameterIndex, x, cal); return null; });
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException
    {
        call(() -> { m_statement.setTimestamp(parameterIndex, x, cal); return null; });
    }

    @Override
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException
    {
        call(() -> { m_statement.setNull(parameterIndex, sqlType, typeName); return null; });
    }

    @Override
    public void setURL(int parameterIndex, URL x) throws SQLException
    {
        call(() -> { m_statement.setURL(parameterIndex, x); return null; });
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException
    {
        return call(() -> m_statement.getParameterMetaData());
    }

    @Override
    public void setRowId(int parameterIndex, RowId x) throws SQLException
    {
        call(() -> { m_statement.setRowId(parameterIndex, x); return null; });
    }

    @Override
    public void setNString(int parameterIndex, String value) throws SQLException
    {
        call(() -> { m_statement.setNString(parameterIndex, value); return null; });
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException
    {
        call(() -> { m_statement.setNCharacterStream(parameterIndex, value, length); return null; });
    }

    @Override
    public void setNClob(int parameterIndex, NClob value) throws SQLException
    {
        call(() -> { m_statement.setNClob(parameterIndex, value); return null; });
    }

    @Override
    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException
    {
        call(() -> { m_statement.setClob(parameterIndex, reader, length); return null; });
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException
    {
        call(() -> { m_statement.setBlob(parameterIndex, inputStream, length); return null; });
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException
    {
        call(() -> { m_statement.setNClob(parameterIndex, reader, length); return null; });
    }

    @Override
    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException
    {
        call(() -> { m_statement.setSQLXML(parameterIndex, xmlObject); return null; });
    }

    /**
     * This is the four-argument overload, and all four arguments are forwarded unchanged. The
     * handle does no type or scale checking of its own.
     */
    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException
    {
        call(() -> { m_statement.setObject(parameterIndex, x, targetSqlType, scaleOrLength); return null; });
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException
    {
        call(() -> { m_statement.setAsciiStream(parameterIndex, x, length); return null; });
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException
    {
        call(() -> { m_statement.setBinaryStream(parameterIndex, x, length); return null; });
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException
    {
        call(() -> { m_statement.setCharacterStream(parameterIndex, reader, length); return null; });
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException
    {
        call(() -> { m_statement.setAsciiStream(parameterIndex, x); return null; });
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException
    {
        call(() -> { m_statement.setBinaryStream(parameterIndex, x); return null; });
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException
    {
        call(() -> { m_statement.setCharacterStream(parameterIndex, reader); return null; });
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException
    {
        call(() -> { m_statement.setNCharacterStream(parameterIndex, value); return null; });
    }

    @Override
    public void setClob(int parameterIndex, Reader reader) throws SQLException
    {
        call(() -> { m_statement.setClob(parameterIndex, reader); return null; });
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException
    {
        call(() -> { m_statement.setBlob(parameterIndex, inputStream); return null; });
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader) throws SQLException
    {
        call(() -> { m_statement.setNClob(parameterIndex, reader); return null; });
    }

    /**
     * The SQL-string forms of Statement are also just forwarded. Whatever the statement does with
     * a query string on a prepared statement is what the caller gets.
     */
    @Override
    public ResultSet executeQuery(String sql) throws SQLException
    {
        return call(() -> m_statement.executeQuery(sql));
    }

    @Override
    public int executeUpdate(String sql) throws SQLException
    {
        return call(() -> m_statement.executeUpdate(sql));
    }

    @Override
    public int getMaxFieldSize() throws SQLException
    {
        return call(() -> m_statement.getMaxFieldSize());
    }

    @Override
    public void setMaxFieldSize(int max) throws SQLException
    {
        call(() -> { m_statement.setMaxFieldSize(max); return null; });
    }

    @Override
    public int getMaxRows() throws SQLException
    {
        return call(() -> m_statement.getMaxRows());
    }

    @Override
    public void setMaxRows(int max) throws SQLException
    {
        call(() -> { m_statement.setMaxRows(max); return null; });
    }

    @Override
    public void setEscapeProcessing(boolean enable) throws SQLException
    {
        call(() -> { m_statement.setEscapeProcessing(enable); return null; });
    }

    @Override
    public int getQueryTimeout() throws SQLException
    {
        return call(() -> m_statement.getQueryTimeout());
    }

    @Override
    public void setQueryTimeout(int seconds) throws SQLException
    {
        call(() -> { m_statement.setQueryTimeout(seconds); return null; });
    }

    /**
     * cancel also goes through call(). A handle that is already closed rejects it with
     * OBJECT_CLOSED instead of passing it on.
     */
    @Override
    public void cancel() throws SQLException
    {
        call(() -> { m_statement.cancel(); return null; });
    }

    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        // After the handle is closed, getWarnings throws OBJECT_CLOSED rather than returning null
        // or the statement's last warnings.
        return call(() -> m_statement.getWarnings());
    }

    @Override
    public void clearWarnings() throws SQLException
    {
        // Warnings are held by the statement, so clearing here clears them for anyone else using
        // the same statement object.
        call(() -> { m_statement.clearWarnings(); return null; });
    }

    @Override
    public void setCursorName(String name) throws SQLException
    {
        call(() -> { m_statement.setCursorName(name); return null; });
    }

    @Override
    public boolean execute(String sql) throws SQLException
    {
        return call(() -> m_statement.execute(sql));
    }

    @Override
    public ResultSet getResultSet() throws SQLException
    {
        // This returns the statement's own ResultSet object. The handle does not wrap result sets,
        // so they are not tied to the handle's closed flag.
        return call(() -> m_statement.getResultSet());
    }

    @Override
    public int getUpdateCount() throws SQLException
    {
        return call(() -> m_statement.getUpdateCount());
    }

    @Override
    public boolean getMoreResults() throws SQLException
    {
        return call(() -> m_statement.getMoreResults());
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException
    {
        call(() -> { m_statement.setFetchDirection(direction); return null; });
    }

    @Override
    public int getFetchDirection() throws SQLException
    {
        return call(() -> m_statement.getFetchDirection());
    }

    @Override
    public void setFetchSize(int rows) throws SQLException
    {
        call(() -> { m_statement.setFetchSize(rows); return null; });
    }

    @Override
    public int getFetchSize() throws SQLException
    {
        return call(() -> m_statement.getFetchSize());
    }

    @Override
    public int getResultSetConcurrency() throws SQLException
    {
        return call(() -> m_statement.getResultSetConcurrency());
    }

    @Override
    public int getResultSetType() throws SQLException
    {
        return call(() -> m_statement.getResultSetType());
    }

    @Override
    public void addBatch(String sql) throws SQLException
    {
        call(() -> { m_statement.addBatch(sql); return null; });
    }

    @Override
    public void clearBatch() throws SQLException
    {
        call(() -> { m_statement.clearBatch(); return null; });
    }

    @Override
    public int[] executeBatch() throws SQLException
    {
        // The update-count array comes back unchanged from the statement's executeBatch.
        return call(() -> m_statement.executeBatch());
    }

    @Override
    public Connection getConnection() throws SQLException
    {
        // This returns whatever the statement reports as its connection. The handle does not
        // substitute the pooled connection or the handle that created it.
        return call(() -> m_statement.getConnection());
    }

    @Override
    public boolean getMoreResults(int current) throws SQLException
    {
        return call(() -> m_statement.getMoreResults(current));
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException
    {
        return call(() -> m_statement.getGeneratedKeys());
    }

    @Override
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException
    {
        return call(() -> m_statement.executeUpdate(sql, autoGeneratedKeys));
    }

    @Override
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException
    {
        return call(() -> m_statement.executeUpdate(sql, columnIndexes));
    }

    @Override
    public int executeUpdate(String sql, String[] columnNames) throws SQLException
    {
        return call(() -> m_statement.executeUpdate(sql, columnNames));
    }

    @Override
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException
    {
        return call(() -> m_statement.execute(sql, autoGeneratedKeys));
    }

    @Override
    public boolean execute(String sql, int[] columnIndexes) throws SQLException
    {
        return call(() -> m_statement.execute(sql, columnIndexes));
    }

    @Override
    public boolean execute(String sql, String[] columnNames) throws SQLException
    {
        return call(() -> m_statement.execute(sql, columnNames));
    }

    @Override
    public int getResultSetHoldability() throws SQLException
    {
        return call(() -> m_statement.getResultSetHoldability());
    }

    @Override
    public void setPoolable(boolean poolable) throws SQLException
    {
        // The poolable hint is stored on the statement only. The handle itself does not consult
        // it.
        call(() -> { m_statement.setPoolable(poolable); return null; });
    }

    @Override
    public boolean isPoolable() throws SQLException
    {
        return call(() -> m_statement.isPoolable());
    }

    @Override
    public void closeOnCompletion() throws SQLException
    {
        // closeOnCompletion is registered on the statement. Any later automatic close of that
        // statement bypasses close() on this handle, so m_isClosed stays false. isClosed() still
        // reports true through m_statement.isClosed().
        call(() -> { m_statement.closeOnCompletion(); return null; });
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException
    {
        return call(() -> m_statement.isCloseOnCompletion());
    }
    /**
     * Runs a call on the statement, reporting its errors to the pooled connection.
     *
     * @param call The call.
     *
     * @return the result of the call.
     *
     * @throws SQLException OBJECT_CLOSED if the handle is closed, or the error of the call.
     */
    protected <T> T call(PooledConnObjectHandler.Call<T> call) throws SQLException
    {
        // A closed handle fails every forwarded call here, before the statement or the pooled
        // connection is touched.
        if (m_isClosed)
        {
            // The error is built with the statement's warning listener, ExceptionType.DEFAULT, and
            // "PreparedStatement" as the object named in the message. It is thrown directly, so
            // PooledConnObjectHandler.invoke never sees it.
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.OBJECT_CLOSED, m_statement.getWarningListener(), ExceptionType.DEFAULT,
                "PreparedStatement");
        }
        // invoke receives the statement's parent connection, the pooled connection, this handle
        // and the lambda, and its return value is passed straight back. For example, getFetchSize
        // yields the int the lambda produced.
        return PooledConnObjectHandler.invoke(m_statement.getParentConnection(), m_pooledConnection, this, call);
    }
}
