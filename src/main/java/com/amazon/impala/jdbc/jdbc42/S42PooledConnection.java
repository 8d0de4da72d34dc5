/*
 * JDBC 4.2 pooled connection type that inherits all of its behaviour from the JDBC 4.1 class and
 * wraps the given connection.
 */
package com.amazon.impala.jdbc.jdbc42;

import com.amazon.impala.jdbc.common.SConnection;
import com.amazon.impala.jdbc.jdbc41.S41PooledConnection;

import java.sql.SQLException;

/**
 * JDBC 4.2 PooledConnection implementation for the Impala Driver.
 */
public class S42PooledConnection extends S41PooledConnection {
    public S42PooledConnection(SConnection connection) throws SQLException {
        super(connection);
    }
}
