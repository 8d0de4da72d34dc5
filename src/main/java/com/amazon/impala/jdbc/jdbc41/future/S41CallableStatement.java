package com.amazon.impala.jdbc.jdbc41.future;

import com.amazon.impala.dsi.core.interfaces.IStatement;
import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.jdbc.common.SConnection;
import com.amazon.impala.jdbc.common.future.SCallableStatement;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.utilities.JDBCVersion;

import java.sql.SQLException;

/**
 * JDBC 4.1 specific implementation of CallableStatement.
 */
@SuppressWarnings("unused")
public class S41CallableStatement extends SCallableStatement {
    /**
     * Constructs an S41CallableStatement.
     *
     * @param procString
     *        String representation for the stored procedure
     * @param statement
     *        the underlying DSI statement.
     * @param connection
     *        the connection from which this statement originates.
     * @param fetchSize
     *        default result set fetch size.
     * @throws SQLException
     *         if an error occurs in the constructor of base class.
     */
    public S41CallableStatement(
        final String procString,
        IStatement statement,
        final SConnection connection,
        final int fetchSize) throws SQLException {
        this(procString, statement, connection, fetchSize, JDBCVersion.JDBC41);
    }

    /**
     * Constructs an S41CallableStatement.
     *
     * @param procString
     *        String representation for the stored procedure
     * @param statement
     *        the underlying DSI statement.
     * @param connection
     *        the connection from which this statement originates.
     * @param fetchSize
     *        default result set fetch size.
     * @param jdbcVersion
     *        JDBC version.
     * @throws SQLException
     *         if an error occurs in the constructor of base class.
     */
    protected S41CallableStatement(
        final String procString,
        IStatement statement,
        final SConnection connection,
        final int fetchSize,
        final JDBCVersion jdbcVersion) throws SQLException {
        super(procString, statement, connection, fetchSize);
        m_jdbcVersion = jdbcVersion;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Overriding public methods.
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        LogUtilities.logFunctionEntranceOneLongOneObj(m_logger, columnIndex, type);
        // Let the ObjectGetter retrieve the object.
        T result = (T) s_objectGetterWithClass.get(this, columnIndex, type);
        assert (null == result || type.isInstance(result));

        return result;
    }

    @Override
    public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
        LogUtilities.logFunctionEntranceTwoObj(m_logger, parameterName, type);
        return getObject(getParameterIndex(parameterName), type);
    }

    @Override
    public synchronized void closeOnCompletion() throws SQLException {
        try {
            LogUtilities.logFunctionEntrance(getLogger());

            // Checks if this Statement is open.
            checkIfOpen();

            m_closeOnCompletion = true;
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, getWarningListener(), getLogger());
        }
    }

    @Override
    public synchronized boolean isCloseOnCompletion() throws SQLException {
        try {
            LogUtilities.logFunctionEntrance(getLogger());

            // Checks if this Statement is open.
            checkIfOpen();

            return m_closeOnCompletion;
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, getWarningListener(), getLogger());
        }
    }

}
