/*
 * Central creation point for JDBC 4.1 driver objects: each method maps a request from the common
 * driver layer to a concrete class. It returns S41 subclasses for plain, prepared and callable
 * statements, database metadata, connections and result sets. Pooled connections, connection
 * handles and arrays come from version-neutral common classes instead. The abstract driver and
 * data source each obtain an instance of it from createIJDBCObjectFactory. The factory keeps no
 * fields, so every method depends only on its arguments.
 */
package com.amazon.impala.jdbc.jdbc41.future;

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
import com.amazon.impala.jdbc.jdbc41.S41Connection;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.IWarningListener;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * JDBC 4.1 factory for creation of Impala implementation objects.
 */
@SuppressWarnings("RedundantThrows, WeakerAccess, ClassReferencesSubclass")
public class JDBC41ObjectFactory implements IJDBCObjectFactory {

    @Override
    public IJDBCCallableStatement newCallableStatement(
        String procString,
        IStatement statement,
        SConnection connection,
        int fetchSize) throws SQLException {
        // Callable statements get the S41 subclass, which sets the JDBC 4.1 version itself.
        return new S41CallableStatement(procString, statement, connection, fetchSize);
    }

    @Override
    public SConnection newConnection(final IConnection dsiConnection, final String user) throws SQLException {
        // Hands this factory to the new connection, together with the DSI connection and the user
        // name.
        return new S41Connection(dsiConnection, user, this);
    }

    @Override
    public IConnectionHandle newConnectionHandle(
        final SConnection connection,
        final IPooledConnection pooledConnection) throws SQLException {
        // Connection handles are not version-specific: the common PooledConnObjectHandler wraps
        // the connection together with its pooled connection.
        return PooledConnObjectHandler.wrapConnection(connection, pooledConnection);
    }

    @Override
    public IDatabaseMetaData newDatabaseMetaData(final SConnection connection, final ILogger logger)
        throws SQLException {
        return new S41DatabaseMetaData(connection, logger);
    }

    @Override
    public IJDBCPreparedStatement newPreparedStatement(
        final String sql,
        final IStatement statement,
        final SConnection connection,
        final int fetchSize) throws SQLException {
        // With no import for it, S41PreparedStatement resolves to the class in this same package
        // rather than the one in jdbc41.
        return new S41PreparedStatement(sql, statement, connection, fetchSize);
    }

    @Override
    public IPooledConnection newPooledConnection(final SConnection connection) throws SQLException {
        // Pooled connections use the common SPooledConnection directly.
        return new SPooledConnection(connection);
    }

    @Override
    public IJDBCStatement newStatement(
        final IStatement dsiStatement,
        final SConnection connection,
        final int fetchSize) throws SQLException {
        return new S41Statement(dsiStatement, connection, fetchSize);
    }

    @Override
    public ResultSet newResultSet(
        final IResultSetParent parent,
        final IResultSet resultSet,
        final boolean isUpdatable,
        final ILogger logger) throws SQLException {
        // The parent may be a statement or a database metadata object; isUpdatable alone chooses
        // between the updatable and plain forward result set classes.
        if (isUpdatable) {
            return new S41UpdatableForwardResultSet(parent, resultSet, logger);
        } else {
            return new S41ForwardResultSet(parent, resultSet, logger);
        }
    }

    @Override
    public IJDBCArray newArray(
        final IArray dsiArray,
        final SConnection connection,
        final IWarningListener warningListener,
        final ILogger log) throws SQLException {
        // SArray takes the logger before the warning listener, the reverse of this method's
        // parameter order.
        return new SArray(dsiArray, connection, log, warningListener);
    }
}
