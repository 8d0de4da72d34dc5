package com.amazon.impala.jdbc.jdbc42;

import com.amazon.impala.dsi.dataengine.interfaces.IArray;
import com.amazon.impala.dsi.dataengine.interfaces.IResultSet;
import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.exceptions.JDBCMessageKey;
import com.amazon.impala.jdbc.common.SArray;
import com.amazon.impala.jdbc.common.SStatement;
import com.amazon.impala.jdbc.jdbc41.S41ForwardResultSet;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ExceptionType;
import com.amazon.impala.utilities.JDBCVersion;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLType;

/**
 * Forward-only implementation of java.sql.ResultSet for the Impala JDBC Driver. 
 */
public class S42ForwardResultSet extends S41ForwardResultSet {
    /**
     * Constructs an S42ForwardResultSet from the given internal result set.
     *
     * @param statement Parent JDBC internal statement for this result set.
     * @param internalResultSet Internal result set with underlying data for this ResultSet.
     * @param logger Logger for function entrances.
     * @throws SQLException
     */
    public S42ForwardResultSet(
            SStatement statement, 
            IResultSet internalResultSet, 
            ILogger logger) throws SQLException {
        super(statement, internalResultSet, logger);
        // Assigned after super() returns, so this is the version in effect once construction
        // finishes.
        m_jdbcVersion = JDBCVersion.JDBC42;
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        try {
            LogUtilities.logFunctionEntrance(getLogger());

            checkIfOpen();

            initializeColumnsIfNeeded();

            // Metadata is built on the first call and cached. Later calls return the same object.
            if (null == getResultSetMetaData()) {
                initializeResultSetColumns();
                setResultSetMetadata(
                        new S42ResultSetMetaData(
                                getResultSetColumns(),
                                getLogger(),
                                getWarningListener()));
            }

            return getResultSetMetaData();
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, getWarningListener(), getLogger());
        }
    }

    @Override
    protected SArray createArrayResult(IArray intArray)  throws SQLException {
        // Arrays read from this result set are S42Array instances bound to the parent connection.
        return new S42Array(intArray,
                            getParentConnection(),
                            getLogger(),
                            getWarningListener());
    }

   /**
    * Updating is not supported; this result set is read-only.
    *
    * @param columnIndex Index of column.
    * @param obj Object to use.
    * @param targetSqlType The SQL type to use.
    * @throws SQLException INVALID_READONLY_ACTION exception will always be thrown.
    */
    @Override
    public synchronized void updateObject(int columnIndex, Object obj, 
                                          SQLType targetSqlType) throws SQLException {
        try {
            LogUtilities.logFunctionEntrance(m_logger, columnIndex, obj, targetSqlType);
            // The open and column checks run first. A closed set or bad index reports that error
            // rather than the read-only one.
            checkIfOpen();
            checkIfValidColumnNumber(columnIndex);

            // This read-only error is caught below and passed through toSQLException again, this
            // time with the logger.
            throw ExceptionConverter.getInstance().toSQLException(
                    JDBCMessageKey.INVALID_READONLY_ACTION,
                    m_warningListener,
                    ExceptionType.DEFAULT);
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    /**
     * Updating is not supported; this result set is read-only.
     *
     * @param columnIndex Index of the column for corresponding result set.
     * @param obj The object to update column with.
     * @param targetSqlType The SQL type to use.
     * @param scaleOrLength Scale or length of the value.
     *
     * @throws SQLException INVALID_READONLY_ACTION exception will always be thrown.
     */
    @Override
    public synchronized void updateObject(int columnIndex, Object obj,
                                          SQLType targetSqlType, int scaleOrLength) throws SQLException {
        try {
            LogUtilities.logFunctionEntrance(m_logger, columnIndex, obj, targetSqlType, scaleOrLength);
            // Same ordering as the three-argument variant: closed or invalid-column errors take
            // precedence over read-only.
            checkIfOpen();
            checkIfValidColumnNumber(columnIndex);

            throw ExceptionConverter.getInstance().toSQLException(
                    JDBCMessageKey.INVALID_READONLY_ACTION,
                    m_warningListener,
                    ExceptionType.DEFAULT);
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    /**
     * Resolves the column name and delegates to the column index variant.
     *
     * @param columnName the name of the column.
     * @param obj the updated object.
     * @param targetSqlType the SQL type to use.
     *
     * @throws SQLException INVALID_READONLY_ACTION exception will always be thrown.
     */
    @Override
    public synchronized void updateObject(String columnName, Object obj, 
                                          SQLType targetSqlType) throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger, columnName, obj, targetSqlType);
        // A findColumn failure propagates before the read-only error. It is not converted here.
        this.updateObject(this.findColumn(columnName), obj, targetSqlType);
    }

    /**
     * Resolves the column name and delegates to the column index variant.
     *
     * @param columnName the name of the column.
     * @param obj the updated object.
     * @param targetSqlType the SQL type to use.
     * @param scaleOrLength Scale or length of the value.
     *
     * @throws SQLException INVALID_READONLY_ACTION exception will always be thrown.
     */
    @Override
    public synchronized void updateObject(String columnName, Object obj,
                                          SQLType targetSqlType, int scaleOrLength) throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger, columnName, obj, targetSqlType, scaleOrLength);
        this.updateObject(this.findColumn(columnName), obj, targetSqlType, scaleOrLength);
    }
}
