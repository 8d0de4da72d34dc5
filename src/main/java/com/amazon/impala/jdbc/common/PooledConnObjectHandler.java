package com.amazon.impala.jdbc.common;

import com.amazon.impala.jdbc.interfaces.IPooledConnection;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Runs the calls of the objects that a pooled connection hands out (connection and statement
 * handles) and reports their errors to the pooled connection's listeners.
 */
public final class PooledConnObjectHandler
{
    /**
     * A call on the physical connection or one of its statements.
     *
     * @param <T> The result of the call.
     */
    public interface Call<T>
    {
        /**
         * @return the result of the call.
         *
         * @throws SQLException if the call fails.
         */
        T call() throws SQLException;
    }

    private PooledConnObjectHandler()
    {
    }

    /**
     * Runs a call. When it fails, a statement error is reported for the statement, if any, and a
     * connection error when the physical connection is no longer alive.
     *
     * @param connection        The physical connection.
     * @param pooledConnection  The pooled connection.
     * @param statement         The statement handle the call is made on, or null.
     * @param call              The call.
     *
     * @return the result of the call.
     *
     * @throws SQLException the error of the call.
     */
    public static <T> T invoke(
        SConnection connection,
        IPooledConnection pooledConnection,
        PreparedStatement statement,
        Call<T> call) throws SQLException
    {
        try
        {
            return call.call();
        }
        catch (SQLException e)
        {
            if (null != statement)
            {
                pooledConnection.onHandleStatementError(statement, e);
            }
            if (!connection.getDSIConnection().isAlive())
            {
                pooledConnection.onHandleError(e);
            }
            throw e;
        }
    }
}
