/*
 * Implements the JDBC 4.2 prepared statement layer on top of the JDBC 4.1 one. It builds
 * forward-only result sets, either updatable or read-only, with the requested fetch size. It
 * lazily builds and caches result set metadata from the first execution result, and parameter
 * metadata from the parameter list. SQLType-based setObject calls are limited to JDBCType or
 * CustomSqlTypes and are mapped to integer type codes for the inherited setters. The long-valued
 * batch, update-count and max-rows methods delegate to shared inherited helpers, while the execute
 * overloads that take SQL text always fail with an invalid-statement-action error.
 */
package com.amazon.impala.jdbc.jdbc42;

import com.amazon.impala.dsi.core.interfaces.IStatement;
import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.dataengine.interfaces.IResultSet;
import com.amazon.impala.dsi.dataengine.utilities.ExecutionResult;
import com.amazon.impala.dsi.dataengine.utilities.ExecutionResultType;
import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.exceptions.JDBCMessageKey;
import com.amazon.impala.jdbc.common.SConnection;
import com.amazon.impala.jdbc.common.SPreparedStatement;
import com.amazon.impala.jdbc.common.SResultSetMetaData;
import com.amazon.impala.jdbc.common.SStatement;
import com.amazon.impala.jdbc.jdbc41.S41PreparedStatement;
import com.amazon.impala.jdbc.jdbc42.utilities.CustomSqlTypes;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ExceptionType;
import com.amazon.impala.utilities.JDBCVersion;

import java.sql.BatchUpdateException;
import java.sql.JDBCType;
import java.sql.ParameterMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLType;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * SQLEngine implementation of JDBC42 PreparedStatement.
 */
public class S42PreparedStatement extends S41PreparedStatement {
    private long m_longTotal = Long.MAX_VALUE;

    /**
     * Constructor for S42PreparedStatement. Save the SQL, pass parameters to
     * data engine and return the new S42PreparedStatement.
     * 
     * @param sql
     *            specify the sql statement.
     * @param statement
     *            specify the JDBC statement.
     * @param connection
     *            the connection to show statement belongs to.
     * @param resultSetConcurrency
     *            specifies the result set concurrency type.
     * @throws SQLException
     *             can be RuntimeException or SQLException.
     */
    public S42PreparedStatement(final String sql,
                                final IStatement statement,
                                final SConnection connection,
                                final int resultSetConcurrency)
                                                               throws SQLException {
        super(sql, statement, connection, resultSetConcurrency);

        // Assigned after super returns, so it replaces any value the parent constructor stored and
        // marks objects created later by this statement as JDBC 4.2.
        m_jdbcVersion = JDBCVersion.JDBC42;
    }

    /*
     * This method creates a forward only result set that can be updatable or
     * read only, based on the given input.
     * 
     * @param resultSet The backing result set.
     * 
     * @param isUpdatable A flag that determines if the result set will be
     * updatable.
     * 
     * @param fetchSize Specifies the max number of rows per fetch.
     *  
     * @throws SQLException If a database access error occurs.
     * 
     * @see
     * com.amazon.impala.jdbc.common#createResultSet(com.amazon.impala.dsi.data
     * engine.interfaces.IResultSet, boolean, int).
     */
    @Override
    protected ResultSet createResultSet(final IResultSet resultSet,
                                        final boolean isUpdatable,
                                        final int fetchSize)
                                                throws SQLException {
        // The flag only picks the class: both branches wrap the same backing result set with this
        // statement and its logger as the owner.
        ResultSet result = null;

        if (isUpdatable) {
            result = new S42UpdatableForwardResultSet(this, resultSet, getLogger());
        } else {
            result = new S42ForwardResultSet(this, resultSet, getLogger());
        }

        // Applied after either branch, so updatable and read-only result sets both start with the
        // caller's fetch size, e.g. 500 rows per fetch.
        result.setFetchSize(fetchSize);
        return result;
    }

    @Override
    public synchronized ResultSetMetaData getMetaData() throws SQLException {
        try {
            LogUtilities.logFunctionEntrance(getLogger());

            checkIfOpen();

            // Metadata is cached on the statement, so the execution results are read only until a
            // non-null metadata object has been stored.
            if (null == getResultSetMetaData()) {
                // NOTE:  do not initialize the columns here, need to create new columns.

                Iterator<ExecutionResult> results = getQueryExecutor().getResults().getResultItr();
                // With no execution results yet, null is returned and nothing is cached, so a
                // later call after execution tries again.
                if (!results.hasNext()) {
                    return null;
                }
                ExecutionResult executionResult = results.next();
                // Only a first result of type RESULT_SET yields metadata; an update-count result
                // leaves the cache empty and the method returns null.
                if (ExecutionResultType.RESULT_SET == executionResult.getType()) {
                    IResultSet result = (IResultSet) executionResult.getResult();
                    // createResultSetMetaData returns null when the result has no select columns,
                    // in which case the cache stays null.
                    setResultSetMetadata(createResultSetMetaData(result));
                }
            }

            return getResultSetMetaData();
        } catch (Exception e) {
            // Every exception, checked or runtime, leaves as a SQLException reported through the
            // warning listener and logger.
            throw ExceptionConverter.getInstance().toSQLException(e, getWarningListener(), getLogger());
        }
    }

    /*
     * Returns a result set metadata, use this method for JDBC42.
     */
    @Override
    protected SResultSetMetaData createResultSetMetaData(
            final IResultSet results) throws SQLException {

        try {
            // These columns feed S42ResultSetMetaData directly, so the metadata shows the columns
            // exactly as the data engine reports them.
            ArrayList<? extends IColumn> columns = results.getSelectColumns();

            // A null column list means there is nothing to describe, and getMetaData passes this
            // null back to its caller.
            if (null == columns) {
                return null;
            }

            return new S42ResultSetMetaData(columns, getLogger(), getWarningListener());
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, getWarningListener(), getLogger());
        }
    }

    @Override
    public synchronized ParameterMetaData getParameterMetaData()
                                                                throws SQLException {
        try {
            LogUtilities.logFunctionEntrance(getLogger());

            checkIfOpen();

            // Built once from the parameter metadata list and then reused, so later calls return
            // the same object until the inherited state is cleared.
            if (null == getOpenParamMetaData()) {
                S42ParameterMetaData paramMetaData = null;
                setOpenParamMetaData(new S42ParameterMetaData(
                        getParameterMetadataList(),
                        getLogger(), getWarningListener()));
            }

            return getOpenParamMetaData();
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, getWarningListener(), getLogger());
        }
    }

    @Override
    public synchronized void setObject(final int parameterIndex,
                                       final Object x,
                                       final SQLType targetSqlType)
                                                                   throws SQLException {
        // 'targetSqlType' is restricted to either java.sql.JDBCType or com.amazon.impala.jdbc.jdbc42.utilities.CustomSqlTypes.
        if (!((targetSqlType instanceof JDBCType) || (targetSqlType instanceof CustomSqlTypes))) {
            // Target type is not one of JDBCTypes currently supported.
            throw ExceptionConverter.getInstance().toSQLException(
                    JDBCMessageKey.DRIVER_NOT_CAPABLE, m_warningListener, ExceptionType.FEATURE_NOT_IMPLEMENTED);
        }

        // The vendor type number of a JDBCType is its java.sql.Types code, e.g. JDBCType.INTEGER
        // gives 4, so this becomes setObject(parameterIndex, x, 4).
        setObject(parameterIndex, x, targetSqlType.getVendorTypeNumber().intValue());
    }

    @Override
    public synchronized void setObject(final int parameterIndex,
                                       final Object x,
                                       final SQLType targetSqlType,
                                       final int scaleOrLength)
                                                               throws SQLException {
        // The call is logged before the type check, so rejected SQLType values still appear in the
        // log.
        LogUtilities.logFunctionEntrance(getLogger(), parameterIndex, x,
                targetSqlType, scaleOrLength);

        // 'targetSqlType' is restricted to either java.sql.JDBCType or com.amazon.impala.jdbc.jdbc42.utilities.CustomSqlTypes.
        if (!((targetSqlType instanceof JDBCType) || (targetSqlType instanceof CustomSqlTypes))) {
            // Target type is not one of JDBCTypes currently supported.
            throw ExceptionConverter.getInstance().toSQLException(
                    JDBCMessageKey.DRIVER_NOT_CAPABLE, m_warningListener, ExceptionType.FEATURE_NOT_IMPLEMENTED);
        }

        // Same mapping as the three-argument form, with scaleOrLength passed through unchanged,
        // e.g. JDBCType.DECIMAL with scale 2 becomes setObject(i, x, 3, 2).
        setObject(parameterIndex, x, targetSqlType.getVendorTypeNumber().intValue(), scaleOrLength);
    }

    @Override
    public synchronized long[] executeLargeBatch() throws SQLException, BatchUpdateException {
        try {
            // Runs every added parameter set and reports an outcome that decides how per-row
            // counts are built below.
            SPreparedStatement.BatchExecResult result = executePreparedAnyBatch();

            switch (result) {
                case BATCH_EXEC_NO_BATCHES:
                    // With no batches added, the caller gets an empty count array instead of an
                    // error.
                    return new long[0];

                case BATCH_EXEC_SUCCEEDED:
                    // Executor results are merged with the parameter sets that failed input
                    // conversion, so each batch row gets a count or a failure entry.
                    return processLargeBatchResults(m_queryExecutor.getResults(),
                        getBatchParamConversionErrors(),
                        SStatement.BatchType.MULTI_PARAM_SET);

                case BATCH_EXEC_ALL_FAILED_INPUT_CONVERSION:
                    // Every parameter set failed conversion, so nothing ran and no executor
                    // results exist; the counts come only from the conversion errors.
                    return processLargeBatchResults(null, getBatchParamConversionErrors(),
                            SStatement.BatchType.MULTI_PARAM_SET);

                default:
                    // An unknown outcome throws here, and the catch below turns it into a
                    // SQLException.
                    throw new RuntimeException("Invalid enum value: " + result.name());
            }
        } catch (Exception e) {
            // Exceptions raised while processing batch results also pass through this converter
            // before reaching the caller.
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    @Override
    public synchronized long executeLargeUpdate() throws SQLException {
        // Returns the shared update logic's count as a long, so counts above Integer.MAX_VALUE are
        // not narrowed in this method.
        return executeAnyUpdate();
    }

    @Override
    public synchronized long executeLargeUpdate(final String sql) throws SQLException {
        try {
            LogUtilities.logFunctionEntrance(m_logger, sql);

            // The open check comes first, so a closed statement reports that condition instead of
            // the invalid-action error.
            checkIfOpen();

            // A PreparedStatement does not accept SQL text here.
            throw ExceptionConverter.getInstance().toSQLException(
                    JDBCMessageKey.INVALID_STMT_ACTION, m_warningListener, ExceptionType.NON_TRANSIENT);
        } catch (Exception e) {
            // The INVALID_STMT_ACTION exception thrown inside the try is caught here as well and
            // goes through the converter before it leaves.
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    @Override
    public synchronized long executeLargeUpdate(final String sql, final int autoGeneratedKeys)
                                                                            throws SQLException {
        try {
            LogUtilities.logFunctionEntrance(m_logger, sql, autoGeneratedKeys);

            // As in the single-argument form, a closed statement is reported before the SQL text
            // is refused.
            checkIfOpen();

            // A PreparedStatement does not accept SQL text here.
            throw ExceptionConverter.getInstance().toSQLException(
                    JDBCMessageKey.INVALID_STMT_ACTION, m_warningListener, ExceptionType.NON_TRANSIENT);
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    @Override
    public synchronized long executeLargeUpdate(final String sql, final int[] columnIndexes)
                                                                            throws SQLException {
        try {
            LogUtilities.logFunctionEntrance(m_logger, sql, columnIndexes);

            // The column indexes are only logged; the open check and the refusal come next
            // whatever array is given.
            checkIfOpen();

            // A PreparedStatement does not accept SQL text here.
            throw ExceptionConverter.getInstance().toSQLException(
                    JDBCMessageKey.INVALID_STMT_ACTION, m_warningListener, ExceptionType.NON_TRANSIENT);
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    @Override
    public synchronized long executeLargeUpdate(final String sql, final String[] columnNames)
                                                                            throws SQLException {
        try {
            LogUtilities.logFunctionEntrance(m_logger, sql, columnNames);

            // The column names are only logged; this overload fails the same way as the other
            // SQL-text forms.
            checkIfOpen();

            // A PreparedStatement does not accept SQL text here.
            throw ExceptionConverter.getInstance().toSQLException(
                    JDBCMessageKey.INVALID_STMT_ACTION, m_warningListener, ExceptionType.NON_TRANSIENT);
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    @Override
    public synchronized long getLargeUpdateCount() throws SQLException {
        // Returns the current update count as a long through the shared helper used for update
        // counts.
        return getAnyUpdateCount();
    }

    @Override
    public synchronized long getLargeMaxRows() throws SQLException {
        try {
            LogUtilities.logFunctionEntrance(m_logger);

            // Reading max rows from a closed statement fails here, before the statement property
            // is read.
            checkIfOpen();

            // Property 2 holds the statement's max rows.
            return m_statement.getProperty(2).getLong();
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    @Override
    public synchronized void setLargeMaxRows(final long max) throws SQLException {
        // Takes a long so that limits above Integer.MAX_VALUE reach the shared setter without
        // being narrowed in this method.
        setAnyMaxRows(max);
    }
}
