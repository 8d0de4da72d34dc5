/*
 * Database metadata for JDBC 4.2. It reports minor version 2 and the JDBC_42 order type to the
 * superclass, and wraps the DSI result sets it builds in JDBC 4.2 classes. Metadata results go
 * through S42MetaDataProxy, and other results go through S42ForwardResultSet, so callers get the
 * JDBC 4.2 updateObject overloads on both. The two JDBC 4.2 capability queries each run
 * checkParentConnection before answering, and any failure there becomes a SQLException.
 */
package com.amazon.impala.jdbc.jdbc42.future;

import com.amazon.impala.dsi.dataengine.interfaces.future.IResultSet;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceID;
import com.amazon.impala.dsi.dataengine.utilities.OrderType;
import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.jdbc.common.SConnection;
import com.amazon.impala.jdbc.jdbc41.future.S41DatabaseMetaData;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;

import java.sql.ResultSet;
import java.sql.SQLException;

public class S42DatabaseMetaData extends S41DatabaseMetaData {

    /**
     * Call super class constructor
     *
     * @param connection
     *            Connection
     * @param parentLogger
     *            Logger
     */
    public S42DatabaseMetaData(SConnection connection, ILogger parentLogger) throws SQLException {
        super(connection, parentLogger);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getJDBCMinorVersion() throws SQLException {
        return 2;
    }

    /**
     * {@inheritDoc}
    */
    @Override
    protected OrderType getJDBCOrderType() {
        return OrderType.JDBC_42;
    }

    /*
     * S41DatabaseMetadata methods which have been overridden to return JDBC 4.2 ResultSets
     */

    @Override
    protected ResultSet wrapDSIMetadataResultSet(IResultSet dsiMetadataResultSet,
            MetadataSourceID metadataSourceID) throws SQLException {
        // The MetadataSourceID is handed to the proxy along with the DSI rows, so the wrapped
        // result set knows which metadata source produced them.
        return new S42MetaDataProxy(this, dsiMetadataResultSet, metadataSourceID,
                m_logger);
    }

    @Override
    protected ResultSet wrapDSIResultSet(IResultSet dsiResultSet) throws SQLException {
        S42ForwardResultSet sResultSet = new S42ForwardResultSet(this, dsiResultSet, m_logger);
        // Column setup runs here, before the result set leaves this method, instead of being left
        // to the caller.
        sResultSet.initializeColumnsIfNeeded();
        return sResultSet;
    }

    //---------------------------------------------------------------------
    // New Methods added for JDBC 4.2
    //---------------------------------------------------------------------

    @Override
    public long getMaxLogicalLobSize() throws SQLException {
        try {
            // Does not currently support Lob Objects
            LogUtilities.logFunctionEntrance(m_logger);
            checkParentConnection();
            // In JDBC, zero from this method means the maximum LOB size is unlimited or unknown,
            // which fits the lack of LOB support.
            return 0;
        } catch (Exception ex) {
            // Any exception, including one from checkParentConnection, is converted to a
            // SQLException and routed through the warning listener and logger.
            throw ExceptionConverter.getInstance().toSQLException(ex, m_warningListener, m_logger);
        }
    }

    @Override
    public boolean supportsRefCursors() throws SQLException {
        try {
            LogUtilities.logFunctionEntrance(m_logger);
            checkParentConnection();
            // False tells callers that REF CURSOR results are not supported, once the parent
            // connection check has passed.
            return false;
        } catch (Exception ex) {
            throw ExceptionConverter.getInstance().toSQLException(ex, m_warningListener, m_logger);
        }
    }
}
