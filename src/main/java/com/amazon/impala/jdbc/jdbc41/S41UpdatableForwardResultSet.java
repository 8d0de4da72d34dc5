package com.amazon.impala.jdbc.jdbc41;

import com.amazon.impala.dsi.dataengine.interfaces.IResultSet;
import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.jdbc.common.SStatement;
import com.amazon.impala.jdbc.common.SUpdatableForwardResultSet;
import com.amazon.impala.jdbc.jdbc41.utilities.ResultSetUtilities;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.utilities.JDBCVersion;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * S41UpdatableForwardResultSet is the implementation of JDBC 4.1 ResultSet for forward-only cursors.
 * <p>
 * ResultSet is the result set of an executed query.
 * <p>
 * <ResultSet> <Statement> <Connection>
 */
@SuppressWarnings("unused")
public class S41UpdatableForwardResultSet extends SUpdatableForwardResultSet {

    /**
     * Constructs an S41UpdatableForwardResultSet.
     *
     * @param statement
     *        the statement that created this result set
     * @param dsiResultSet
     *        result set from DSI
     * @param logger
     *        logger supplied by the parent
     * @throws SQLException
     *         if an error occurs in the constructor of base class.
     */
    public S41UpdatableForwardResultSet(
        final SStatement statement,
        final IResultSet dsiResultSet,
        final ILogger logger) throws SQLException {
        super(statement, dsiResultSet, logger);
        m_jdbcVersion = JDBCVersion.JDBC41;
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        try {
            LogUtilities.logFunctionEntrance(getLogger());

            // check if the statement is open
            checkIfOpen();

            initializeColumnsIfNeeded();

            if (null == getResultSetMetaData()) {
                initializeResultSetColumns();
                setResultSetMetadata(new S41ResultSetMetaData(getResultSetColumns(), getLogger(),
                    getWarningListener()));
            }
            return getResultSetMetaData();
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, getWarningListener(), getLogger());
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see java.sql.ResultSet#getObject(int, java.lang.Class)
     */
    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        try {
            LogUtilities.logFunctionEntrance(m_logger, columnIndex, type);

            checkIfOpen();

            return ResultSetUtilities.getObjectByType(this, columnIndex, type);
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, getWarningListener(), getLogger());
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see java.sql.ResultSet#getObject(java.lang.String, java.lang.Class)
     */
    @Override
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger, columnLabel, type);

        return getObject(findColumn(columnLabel), type);
    }
}
