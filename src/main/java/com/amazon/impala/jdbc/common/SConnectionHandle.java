/*
 * Wraps a physical SConnection as the handle a pooled connection gives to callers. Most JDBC
 * methods go through call, which first rejects use of a closed handle and then passes the work,
 * with both connections, to PooledConnObjectHandler.invoke. The handle's only state is a volatile
 * closed flag. close sets that flag once, closes the child objects of the physical connection, and
 * then notifies the pooled connection. forceClose and open only flip the flag. isClosed, isValid,
 * isWrapperFor and unwrap skip the closed check.
 */
package com.amazon.impala.jdbc.common;

import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.exceptions.JDBCMessageKey;
import com.amazon.impala.jdbc.common.utilities.WrapperUtilities;
import com.amazon.impala.jdbc.interfaces.IConnectionHandle;
import com.amazon.impala.support.exceptions.ExceptionType;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;

/**
 * The logical connection that a pooled connection hands out: it passes the calls to the physical
 * connection and reports its closing and the fatal errors to the pooled connection.
 */
public abstract class SConnectionHandle implements IConnectionHandle
{
    /** The physical connection. */
    protected SConnection m_connection;

    /** The pooled connection that handed out the handle. */
    protected SPooledConnection m_pooledConnection;

    /** Whether the handle is closed. */
    protected volatile boolean m_isClosed = false;

    /**
     * Constructor.
     *
     * @param realConnection    The physical connection.
     * @param pooledConnection  The pooled connection that hands out the handle.
     *
     * @throws SQLException never by this class; subclasses may.
     */
    public SConnectionHandle(SConnection realConnection, SPooledConnection pooledConnection) throws SQLException
    {
        m_connection = realConnection;
        m_pooledConnection = pooledConnection;
    }

    /**
     * @throws SQLException CONNECTION_CLOSED if the handle is closed.
     */
    protected void checkIfOpen() throws SQLException
    {
        // The flag is volatile, so a close made on another thread is seen here before any call
        // reaches the physical connection.
        if (m_isClosed)
        {
            // The warning listener is taken from the physical connection, which is still reachable
            // after the handle itself is closed.
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.CONNECTION_CLOSED, m_connection.getWarningListener(), ExceptionType.DEFAULT);
        }
    }

    @Override
    public void forceClose() throws SQLException
    {
        // Unlike close, this skips closeChildObjects and onHandleClose: the flag changes, but
        // child objects stay open and the pooled connection is not told.
        m_isClosed = true;
    }

    @Override
    public void open() throws SQLException
    {
        // Clearing the flag makes the same handle usable again, and a later close will run its
        // cleanup and notification once more.
        m_isClosed = false;
    }

    /**
     * Closes the handle and the statements made through it; the physical connection stays open
     * for the pool.
     */
    @Override
    public void close() throws SQLException
    {
        // The early return makes close idempotent: a second close, or a close after forceClose,
        // closes nothing and sends no second onHandleClose.
        if (m_isClosed)
        {
            return;
        }
        // The flag is set before the cleanup, so the handle stays closed and rejects calls even if
        // closeChildObjects or onHandleClose throws.
        m_isClosed = true;
        m_connection.closeChildObjects();
        // The pooled connection is notified only after the child objects are closed, so it never
        // gets back a connection whose old statements are still open.
        m_pooledConnection.onHandleClose();
    }

    @Override
    public boolean isClosed() throws SQLException
    {
        return m_isClosed;
    }

    @Override
    public boolean isValid(int timeout) throws SQLException
    {
        // A closed handle answers false without touching the physical connection. An open one
        // passes the timeout unchanged, so the physical connection's validity check decides.
        return !m_isClosed && m_connection.isValid(timeout);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        // True if either the handle or the physical connection wraps the type, so callers can
        // reach the physical connection's interfaces through the handle.
        return WrapperUtilities.isWrapperFor(iface, this) || m_connection.isWrapperFor(iface);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // The handle is checked first, so a type that both implement unwraps to the handle, not to
        // the physical connection. Any other type is passed to the physical connection's unwrap.
        return WrapperUtilities.isWrapperFor(iface, this)
            ? WrapperUtilities.unwrap(iface, this) : m_connection.unwrap(iface);
    }

    @Override
    public Statement createStatement() throws SQLException
    {
        // Each creation method delegates through call, so a closed handle throws CONNECTION_CLOSED
        // instead of creating a statement on the physical connection.
        return call(() -> m_connection.createStatement());
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
    {
        return call(() -> m_connection.createStatement(resultSetType, resultSetConcurrency));
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
    {
        return call(() -> m_connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability));
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException
    {
        return call(() -> m_connection.prepareCall(sql));
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
    {
        return call(() -> m_connection.prepareCall(sql, resultSetType, resultSetConcurrency));
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
    {
        return call(() -> m_connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability));
    }

    @Override
    public String nativeSQL(String sql) throws SQLException
    {
        return call(() -> m_connection.nativeSQL(sql));
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException
    {
        // Void operations return null from the lambda because the Call interface must produce a
        // value, and the result is thrown away.
        call(() -> { m_connection.setAutoCommit(autoCommit); return null; });
    }

    @Override
    public boolean getAutoCommit() throws SQLException
    {
        return call(() -> m_connection.getAutoCommit());
    }

    @Override
    public void commit() throws SQLException
    {
        // Transaction calls act on the physical connection directly, so a commit or rollback here
        // affects the one connection that the pool reuses.
        call(() -> { m_connection.commit(); return null; });
    }

    @Override
    public void rollback() throws SQLException
    {
        call(() -> { m_connection.rollback(); return null; });
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException
    {
        call(() -> { m_connection.rollback(savepoint); return null; });
    }

    @Override
    public Savepoint setSavepoint() throws SQLException
    {
        return call(() -> m_connection.setSavepoint());
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException
    {
        return call(() -> m_connection.setSavepoint(name));
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException
    {
        call(() -> { m_connection.releaseSavepoint(savepoint); return null; });
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException
    {
        return call(() -> m_connection.getMetaData());
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException
    {
        call(() -> { m_connection.setReadOnly(readOnly); return null; });
    }

    @Override
    public boolean isReadOnly() throws SQLException
    {
        return call(() -> m_connection.isReadOnly());
    }

    @Override
    public void setCatalog(String catalog) throws SQLException
    {
        call(() -> { m_connection.setCatalog(catalog); return null; });
    }

    @Override
    public String getCatalog() throws SQLException
    {
        return call(() -> m_connection.getCatalog());
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException
    {
        call(() -> { m_connection.setTransactionIsolation(level); return null; });
    }

    @Override
    public int getTransactionIsolation() throws SQLException
    {
        return call(() -> m_connection.getTransactionIsolation());
    }

    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        // On a closed handle this throws rather than returning null, because call checks the flag
        // first.
        return call(() -> m_connection.getWarnings());
    }

    @Override
    public void clearWarnings() throws SQLException
    {
        call(() -> { m_connection.clearWarnings(); return null; });
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException
    {
        return call(() -> m_connection.getTypeMap());
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException
    {
        call(() -> { m_connection.setTypeMap(map); return null; });
    }

    @Override
    public void setHoldability(int holdability) throws SQLException
    {
        call(() -> { m_connection.setHoldability(holdability); return null; });
    }

    @Override
    public int getHoldability() throws SQLException
    {
        return call(() -> m_connection.getHoldability());
    }

    @Override
    public Clob createClob() throws SQLException
    {
        return call(() -> m_connection.createClob());
    }

    @Override
    public Blob createBlob() throws SQLException
    {
        return call(() -> m_connection.createBlob());
    }

    @Override
    public NClob createNClob() throws SQLException
    {
        return call(() -> m_connection.createNClob());
    }

    @Override
    public SQLXML createSQLXML() throws SQLException
    {
        return call(() -> m_connection.createSQLXML());
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException
    {
        return call(() -> m_connection.createArrayOf(typeName, elements));
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException
    {
        return call(() -> m_connection.createStruct(typeName, attributes));
    }
    /**
     * Every delegating method funnels through here, so the closed check always runs before invoke
     * hands the work, the physical connection and the pooled connection to
     * PooledConnObjectHandler.
     */
    private <T> T call(PooledConnObjectHandler.Call<T> call) throws SQLException
    {
        checkIfOpen();
        return PooledConnObjectHandler.invoke(m_connection, m_pooledConnection, null, call);
    }
}
