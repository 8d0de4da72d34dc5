package com.amazon.impala.jdbc.common;

import com.amazon.impala.dsi.core.interfaces.IConnection;
import com.amazon.impala.dsi.core.interfaces.IStatement;
import com.amazon.impala.jdbc.interfaces.IConnectionHandle;
import com.amazon.impala.jdbc.interfaces.IDatabaseMetaData;
import com.amazon.impala.jdbc.interfaces.IJDBCCallableStatement;
import com.amazon.impala.jdbc.interfaces.IJDBCObjectFactory;
import com.amazon.impala.jdbc.interfaces.IJDBCPreparedStatement;
import com.amazon.impala.jdbc.interfaces.IJDBCStatement;
import com.amazon.impala.jdbc.interfaces.IPooledConnection;
import com.amazon.impala.support.ILogger;

import java.sql.SQLException;

import javax.sql.PooledConnection;

/**
 * Builds the JDBC objects of a JDBC version: each new* method of the factory interface calls the
 * create* hook that the version's factory implements.
 */
public abstract class JDBCObjectFactory implements IJDBCObjectFactory
{
    /** Creates a callable statement; the int is passed to it unchanged. */
    protected abstract SCallableStatement createCallableStatement(
        String sql, IStatement statement, SConnection parent, int holdability) throws SQLException;

    /** Wraps a connected DSI connection. */
    protected abstract SConnection createConnection(IConnection dsiConnection, String url)
        throws SQLException;

    /** Creates the handle of a pooled connection. */
    protected abstract SConnectionHandle createConnectionHandle(
        SConnection connection, SPooledConnection pooledConnection) throws SQLException;

    /** Creates the database metadata of a connection. */
    protected abstract SDatabaseMetaData createDatabaseMetaData(SConnection parent, ILogger logger)
        throws SQLException;

    /** Creates a pooled connection over a physical connection. */
    protected abstract PooledConnection createPooledConnection(SConnection connection)
        throws SQLException;

    /** Creates a prepared statement; the int is passed to it unchanged. */
    protected abstract SPreparedStatement createPreparedStatement(
        String sql, IStatement statement, SConnection parent, int holdability) throws SQLException;

    /** Creates a statement; the int is passed to it unchanged. */
    protected abstract SStatement createStatement(
        IStatement statement, SConnection parent, int holdability) throws SQLException;

    @Override
    public IJDBCCallableStatement newCallableStatement(
        String caller, IStatement stmt, SConnection parent, int override) throws SQLException
    {
        return createCallableStatement(caller, stmt, parent, override);
    }

    /**
     * Wraps a DSI connection; a connection built without a factory gets this one.
     */
    @Override
    public SConnection newConnection(IConnection dsiConnection, String url) throws SQLException
    {
        SConnection connection = createConnection(dsiConnection, url);
        if (null == connection.getJDBCObjectFactory())
        {
            connection.setJDBCObjectFactory(this);
        }
        return connection;
    }

    @Override
    public IConnectionHandle newConnectionHandle(SConnection connection, IPooledConnection pooledConnection)
        throws SQLException
    {
        return createConnectionHandle(connection, (SPooledConnection) pooledConnection);
    }

    @Override
    public IDatabaseMetaData newDatabaseMetaData(SConnection connection, ILogger logger)
        throws SQLException
    {
        return createDatabaseMetaData(connection, logger);
    }

    @Override
    public IJDBCPreparedStatement newPreparedStatement(
        String caller, IStatement stmt, SConnection parent, int override) throws SQLException
    {
        return createPreparedStatement(caller, stmt, parent, override);
    }

    @Override
    public IPooledConnection newPooledConnection(SConnection connection) throws SQLException
    {
        return (IPooledConnection) createPooledConnection(connection);
    }

    @Override
    public IJDBCStatement newStatement(IStatement statement, SConnection parent, int protocol)
        throws SQLException
    {
        return createStatement(statement, parent, protocol);
    }
}
