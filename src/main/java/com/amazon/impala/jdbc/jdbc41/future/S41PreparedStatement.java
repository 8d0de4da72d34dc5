package com.amazon.impala.jdbc.jdbc41.future;

import com.amazon.impala.dsi.core.interfaces.IStatement;
import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.jdbc.common.SConnection;
import com.amazon.impala.jdbc.common.future.SPreparedStatement;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.utilities.JDBCVersion;

import java.sql.SQLException;

/**
 * JDBC 4.1 specific implementation of PreparedStatement.
 */
@SuppressWarnings("unused")
public class S41PreparedStatement extends SPreparedStatement {
    /**
     * Constructs an S41PreparedStatement.
     *
     * @param prepareStmtSQL
     *        the statement to be sent to the server for preparing.
     * @param statement
     *        the underlying DSI statement.
     * @param connection
     *        the connection from which the result set originates.
     * @param fetchSize
     *        default result set fetch size.
     * @throws SQLException
     *         if an error occurs in the constructor of base class.
     */
    public S41PreparedStatement(
        final String prepareStmtSQL,
        final IStatement statement,
        final SConnection connection,
        final int fetchSize) throws SQLException {
        this(prepareStmtSQL, statement, connection, fetchSize, JDBCVersion.JDBC41);
    }

    /**
     * Constructs an S41PreparedStatement.
     *
     * @param prepareStmtSQL
     *        the statement to be sent to the server for preparing.
     * @param statement
     *        the underlying DSI statement.
     * @param connection
     *        the connection from which the result set originates.
     * @param fetchSize
     *        default result set fetch size.
     * @param jdbcVersion
     *        JDBC version.
     * @throws SQLException
     *         if an error occurs in the constructor of base class.
     */
    protected S41PreparedStatement(
        final String prepareStmtSQL,
        final IStatement statement,
        final SConnection connection,
        final int fetchSize,
        final JDBCVersion jdbcVersion) throws SQLException {
        super(prepareStmtSQL, statement, connection, fetchSize);
        m_jdbcVersion = jdbcVersion;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Overriding public methods.
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public synchronized void closeOnCompletion() throws SQLException {
        try {
            LogUtilities.logFunctionEntrance(getLogger());

            // Checks if this PreparedStatement is open.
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

            // Checks if this PreparedStatement is open.
            checkIfOpen();

            return m_closeOnCompletion;
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, getWarningListener(), getLogger());
        }
    }
}
