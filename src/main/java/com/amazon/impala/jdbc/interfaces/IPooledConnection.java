/*
 * Adds callbacks to PooledConnection for errors and closes, reported either for the whole handle
 * or for one prepared statement.
 */
package com.amazon.impala.jdbc.interfaces;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.PooledConnection;

/**
 * Provides the interface for PooledConnection
 */
public interface IPooledConnection extends PooledConnection {

    /** error listener **/
    public void onHandleError(SQLException e);
    
    /**
     * Statement-level counterpart of onHandleError that names the prepared statement which failed.
     */
    public void onHandleStatementError(PreparedStatement preparedStatement, SQLException e);
    
    /** close listener */
    public void onHandleClose();
    
    public void onHandleStatementClose(PreparedStatement preparedStatement);
}
