package com.amazon.impala.jdbc.common;

import com.amazon.impala.dsi.core.interfaces.IConnection;
import com.amazon.impala.dsi.dataengine.interfaces.IArray;
import com.amazon.impala.dsi.dataengine.interfaces.IResultSet;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceID;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.utilities.JDBCVersion;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * Result set of a DatabaseMetaData call over the data engine's metadata result; without a DSI
 * result set it is empty and has no columns.
 */
public abstract class SMetaDataProxy extends SForwardResultSet
{
    private final DatabaseMetaData m_databaseMetaData;

    /**
     * Constructor.
     *
     * @param databaseMetaData  The database metadata that made the result.
     * @param dsiResultSet      The metadata result, or null.
     * @param metadataSourceID  The kind of metadata.
     * @param logger            The logger.
     * @param version           The JDBC version of the result's class.
     *
     * @throws SQLException never by this class; subclasses may.
     */
    protected SMetaDataProxy(
        DatabaseMetaData databaseMetaData,
        IResultSet dsiResultSet,
        MetadataSourceID metadataSourceID,
        ILogger logger,
        JDBCVersion version) throws SQLException
    {
        super(null, dsiResultSet, logger);
        m_databaseMetaData = databaseMetaData;
        m_jdbcVersion = version;
    }

    /**
     * Reads the columns of the metadata result, for getMetaData.
     */
    protected void generateMetadataList() throws SQLException
    {
        initializeColumnsIfNeeded();
    }

    @Override
    protected IConnection getParentConnection() throws SQLException
    {
        return ((SConnection) m_databaseMetaData.getConnection()).getDSIConnection();
    }

    /**
     * Metadata results have no ARRAY columns.
     */
    @Override
    protected SArray createArrayResult(IArray array) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void close() throws SQLException
    {
        super.close();
        if (m_databaseMetaData instanceof SDatabaseMetaData)
        {
            ((SDatabaseMetaData) m_databaseMetaData).onResultSetClosed(this);
        }
    }
}
