/*
 * Serves client info property rows through the JDBC 4.1 forward result set. Its column metadata
 * comes from the fixed client info layout supplied by MetaDataFactory, not from the columns of the
 * wrapped DSI result set. The metadata object is created on the first getMetaData call and then
 * cached, and that same call swaps the column list to match it.
 */
package com.amazon.impala.jdbc.jdbc41.utilities;

import com.amazon.impala.dsi.dataengine.interfaces.IResultSet;
import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.jdbc.common.SStatement;
import com.amazon.impala.jdbc.jdbc41.S41ForwardResultSet;
import com.amazon.impala.jdbc.jdbc41.S41ResultSetMetaData;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.utilities.MetaDataFactory;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

/**
 * Result set for client info properties.
 */
public class ClientInfoPropertiesResultSet extends S41ForwardResultSet
{

    /**
     * Creates a new ClientInfoPropertiesResultSet object.
     * @param parentStatement - The parent JDBC statement.
     * @param resultSet - The corresponding DSI result set.
     * @param logger - The logger.
     */
    public ClientInfoPropertiesResultSet(SStatement parentStatement, IResultSet resultSet, ILogger logger)
    throws SQLException
    {
        super(parentStatement, resultSet, logger);
        initializeColumnNameMap();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException
    {
        try
        {
            LogUtilities.logFunctionEntrance(m_logger);

            initializeColumnsIfNeeded();

            if (null == m_resultMetaData)
            {
                List columns = MetaDataFactory.createClientInfoPropertiesMetadata();
                // Replacing m_resultSetColumns keeps the inherited column list consistent with the
                // returned metadata; it happens after initializeColumnsIfNeeded, so the factory
                // columns are what remain once both have run.
                m_resultSetColumns = columns;
                m_resultMetaData = new S41ResultSetMetaData(columns, m_logger, m_warningListener);
            }
            return m_resultMetaData;
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }
}
