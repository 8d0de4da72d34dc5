/*
 * Creates the driver's JDBC-facing objects: statements, connections, pooled connections and their
 * handles, database metadata, result sets and arrays. Each method wraps a DSI-level object, or an
 * existing SConnection, in a JDBC interface type. A driver version therefore picks its concrete
 * classes by choosing which factory it uses.
 */
package com.amazon.impala.jdbc.interfaces;

import com.amazon.impala.dsi.core.interfaces.IConnection;
import com.amazon.impala.dsi.core.interfaces.IStatement;
import com.amazon.impala.dsi.dataengine.interfaces.IArray;
import com.amazon.impala.dsi.dataengine.interfaces.future.IJDBCArray;
import com.amazon.impala.dsi.dataengine.interfaces.future.IResultSet;
import com.amazon.impala.jdbc.common.SConnection;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.IWarningListener;

import java.sql.ResultSet;
import java.sql.SQLException;

/** 
 * This is the factory implementation for creating version specific objects. 
 */
public interface IJDBCObjectFactory
{
    IJDBCCallableStatement newCallableStatement(String caller, IStatement stmt, SConnection parent, int override) throws SQLException;

    SConnection newConnection(IConnection dsiConnection, String nativeQueryLanguage) throws SQLException;

    /**
     * Builds a handle over the given SConnection, tied to the pooled connection passed alongside
     * it.
     */
    IConnectionHandle newConnectionHandle(SConnection connection, IPooledConnection pooledConnection) throws SQLException;

    IDatabaseMetaData newDatabaseMetaData(SConnection connection, ILogger logger) throws SQLException;

    IJDBCPreparedStatement newPreparedStatement(String caller, IStatement stmt, SConnection parent, int override) throws SQLException;

    IPooledConnection newPooledConnection(SConnection connection) throws SQLException;

    IJDBCStatement newStatement(IStatement statement, SConnection parent, int protocol) throws SQLException;
    
    /**
     * accessFlag selects the result-set variant; in the jdbc41 factory, true yields an updatable
     * forward result set and false a plain forward one.
     */
    ResultSet newResultSet(IResultSetParent statement, IResultSet resultSet, boolean accessFlag, ILogger logger) throws SQLException;
    
    /**
     * Wraps a DSI array for JDBC, with the connection, warning listener and logger it reports
     * through.
     */
    IJDBCArray newArray(IArray dsiArray, SConnection connection, IWarningListener warningListener, ILogger logger) throws SQLException;
}
