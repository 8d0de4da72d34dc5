package com.amazon.impala.jdbc.common;

import com.amazon.impala.dsi.core.interfaces.IConnection;
import com.amazon.impala.dsi.dataengine.interfaces.IArray;
import com.amazon.impala.dsi.dataengine.interfaces.future.IJDBCArray;
import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.exceptions.JDBCMessageKey;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ExceptionType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * JDBC array over a DSI array; the JDBC version's subclass builds its result sets.
 */
public abstract class SArray implements IJDBCArray
{
    private final IArray m_array;
    private final IConnection m_connection;
    private final ILogger m_logger;
    private final IWarningListener m_warningListener;
    private boolean m_isFreed = false;

    /**
     * Constructor.
     *
     * @param array            The DSI array.
     * @param connection       The DSI connection the array belongs to.
     * @param logger           The logger.
     * @param warningListener  Receives the warnings.
     */
    public SArray(IArray array, IConnection connection, ILogger logger, IWarningListener warningListener)
    {
        m_array = array;
        m_connection = connection;
        m_logger = logger;
        m_warningListener = warningListener;
    }

    /**
     * Creates a result set over elements of the array.
     *
     * @param index  1-based index of the first element.
     * @param count  Number of elements, -1 for the rest.
     *
     * @return the result set (columns INDEX and VALUE).
     *
     * @throws SQLException if it cannot be created.
     */
    protected abstract ResultSet createResultSet(long index, int count) throws SQLException;

    /**
     * @return the DSI connection the array belongs to.
     */
    protected IConnection getParentConnection()
    {
        return m_connection;
    }

    /**
     * @return the logger.
     */
    protected ILogger getLogger()
    {
        return m_logger;
    }

    @Override
    public IArray getDSIArray()
    {
        return m_array;
    }

    @Override
    public String getBaseTypeName() throws SQLException
    {
        checkIfNotFreed();
        return m_array.getBaseColumn().getTypeMetadata().getTypeName();
    }

    @Override
    public int getBaseType() throws SQLException
    {
        checkIfNotFreed();
        return m_array.getBaseColumn().getTypeMetadata().getType();
    }

    @Override
    public Object getArray() throws SQLException
    {
        return getElements(0, -1);
    }

    /**
     * The driver has no user-defined types, so the map is not used.
     */
    @Override
    public Object getArray(Map<String, Class<?>> map) throws SQLException
    {
        return getElements(0, -1);
    }

    @Override
    public Object getArray(long index, int count) throws SQLException
    {
        return getElements(index - 1, count);
    }

    @Override
    public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException
    {
        return getElements(index - 1, count);
    }

    @Override
    public ResultSet getResultSet() throws SQLException
    {
        checkIfNotFreed();
        return createResultSet(1, -1);
    }

    @Override
    public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException
    {
        return getResultSet();
    }

    @Override
    public ResultSet getResultSet(long index, int count) throws SQLException
    {
        checkIfNotFreed();
        return createResultSet(index, count);
    }

    @Override
    public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException
    {
        return getResultSet(index, count);
    }

    @Override
    public void free() throws SQLException
    {
        m_isFreed = true;
    }

    private Object getElements(long index, int count) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, index, count);
        checkIfNotFreed();
        try
        {
            return m_array.createArray(index, count);
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    private void checkIfNotFreed() throws SQLException
    {
        if (m_isFreed)
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.OBJECT_CLOSED, m_warningListener, ExceptionType.DEFAULT, "Array");
        }
    }
}
