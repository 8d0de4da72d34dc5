package com.amazon.impala.hivecommon.jdbc42;

import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.hivecommon.api.HiveOperationContext;
import com.amazon.impala.hivecommon.dataengine.HiveJDBCResultSet;
import com.amazon.impala.jdbc.common.SStatement;
import com.amazon.impala.jdbc.jdbc42.S42ForwardResultSet;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class Hive42ForwardResultSet extends S42ForwardResultSet implements ResultSet {

    private boolean m_columnMapInitialized = false;
    private HiveOperationContext m_context = null;

    public Hive42ForwardResultSet(final SStatement parentStatement, HiveJDBCResultSet resultSetObject,
            final ILogger logger) throws SQLException {
        super(parentStatement, resultSetObject, logger);
        m_context = ((HiveJDBCResultSet) m_resultSet).getContext();
    }

    @Override
    public int findColumn(String columnLabel) throws SQLException {
        checkIfValidRowNumber();
        return super.findColumn(columnLabel);
    }

    /**
     * <p>
     * Moves the cursor to the next row.
     * </p>
     *
     * @return true if next row exists.
     * @throws SQLException
     */
    @Override
    public boolean next() throws SQLException {
        if (!m_context.m_isExecutionComplete) {
            try {
                pollAndInitializeColumns();
            } catch (ErrorException e) {
                throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener,
                        m_logger);
            }
        }

        if (!m_columnMapInitialized) {
            initializeColumnNameMap();
            m_columnMapInitialized = true;
        }
        return super.next();
    }

    /**
     * <p>
     * Returns the ResultSetMetaData object for the metadata of result rows
     * </p>
     *
     * @return the result rows metadata
     * @throws SQLException
     *             if a database access error occurs
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        if (!m_context.m_isExecutionComplete) {
            try {
                pollAndInitializeColumns();
            } catch (ErrorException e) {
                throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener,
                        m_logger);
            }
        }

        return super.getMetaData();
    }

    /**
     * <p>
     * Returns the data at the specified column in the result set.
     * </p>
     *
     * @param columnNumber
     *        the index of the column in the forward only result set result object to return, where the index
     *        starts at 1. This is the number of the column in the result set, not a column from an underlying
     *        base table in the data source.
     * @param columnType
     *        the column type.
     * @return the data at the specified column in the result set.
     * @throws SQLException
     *         if no rows exist in the result set, or the given index is out of range.
     */
    @Override
    protected DataWrapper getData(int columnNumber, long columnType) throws SQLException
    {
        checkIfValidRowNumber();
        return super.getData(columnNumber, columnType);
    }

    /**
     * <p>
     * Initialize column map if the operation has executed successfully.
     * </p>
     *
     * @throws SQLException if an error occurs.
     */
    @Override
    protected void initializeColumnNameMap() throws SQLException {
        if (m_context.m_isExecutionComplete) {
            super.initializeColumnNameMap();
        }
    }

    /**
     * <p>
     * Update HiveSelectColumns and sync the result set columns with
     * HiveSelectColumns
     * </p>
     *
     * @throws ErrorException
     * @throws SQLException
     */
    protected void pollAndInitializeColumns() throws ErrorException, SQLException {
        ((HiveJDBCResultSet) m_resultSet).updateSelectColumns();
        initializeResultSetColumns();
    }

}
