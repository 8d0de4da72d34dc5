/*
 * Only forwards the wrapped SConnection to SPooledConnection, adding no state or behaviour.
 */
package com.amazon.impala.jdbc.jdbc41;

import com.amazon.impala.jdbc.common.SConnection;
import com.amazon.impala.jdbc.common.SPooledConnection;

import java.sql.SQLException;

public class S41PooledConnection extends SPooledConnection{

    public S41PooledConnection(SConnection connection)
            throws SQLException {
        super(connection);
    }
}
