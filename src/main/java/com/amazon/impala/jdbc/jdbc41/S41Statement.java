package com.amazon.impala.jdbc.jdbc41;

import com.amazon.impala.dsi.core.interfaces.IStatement;
import com.amazon.impala.dsi.dataengine.interfaces.IResultSet;
import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.jdbc.common.SConnection;
import com.amazon.impala.jdbc.common.SStatement;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.utilities.JDBCVersion;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * JDBC 4.1 specific implementation of Statement.
 */
@SuppressWarnings("unused")
public class S41Statement extends SStatement {
    /**
     * Constructs an S41Statement.
     *
     * @param statement
     *        the underlying DSI statement.
     * @param connection
     *        the connection from which this statement originates.
     * @param fetchSize
     *        default result set fetch size.
     * @throws SQLException
     *         if an error occurs in the constructor of base class.
     */
    public S41Statement(final IStatement statement, final SConnection connection, final int fetchSize)
        throws SQLException {
        super(statement, connection, fetchSize);
        m_jdbcVersion = JDBCVersion.JDBC41;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Overriding public methods.
    // /////////////////////////////////////////////////////////////////////////

    @Override
    protected ResultSet createResultSet(
        final IResultSet dsiResultSet,
        final boolean updatable,
        final int fetchSize) throws SQLException {
        ResultSet rs;
        if (updatable) {
            rs = new S41UpdatableForwardResultSet(this, dsiResultSet, getLogger());
        } else {
            rs = new S41ForwardResultSet(this, dsiResultSet, getLogger());
        }
        rs.setFetchSize(fetchSize);
        return rs;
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
