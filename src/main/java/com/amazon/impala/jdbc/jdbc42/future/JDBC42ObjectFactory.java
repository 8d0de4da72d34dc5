/*
 * Builds the JDBC 4.2 variant of each driver object from the underlying DSI objects, so code
 * holding an IJDBCObjectFactory gets S42 statements, connections, metadata and result sets without
 * naming those classes. Each method simply constructs and returns one object. The S42Connection
 * receives this factory as an argument alongside the DSI connection. Connection handles, pooled
 * connections and arrays come from shared common classes rather than JDBC 4.2 subclasses.
 */
package com.amazon.impala.jdbc.jdbc42.future;

import com.amazon.impala.dsi.core.interfaces.IConnection;
import com.amazon.impala.dsi.core.interfaces.IStatement;
import com.amazon.impala.dsi.dataengine.interfaces.IArray;
import com.amazon.impala.dsi.dataengine.interfaces.future.IJDBCArray;
import com.amazon.impala.dsi.dataengine.interfaces.future.IResultSet;
import com.amazon.impala.jdbc.common.PooledConnObjectHandler;
import com.amazon.impala.jdbc.common.SConnection;
import com.amazon.impala.jdbc.common.SPooledConnection;
import com.amazon.impala.jdbc.common.future.SArray;
import com.amazon.impala.jdbc.interfaces.IConnectionHandle;
import com.amazon.impala.jdbc.interfaces.IDatabaseMetaData;
import com.amazon.impala.jdbc.interfaces.IJDBCCallableStatement;
import com.amazon.impala.jdbc.interfaces.IJDBCObjectFactory;
import com.amazon.impala.jdbc.interfaces.IJDBCPreparedStatement;
import com.amazon.impala.jdbc.interfaces.IJDBCStatement;
import com.amazon.impala.jdbc.interfaces.IPooledConnection;
import com.amazon.impala.jdbc.interfaces.IResultSetParent;
import com.amazon.impala.jdbc.jdbc42.S42Connection;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.IWarningListener;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Factory for creating JDBC4.2 related JDBC objects.
 */
public class JDBC42ObjectFactory implements IJDBCObjectFactory {

    /**
     * {@inheritDoc}
     */
    public IJDBCCallableStatement newCallableStatement(String sql,
                                                       IStatement s,
                                                       SConnection conn,
                                                       int rst) throws SQLException {
        // The SQL text, DSI statement, owning connection and rst value are all passed through
        // unchanged; this factory adds no checks of its own.
        return new S42CallableStatement(sql, s, conn, rst);
    }

    /**
     * {@inheritDoc}
     */
    public SConnection newConnection(IConnection dsiConnection,
                                     String driverPackage) throws SQLException {
        // The factory passes itself to the connection, so the connection is tied to this JDBC 4.2
        // factory instance.
        return new S42Connection(dsiConnection, driverPackage, this);
    }

    /**
     * {@inheritDoc}
     */
    public IConnectionHandle newConnectionHandle(SConnection conn,
                                                 IPooledConnection pooledParent) throws SQLException {
        // Wrapping is left entirely to PooledConnObjectHandler, which links the handle to its
        // pooled parent; nothing here depends on JDBC 4.2.
        return PooledConnObjectHandler.wrapConnection(conn, pooledParent);
    }

    /**
     * {@inheritDoc}
     */
    public IDatabaseMetaData newDatabaseMetaData(SConnection connection, ILogger logger) throws SQLException {
        return new S42DatabaseMetaData(connection, logger);
    }

    /**
     * {@inheritDoc}
     */
    public IJDBCPreparedStatement newPreparedStatement(String sql,
                                                       IStatement s,
                                                       SConnection conn,
                                                       int rst) throws SQLException {
        return new S42PreparedStatement(sql, s, conn, rst);
    }

    /**
     * {@inheritDoc}
     */
    public IPooledConnection newPooledConnection(SConnection connection) throws SQLException {
        // Uses the common SPooledConnection class rather than a JDBC 4.2 subclass.
        return new SPooledConnection(connection);
    }

    /**
     * {@inheritDoc}
     */
    public IJDBCStatement newStatement(IStatement s,
                                       SConnection conn,
                                       int rst) throws SQLException {
        return new S42Statement(s, conn, rst);
    }

    /**
     * {@inheritDoc}
     */
    public ResultSet newResultSet(IResultSetParent parent, IResultSet dsiRs, boolean updatable, ILogger logger)
            throws SQLException {
        // The updatable flag alone decides the class: true gives S42UpdatableForwardResultSet,
        // while false gives S42ForwardResultSet, whose SQLType-taking updateObject overloads throw
        // a read-only error.
        if (updatable) {
            return new S42UpdatableForwardResultSet(parent, dsiRs, logger);
        } else {
            return new S42ForwardResultSet(parent, dsiRs, logger);
        }
    }

    /**
     * {@inheritDoc}
     */
    public IJDBCArray newArray(IArray array, SConnection connection,
                               IWarningListener listener, ILogger logger) throws SQLException {
        // The SArray constructor takes the logger before the listener, the reverse of this
        // method's parameter order.
        return new SArray(array, connection, logger, listener);
    }
}
