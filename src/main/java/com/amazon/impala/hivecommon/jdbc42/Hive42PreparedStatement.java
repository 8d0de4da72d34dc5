package com.amazon.impala.hivecommon.jdbc42;

import com.amazon.impala.dsi.dataengine.utilities.ExecutionResult;
import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.core.CoreUtils;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonConnection;
import com.amazon.impala.hivecommon.core.HiveJDBCStatement;
import com.amazon.impala.hivecommon.dataengine.HiveJDBCResultSet;
import com.amazon.impala.jdbc.common.SConnection;
import com.amazon.impala.jdbc.jdbc42.S42PreparedStatement;
import com.amazon.impala.support.LogUtilities;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Hive42PreparedStatement extends S42PreparedStatement {

    private HiveJDBCSettings m_settings;

    public Hive42PreparedStatement(final String statement,
                                  HiveJDBCStatement parentStatement,
                                  SConnection parentConnection,
                                  final int resultSetType) throws SQLException
    {
        super(statement, parentStatement, parentConnection, resultSetType);
        m_settings = parentStatement.getSettings();
    }

    /**
     * <p>
     * Cancels execution.
     * </p>
     * 
     * @throws SQLException
     */
    @Override
    public void cancel() throws SQLException {
        // Cancel any generic parent statement operations and the current operation.
        super.cancel();

        synchronized (m_cancelLock) {
            // Cancel any in-progress HiveJDBCStatement operations.
            if ((m_statement instanceof HiveJDBCStatement) && m_isInCancelableFunction) {
                ((HiveJDBCStatement) m_statement).cancel();
            }
        }
    }

    public boolean getAsyncExecution() {
        return ((HiveJDBCStatement) m_statement).getAsyncExecution();
    }

    /**
     * <p>
     * Returns the settings of the parent connection.
     * </p>
     * 
     * @return HiveJDBCSettings object, or null if the connection is not a HiveJDBCCommonConnection
     */
    public HiveJDBCSettings getSettings() throws SQLException {
        Connection connection = getConnection();
        if (connection instanceof HiveJDBCCommonConnection) {
            return ((HiveJDBCCommonConnection) connection).getSettings();
        }
        return null;
    }

    /**
     * <p>
     * Adds the given value to the command string being sent to the data
     * source.
     * </p>
     *
     * @param columnNumber
     * @param x
     * @throws SQLException
     */
    @Override
    public synchronized void setBigDecimal(int columnNumber, BigDecimal x)
            throws SQLException {
        // Set the conversion flag here to convert input to correct string.
        m_parameterMetadata.get(columnNumber - 1).setConvertInputToString(true);

        super.setBigDecimal(columnNumber, x);
    }

    /**
     * <p>
     * Sets the value of the designated parameter using the given object.
     * </p>
     *
     * @param index
     *            literal specifying the index of the parameter to be set for
     *            prepared statement
     * @param o
     *            the object containing the input parameter value
     */
    @Override
    public synchronized void setObject(int index, Object o)
            throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger,
                index, o);
        // Try to set a big decimal or object.  If unsuccessful do the default set operation.
        if (!CoreUtils.setBigDecimalObject(this, index, o, getSettings())) {
            super.setObject(index, o);
        }
    }

    /**
     * <p>
     * Sets the value of the designated parameter with the given object. The
     * given Java object will be converted to the given target type before
     * sending to the database.
     * </p>
     *
     * @param index
     *            literal specifying the index of the parameter to be set for
     *            prepared statement
     * @param o
     *            the object containing the input parameter value
     * @param targetSqlType
     *            the type (as defined in java.sql.Types) to be sent to the
     *            database.
     */
    @Override
    public synchronized void setObject(int index, Object o,
            int targetSqlType) throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger,
                index, o, targetSqlType);
        // Try to set a big decimal or object.  If unsuccessful do the default set operation.
        if (!CoreUtils.setBigDecimalObject(this, index, o, getSettings())) {
            super.setObject(index, o, targetSqlType);
        }
    }

    /**
     * <p>
     * Create either a forward-only or non-forward-only result set based on
     * parent connection settings.
     * </p>
     *
     * @param executionResult
     *            the execution result to create a result set from.
     *
     * @return ResultSet
     * @throws SQLException
     *             Thrown if a database access error occurs
     */
    @Override
    protected ResultSet createResultSet(ExecutionResult executionResult) throws SQLException {
        ResultSet resultSet = null;
        if (m_settings.m_isEnableDataWrapperMaterialization && executionResult.getResult() instanceof HiveJDBCResultSet) {
            resultSet = new Hive42ForwardMaterializedResultSet(this, (HiveJDBCResultSet)executionResult.getResult(),
                    m_logger, m_settings);
        } else if (getAsyncExecution() && executionResult.getResult() instanceof HiveJDBCResultSet) {
            resultSet = new Hive42ForwardResultSet(this, (HiveJDBCResultSet)executionResult.getResult(), m_logger);
            resultSet.setFetchSize(getFetchSize());
        } else {
            resultSet = super.createResultSet(executionResult);
        }
        return resultSet;
    }
}
