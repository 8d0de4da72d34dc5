/*
 * Result set over rows from a DSI metadata query, exposed through the JDBC 4.2 API and tagged with
 * the MetadataSourceID that produced it. It builds S42ResultSetMetaData for its columns. Each of
 * its four SQLType-taking updateObject overloads throws a read-only error after checking that the
 * result set is open and the column index is valid. The label overloads map the label through
 * findColumn and then delegate to the index overloads.
 */
package com.amazon.impala.jdbc.jdbc42.future;

import com.amazon.impala.dsi.dataengine.interfaces.future.IResultSet;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceID;
import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.exceptions.JDBCMessageKey;
import com.amazon.impala.jdbc.common.SResultSetMetaData;
import com.amazon.impala.jdbc.common.future.SDatabaseMetaData;
import com.amazon.impala.jdbc.jdbc41.future.S41MetaDataProxy;
import com.amazon.impala.jdbc.jdbc42.S42ResultSetMetaData;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ExceptionType;
import com.amazon.impala.utilities.JDBCVersion;

import java.sql.SQLException;
import java.sql.SQLType;

/**
 * JDBC MetaData ResultSet Proxy for JDBC 4.2
 */
public class S42MetaDataProxy extends S41MetaDataProxy {

    /**
     * Fixes the version at JDBC42; the five-argument constructor lets a different JDBCVersion be
     * supplied.
     */
    public S42MetaDataProxy(SDatabaseMetaData parentDatabaseMetaData,
            IResultSet fetchResultSet,
            MetadataSourceID metadataSourceID, ILogger parentLogger) throws SQLException {
        this(parentDatabaseMetaData, fetchResultSet, metadataSourceID, parentLogger, JDBCVersion.JDBC42);
    }

    public S42MetaDataProxy(SDatabaseMetaData parentDatabaseMetaData,
            IResultSet fetchResultSet,
            MetadataSourceID metadataSourceID, ILogger parentLogger,
            JDBCVersion version) throws SQLException {
        super(parentDatabaseMetaData, fetchResultSet, metadataSourceID, parentLogger, version);
    }

    @Override
    protected SResultSetMetaData createResultSetMetadata() {
        // Columns, logger and warning listener all come from the superclass's state.
        return new S42ResultSetMetaData(this.getResultSetColumns(), this.getLogger(), this.getWarningListener());
    }

    /* (non-Javadoc)
     * @see com.amazon.impala.jdbc.jdbc41.future.S41MetaDataProxy#updateObject(int, java.lang.Object, java.sql.SQLType)
     */
    @Override
    public synchronized void updateObject(final int columnIndex, final Object x, final SQLType targetSqlType)
            throws SQLException {
        try {
            // We're using a forward-only ResultSet, which does not support
            // updating.
            LogUtilities.logFunctionEntrance(m_logger, columnIndex, x, targetSqlType);
            // Checking open state and column index first means a closed proxy or out-of-range
            // column is reported instead of the read-only error.
            checkIfOpen();
            checkIfValidColumnNumber(columnIndex);
            throw ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.INVALID_READONLY_ACTION,
                    m_warningListener, ExceptionType.DEFAULT);
        } catch (Exception exception) {
            // The read-only exception thrown above is caught here as well and goes through the
            // converter a second time, like any failure from the checks.
            throw ExceptionConverter.getInstance().toSQLException(exception, m_warningListener, m_logger);
        }
    }

    /* (non-Javadoc)
     * @see com.amazon.impala.jdbc.jdbc41.future.S41MetaDataProxy#updateObject(int, java.lang.Object, java.sql.SQLType, int)
     */
    @Override
    public synchronized void updateObject(final int columnIndex, final Object x, final SQLType targetSqlType,
            final int scaleOrLength) throws SQLException {
        try {
            // We're using a forward-only ResultSet, which does not support
            // updating.
            LogUtilities.logFunctionEntrance(m_logger, columnIndex, x, targetSqlType, scaleOrLength);
            checkIfOpen();
            // scaleOrLength is logged but plays no part in which error is thrown.
            checkIfValidColumnNumber(columnIndex);
            throw ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.INVALID_READONLY_ACTION,
                    m_warningListener, ExceptionType.DEFAULT);
        } catch (Exception exception) {
            throw ExceptionConverter.getInstance().toSQLException(exception, m_warningListener, m_logger);
        }
    }

    @Override
    public synchronized void updateObject(final String columnLabel, final Object x, final SQLType targetSqlType) throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger, columnLabel, x, targetSqlType);
        // An error from findColumn escapes without conversion here. The index overload logs
        // entrance again, so one call writes two entries.
        updateObject(findColumn(columnLabel), x, targetSqlType);
    }

    @Override
    public synchronized void updateObject(final String columnLabel, final Object x, final SQLType targetSqlType, final int scaleOrLength)
            throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger, columnLabel, x, targetSqlType, scaleOrLength);
        // Mirrors the three-argument label overload, passing scaleOrLength through unchanged.
        updateObject(findColumn(columnLabel), x, targetSqlType, scaleOrLength);
    }
}
