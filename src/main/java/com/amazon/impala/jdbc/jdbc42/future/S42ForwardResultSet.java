/*
 * Read-only result set that presents a DSI result set through the JDBC 4.2 API. It reports column
 * metadata through S42ResultSetMetaData and rejects all four SQLType-taking updateObject
 * overloads. The label-based overloads resolve the label to an index and delegate to the
 * index-based ones, so validation and the read-only error come from one place. The three-argument
 * constructor fixes the version at JDBC42, while the four-argument one accepts any JDBCVersion.
 */
package com.amazon.impala.jdbc.jdbc42.future;

import com.amazon.impala.dsi.dataengine.interfaces.future.IResultSet;
import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.exceptions.JDBCMessageKey;
import com.amazon.impala.jdbc.common.SResultSetMetaData;
import com.amazon.impala.jdbc.interfaces.IResultSetParent;
import com.amazon.impala.jdbc.jdbc41.future.S41ForwardResultSet;
import com.amazon.impala.jdbc.jdbc42.S42ResultSetMetaData;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ExceptionType;
import com.amazon.impala.utilities.JDBCVersion;

import java.sql.SQLException;
import java.sql.SQLType;

public class S42ForwardResultSet extends S41ForwardResultSet {

    /**
     * Constructor for a JDBC4.2-based S42ForwardResultSet object
     */
    public S42ForwardResultSet(
            IResultSetParent resultSetParent,
            IResultSet dsiResultSet,
            ILogger logger) throws SQLException {
        this(resultSetParent, dsiResultSet, logger, JDBCVersion.JDBC42);
    }

    /**
     * Constructor for a JDBC4.2-based S42ForwardResultSet object
     */
    public S42ForwardResultSet(
            IResultSetParent resultSetParent,
            IResultSet dsiResultSet,
            ILogger logger,
            JDBCVersion jdbcVersion) throws SQLException {
        super(resultSetParent, dsiResultSet, logger, jdbcVersion);
    }

    @Override
    protected SResultSetMetaData createResultSetMetadata() {
        // Built from the columns, logger and warning listener held in superclass state.
        return new S42ResultSetMetaData(getResultSetColumns(), getLogger(), getWarningListener());
    }

    /*
     * (non-Javadoc)
     *
     * This is an unsupported method (Non-Updatable ResultSet)
     *
     * @see com.amazon.impala.jdbc.jdbc41.future.S41ForwardResultSet#updateObject(int,
     * java.lang.Object, java.sql.SQLType)
     */
    @Override
    public synchronized void updateObject(final int columnIndex, final Object x, final SQLType targetSqlType)
            throws SQLException {
        try {
            LogUtilities.logFunctionEntrance(m_logger, columnIndex, x, targetSqlType);
            // The open and column checks come before the read-only error, so a closed result set
            // or a bad index is reported instead of the generic read-only message.
            checkIfOpen();
            checkIfValidColumnNumber(columnIndex);

            // We're using a forward-only ResultSet, which does not support updating.
            throw ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.INVALID_READONLY_ACTION,
                    m_warningListener, ExceptionType.DEFAULT);
        } catch (Exception ex) {
            // The read-only SQLException thrown in the try is caught here too and passed through
            // toSQLException again, along with any failure from the checks.
            throw ExceptionConverter.getInstance().toSQLException(ex, m_warningListener, m_logger);
        }
    }

    /*
     * (non-Javadoc)
     *
     * This is an unsupported method (Non-Updatable ResultSet)
     *
     * @see com.amazon.impala.jdbc.jdbc41.future.S41ForwardResultSet#updateObject(int,
     * java.lang.Object, java.sql.SQLType, int)
     */
    @Override
    public synchronized void updateObject(final int columnIndex, final Object x, final SQLType targetSqlType,
            final int scaleOrLength) throws SQLException {
        try {
            LogUtilities.logFunctionEntrance(m_logger, columnIndex, x, targetSqlType, scaleOrLength);
            checkIfOpen();
            // Same check order as the three-argument overload; scaleOrLength is only logged and
            // has no effect on the outcome.
            checkIfValidColumnNumber(columnIndex);

            // We're using a forward-only ResultSet, which does not support updating.
            throw ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.INVALID_READONLY_ACTION,
                    m_warningListener, ExceptionType.DEFAULT);
        } catch (Exception ex) {
            throw ExceptionConverter.getInstance().toSQLException(ex, m_warningListener, m_logger);
        }
    }

    /*
     * (non-Javadoc)
     *
     * This is an unsupported method (Non-Updatable ResultSet)
     *
     * @see com.amazon.impala.jdbc.jdbc41.future.S41ForwardResultSet#updateObject(java.lang.String, java.lang.Object, java.sql.SQLType)
     */
    @Override
    public synchronized void updateObject(final String columnLabel, final Object x, final SQLType targetSqlType) throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger, columnLabel, x, targetSqlType);
        // There is no try here, so an exception from findColumn escapes without this method's
        // conversion. Entrance is logged here and again in the index overload, so one call
        // produces two log entries.
        updateObject(findColumn(columnLabel), x, targetSqlType);
    }

    /*
     * (non-Javadoc)
     *
     * This is an unsupported method (Non-Updatable ResultSet)
     *
     * @see com.amazon.impala.jdbc.jdbc41.future.S41ForwardResultSet#updateObject(java.lang.String, java.lang.Object, java.sql.SQLType, int)
     */
    @Override
    public synchronized void updateObject(final String columnLabel, final Object x, final SQLType targetSqlType, final int scaleOrLength)
            throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger, columnLabel, x, targetSqlType, scaleOrLength);
        // Delegates the same way as the three-argument label overload, carrying scaleOrLength
        // through to the index version.
        updateObject(findColumn(columnLabel), x, targetSqlType, scaleOrLength);
    }
}
