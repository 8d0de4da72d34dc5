package com.amazon.impala.jdbc.common;

import com.amazon.impala.dsi.core.interfaces.IConnection;
import com.amazon.impala.dsi.dataengine.interfaces.IArray;
import com.amazon.impala.dsi.dataengine.interfaces.IResultSet;
import com.amazon.impala.support.ILogger;

import java.sql.SQLException;

/**
 * Forward-only result set of a statement.
 */
public abstract class SForwardResultSet extends BaseForwardResultSet<SStatement, IResultSet>
{
    /**
     * Constructor.
     *
     * @param statement     The statement that created the result set, or null.
     * @param dsiResultSet  The DSI result set.
     * @param logger        The logger.
     *
     * @throws SQLException never by this class; subclasses may.
     */
    public SForwardResultSet(SStatement statement, IResultSet dsiResultSet, ILogger logger) throws SQLException
    {
        super(statement, dsiResultSet, logger);
    }

    /**
     * Wraps an array value through the object factory of the statement's connection.
     */
    @Override
    protected SArray createArrayResult(IArray array) throws SQLException
    {
        SConnection connection = m_parentStatement.getParentConnection();
        return (SArray) connection.getJDBCObjectFactory().newArray(array, connection, m_warningListener, m_logger);
    }

    /**
     * @return the DSI connection of the statement.
     */
    @Override
    protected IConnection getParentConnection() throws SQLException
    {
        return m_parentStatement.getParentConnection().getDSIConnection();
    }
}
