/*
 * Fills in the object-creation hooks of JDBCObjectFactory with the JDBC 4.1 classes of this
 * package. Each create method forwards its arguments unchanged to the matching S41 constructor,
 * while newResultSet and newArray build their objects here directly. The class is marked
 * deprecated and its constructor is protected, so only subclasses and classes in this package can
 * instantiate it.
 */
package com.amazon.impala.jdbc.jdbc41;

import com.amazon.impala.dsi.core.interfaces.IConnection;
import com.amazon.impala.dsi.core.interfaces.IStatement;
import com.amazon.impala.dsi.dataengine.interfaces.IArray;
import com.amazon.impala.dsi.dataengine.interfaces.future.IJDBCArray;
import com.amazon.impala.dsi.dataengine.interfaces.future.IResultSet;
import com.amazon.impala.jdbc.common.JDBCObjectFactory;
import com.amazon.impala.jdbc.common.SCallableStatement;
import com.amazon.impala.jdbc.common.SConnection;
import com.amazon.impala.jdbc.common.SConnectionHandle;
import com.amazon.impala.jdbc.common.SDatabaseMetaData;
import com.amazon.impala.jdbc.common.SPooledConnection;
import com.amazon.impala.jdbc.common.SPreparedStatement;
import com.amazon.impala.jdbc.common.SStatement;
import com.amazon.impala.jdbc.interfaces.IResultSetParent;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.IWarningListener;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.PooledConnection;

/**
 * Implementation of the JDBC factory implementation for JDBC 4.1 version of driver
 */
@Deprecated
public class JDBC41ObjectFactory extends JDBCObjectFactory 
{
    protected JDBC41ObjectFactory()  
    {
    }

    @Override
    protected SCallableStatement createCallableStatement(String caller, IStatement stmt, SConnection parent, int override) throws SQLException
    {
        return new S41CallableStatement(
            caller,
            stmt,
            parent,
            override);
    }


    @Override
    protected SConnection createConnection(IConnection dsiConnection, String nativeQueryLanguage) throws SQLException
    {
        // Unlike the other hooks, this one hands the factory itself to the object it creates, as
        // the third constructor argument.
        return new S41Connection(dsiConnection, nativeQueryLanguage,this);
    }

    @Override
    protected SConnectionHandle createConnectionHandle(SConnection connection, SPooledConnection pooledConnection) throws SQLException
    {
        return new S41ConnectionHandle(
            connection,
            pooledConnection);
    }
    
    @Override
    protected SDatabaseMetaData createDatabaseMetaData(SConnection parent, ILogger logger) throws SQLException
    {
        return new S41DatabaseMetaData(parent, logger);
    }

    @Override
    protected PooledConnection createPooledConnection(SConnection connection) throws SQLException {
        return new S41PooledConnection(connection);
    }
    
    @Override
    protected SPreparedStatement createPreparedStatement(String caller, IStatement stmt, SConnection parent, int override) throws SQLException    {
        return new S41PreparedStatement(
            caller,
            stmt,
            parent,
            override);
    }
    
    @Override
    protected SStatement createStatement(IStatement dsiStatement, SConnection parent, int override) throws SQLException
    {
        return new S41Statement(
            dsiStatement,
            parent,
            override);
    }
    
    /**
     * accessFlag picks the class: true gives S41UpdatableForwardResultSet, false gives
     * S41ForwardResultSet. Both receive the same statement, DSI result set and logger.
     */
    @Override
    public ResultSet newResultSet(IResultSetParent statement, IResultSet resultSet, boolean accessFlag, ILogger logger) throws SQLException    {
        // Parents that are not statements get no owning statement.
        final SStatement sStatement = (statement instanceof SStatement ? (SStatement)statement : null);
        // The cast assumes the object passed as the future IResultSet also implements the
        // dataengine IResultSet; otherwise it throws ClassCastException.
        final com.amazon.impala.dsi.dataengine.interfaces.IResultSet dsiResultSet = (com.amazon.impala.dsi.dataengine.interfaces.IResultSet)resultSet;
        if(accessFlag){
            return new S41UpdatableForwardResultSet(sStatement, dsiResultSet, logger);
        }else{
            return new S41ForwardResultSet(sStatement, dsiResultSet, logger);
        }
    }
        
    @Override
    public IJDBCArray newArray(IArray array, SConnection connection,
        IWarningListener warningListener, ILogger logger)
        throws SQLException
    {
        // Unwraps the DSI connection from the SConnection and reorders the arguments, because
        // S41Array takes the logger before the warning listener, the reverse of this method's
        // parameters.
        return new S41Array(array, connection.getDSIConnection(), logger, warningListener);
    }
    
}
