/*
 * Lends one physical SConnection to a pool, one logical handle at a time. getConnection
 * force-closes any earlier handle and then builds and opens a new one through the connection's
 * JDBC object factory, passing this pooled connection to it. The onHandle* callbacks turn each
 * report into a ConnectionEvent or StatementEvent and deliver it to every listener of the matching
 * kind. close ends the live handle before closing the physical connection. Both synchronized
 * methods guard m_handle, while the copy-on-write listener lists let events fire while listeners
 * are being added or removed.
 */
package com.amazon.impala.jdbc.common;

import com.amazon.impala.jdbc.interfaces.IConnectionHandle;
import com.amazon.impala.jdbc.interfaces.IPooledConnection;
import com.amazon.impala.support.LogUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.StatementEvent;
import javax.sql.StatementEventListener;

/**
 * A physical connection kept by a connection pool; it hands out one logical connection handle at
 * a time and tells the pool's listeners when the handle is closed or fails.
 */
public abstract class SPooledConnection implements IPooledConnection
{
    private final SConnection m_connection;
    /**
     * The handle last handed out; null before the first getConnection and after close.
     */
    private IConnectionHandle m_handle = null;
    /**
     * Copy-on-write, so a listener added or removed while an event is being delivered does not
     * disturb the loop in progress, which walks a snapshot.
     */
    private final List<ConnectionEventListener> m_connectionListeners =
        new CopyOnWriteArrayList<ConnectionEventListener>();
    private final List<StatementEventListener> m_statementListeners =
        new CopyOnWriteArrayList<StatementEventListener>();

    /**
     * Constructor.
     *
     * @param connection The physical connection.
     *
     * @throws SQLException never by this class; subclasses may.
     */
    public SPooledConnection(SConnection connection) throws SQLException
    {
        m_connection = connection;
    }

    /**
     * Closes the previous handle, if open, and hands out a new one.
     */
    @Override
    public synchronized Connection getConnection() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_connection.getLogger());
        // Fails on a closed physical connection before any handle is touched.
        m_connection.checkIfOpen();
        if (null != m_handle)
        {
            // A handle a caller still holds is closed, so only one logical connection uses the
            // physical one at a time.
            m_handle.forceClose();
        }
        m_handle = m_connection.getJDBCObjectFactory().newConnectionHandle(m_connection, this);
        m_handle.open();
        return m_handle;
    }

    /**
     * Closes the physical connection.
     */
    @Override
    public synchronized void close() throws SQLException
    {
        if (null != m_handle)
        {
            m_handle.forceClose();
            // Cleared so that a later close or getConnection does not force-close the same handle
            // twice.
            m_handle = null;
        }
        m_connection.close();
    }

    @Override
    public void addConnectionEventListener(ConnectionEventListener listener)
    {
        m_connectionListeners.add(listener);
    }

    @Override
    public void removeConnectionEventListener(ConnectionEventListener listener)
    {
        m_connectionListeners.remove(listener);
    }

    @Override
    public void addStatementEventListener(StatementEventListener listener)
    {
        m_statementListeners.add(listener);
    }

    @Override
    public void removeStatementEventListener(StatementEventListener listener)
    {
        m_statementListeners.remove(listener);
    }

    @Override
    public void onHandleError(SQLException e)
    {
        // One event object is built and shared by all listeners for this error.
        ConnectionEvent event = new ConnectionEvent(this, e);
        for (ConnectionEventListener listener : m_connectionListeners)
        {
            listener.connectionErrorOccurred(event);
        }
    }

    @Override
    public void onHandleStatementError(PreparedStatement preparedStatement, SQLException e)
    {
        StatementEvent event = new StatementEvent(this, preparedStatement, e);
        for (StatementEventListener listener : m_statementListeners)
        {
            listener.statementErrorOccurred(event);
        }
    }

    @Override
    public void onHandleClose()
    {
        ConnectionEvent event = new ConnectionEvent(this);
        for (ConnectionEventListener listener : m_connectionListeners)
        {
            listener.connectionClosed(event);
        }
    }

    @Override
    public void onHandleStatementClose(PreparedStatement preparedStatement)
    {
        StatementEvent event = new StatementEvent(this, preparedStatement);
        for (StatementEventListener listener : m_statementListeners)
        {
            listener.statementClosed(event);
        }
    }
}
