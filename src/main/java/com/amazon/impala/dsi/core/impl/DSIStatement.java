package com.amazon.impala.dsi.core.impl;

import com.amazon.impala.dsi.core.interfaces.IConnection;
import com.amazon.impala.dsi.core.interfaces.IStatement;
import com.amazon.impala.dsi.core.utilities.Variant;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The base of DSI statements: it keeps the parent connection, the statement properties (with
 * their defaults) and the warning listener.
 */
public abstract class DSIStatement implements IStatement
{
    /** Statement property: the most rows a result returns (0 for no limit). */
    public static final int STMT_MAX_ROWS = 2;

    /** Statement property: the query timeout in seconds (0 for none). */
    public static final int STMT_QUERY_TIMEOUT = 3;

    /** Statement property: the rows to fetch at a time (0 for the connection's setting). */
    public static final int STMT_FETCH_SIZE = 6;

    private final IConnection m_connection;

    private final Map<Integer, Variant> m_properties = new ConcurrentHashMap<Integer, Variant>();

    private IWarningListener m_warningListener = null;

    /**
     * Creates the statement with no row limit, no timeout and the default fetch size.
     *
     * @param connection The connection that creates the statement.
     * @throws ErrorException If the statement cannot be created.
     */
    protected DSIStatement(IConnection connection) throws ErrorException
    {
        m_connection = connection;
        m_properties.put(STMT_MAX_ROWS, new Variant(Variant.TYPE_UINT32, Long.valueOf(0L)));
        m_properties.put(STMT_QUERY_TIMEOUT, new Variant(Variant.TYPE_UINT32, Long.valueOf(0L)));
        m_properties.put(STMT_FETCH_SIZE, new Variant(Variant.TYPE_UINT32, Long.valueOf(0L)));
    }

    @Override
    public IConnection getParentConnection()
    {
        return m_connection;
    }

    @Override
    public Variant getProperty(int key)
    {
        return m_properties.get(key);
    }

    @Override
    public void setProperty(int key, Variant value) throws ErrorException
    {
        if (null == value)
        {
            m_properties.remove(key);
        }
        else
        {
            m_properties.put(key, value);
        }
    }

    @Override
    public void registerWarningListener(IWarningListener warningListener)
    {
        m_warningListener = warningListener;
    }

    @Override
    public IWarningListener getWarningListener()
    {
        return m_warningListener;
    }

    @Override
    public ILogger getLog()
    {
        return m_connection.getConnectionLog();
    }
}
