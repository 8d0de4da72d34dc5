package com.amazon.impala.jdbc.jdbc41.future;

import com.amazon.impala.dsi.dataengine.interfaces.future.IResultSet;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceID;
import com.amazon.impala.jdbc.common.SResultSetMetaData;
import com.amazon.impala.jdbc.common.future.SDatabaseMetaData;
import com.amazon.impala.jdbc.common.future.SMetaDataProxy;
import com.amazon.impala.jdbc.jdbc41.S41ResultSetMetaData;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.utilities.JDBCVersion;

import java.sql.SQLException;

public class S41MetaDataProxy extends SMetaDataProxy {

    /**
     * Constructs an {@code S41MetaDataProxy}.
     *
     * @param databaseMetaData
     *        the connection is used to get parent logger
     * @param dsiResultSet
     *        {@code IResultSet} from DSI to be Wrapped
     * @param sourceId
     *        Specify what kind of metadata to be fetched
     * @param logger
     *        logger supplied by the parent
     * @throws SQLException
     *         Thrown if the JDBC class failed to instantiate.
     */
    public S41MetaDataProxy(
        SDatabaseMetaData databaseMetaData,
        IResultSet dsiResultSet,
        MetadataSourceID sourceId,
        ILogger logger) throws SQLException {
        this(databaseMetaData, dsiResultSet, sourceId, logger, JDBCVersion.JDBC41);
    }

    /**
     * Constructs an {@code S41MetaDataProxy}.
     *
     * @param databaseMetaData
     *        the connection is used to get parent logger
     * @param dsiResultSet
     *        {@code IResultSet} from DSI to be Wrapped
     * @param sourceId
     *        Specify what kind of metadata to be fetched
     * @param logger
     *        logger supplied by the parent
     * @param jdbcVersion
     *        JDBC version
     * @throws SQLException
     *         Thrown if the JDBC class failed to instantiate.
     */
    protected S41MetaDataProxy(
        SDatabaseMetaData databaseMetaData,
        IResultSet dsiResultSet,
        MetadataSourceID sourceId,
        ILogger logger,
        JDBCVersion jdbcVersion) throws SQLException {
        super(databaseMetaData, dsiResultSet, sourceId, logger, jdbcVersion);
    }


    // /////////////////////////////////////////////////////////////////////////
    // Overriding public methods from SForwardResultSet.
    // /////////////////////////////////////////////////////////////////////////

    @Override
    protected SResultSetMetaData createResultSetMetadata() {
        return new S41ResultSetMetaData(getResultSetColumns(), getLogger(), getWarningListener());
    }

    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        LogUtilities.logFunctionEntranceOneLongOneObj(m_logger, columnIndex, type);

        return S41ForwardResultSet.getObject(this, columnIndex, type);
    }

    @Override
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        LogUtilities.logFunctionEntranceTwoObj(m_logger, columnLabel, type);

        return S41ForwardResultSet.getObject(this, columnLabel, type);
    }
}
