/*
 * Presents a metadata result set from the data engine as a JDBC 4.2 ResultSet, passing
 * JDBCVersion.JDBC42 to the shared base class. Column metadata is built on the first getMetaData
 * call and then cached. The typed getObject calls check that the result set is open, then hand the
 * conversion to ResultSetUtilities.
 */
package com.amazon.impala.jdbc.jdbc42;

import com.amazon.impala.dsi.dataengine.interfaces.IResultSet;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceID;
import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.jdbc.common.SMetaDataProxy;
import com.amazon.impala.jdbc.jdbc41.utilities.ResultSetUtilities;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.utilities.JDBCVersion;

import java.sql.DatabaseMetaData;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * JDBC 4.2 Proxy class for the java.sql.ResultSet interface returned by the Impala DatabaseMetaData implementation.
 */
public class S42MetaDataProxy extends SMetaDataProxy {
    public S42MetaDataProxy(DatabaseMetaData parentStatement, IResultSet internalResultSet, 
                            MetadataSourceID sourceId, ILogger logger) throws SQLException {
        super(parentStatement, internalResultSet, sourceId, logger, JDBCVersion.JDBC42);
    }

    /**
     * @inheritDoc
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        // Builds the metadata only once, so later calls return the same object;
        // generateMetadataList runs first so that m_resultSetColumns is ready when it is passed
        // on.
        if (null == m_resultMetaData) {
            generateMetadataList();
            m_resultMetaData = new S42ResultSetMetaData(m_resultSetColumns, m_logger, m_warningListener);
        }

        return m_resultMetaData;
    }

    /**
     * @inheritDoc
     */
    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        try {
            LogUtilities.logFunctionEntrance(m_logger, columnIndex, type);
            checkIfOpen();

            return ResultSetUtilities.getObjectByType(this, columnIndex, type);
        } catch (Exception e) {
            // Any failure, including a failed type conversion, is rethrown as a SQLException.
            throw ExceptionConverter.getInstance().toSQLException(e, getWarningListener(), getLogger());
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger, columnLabel, type);
        // Resolves the label to an index and reuses the index overload for its open check and
        // conversion, so the entrance is logged twice.
        return getObject(findColumn(columnLabel), type);
    }
}
