/*
 * Adds the JDBC 4.1 connection methods on top of SConnection and delegates to the wrapped
 * IConnection in m_connection. Schema get and set share property 1008 and do nothing when
 * PropertyUtilities reports no schema support. abort hands abortInternal to a caller-supplied
 * Executor and marks the connection closed at once. Network timeouts are always refused. Failures
 * inside the try blocks are converted by ExceptionConverter into SQLException.
 */
package com.amazon.impala.jdbc.jdbc41;

import com.amazon.impala.dsi.core.interfaces.IConnection;
import com.amazon.impala.dsi.core.utilities.PropertyUtilities;
import com.amazon.impala.dsi.core.utilities.Variant;
import com.amazon.impala.dsi.dataengine.interfaces.IArray;
import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.exceptions.JDBCMessageKey;
import com.amazon.impala.jdbc.common.SConnection;
import com.amazon.impala.jdbc.interfaces.IJDBCObjectFactory;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ExceptionType;
import com.amazon.impala.utilities.FunctionID;

import java.sql.Array;
import java.sql.SQLException;
import java.sql.SQLPermission;
import java.util.concurrent.Executor;

/**
 * JDBC 4.1 implementation of the Connection interface.
 */
public class S41Connection extends SConnection 
{
    /**
     * Checked by abort only when a SecurityManager is installed; built once and shared by every
     * instance.
     */
    private static final SQLPermission ABORT_PERM = new SQLPermission(
            "callAbort");

	public S41Connection(
                        IConnection connection,
                        String      user,
                        IJDBCObjectFactory jdbcObjectFactory)
    throws SQLException
    {
        super(connection, user, jdbcObjectFactory);
    }

    /**
     * Deprecated in favour of the constructor that also takes an IJDBCObjectFactory.
     */
    @Deprecated
    public S41Connection(
    		IConnection connection,
    		String      user)
    throws SQLException
    {
    	super(connection, user);
    }

	@Override
	public void setSchema(String schema) 
	throws SQLException 
	{
		try 
		{
			LogUtilities.logFunctionEntrance(m_logger, schema);
			this.checkIfOpen();

			// Without schema support the call returns quietly after the open check, so the
			// requested schema is ignored rather than raising an error.
			if(!PropertyUtilities.hasSchemaSupport(m_connection))
				/* schema is not supported, return */
				return;

        	Variant schemaVariant = null;
            
            // A null schema is stored as an empty string, so setSchema(null) and setSchema("")
            // write the same value.
            if (null == schema)
            	schemaVariant = new Variant(0, "");
            else
            	schemaVariant = new Variant(0, schema);
            
            // Resets the warning listener to the set-property context first, so warnings raised by
            // setProperty are filed under it.
            m_warningListener.clearAndSetFunction(FunctionID.CONNECTION_SET_PROPERTY);
            m_connection.setProperty(1008, 
                                     	schemaVariant);
        }
        catch (Exception exception)
        {
            throw ExceptionConverter.getInstance().toSQLException(exception,
                                                      m_warningListener,
                                                      m_logger);
        }
	}

	@Override
	public String getSchema() 
	throws SQLException 
	{
		try
		{
            LogUtilities.logFunctionEntrance(m_logger);
            this.checkIfOpen();
        	// Returns null rather than throwing when schema support is absent, matching
        	// setSchema's quiet return.
        	if(!PropertyUtilities.hasSchemaSupport(m_connection))
                /* schema is not supported, return null */
                return null;
            return m_connection.getProperty(1008).getString();
        }
        catch (Exception exception)
        {
        	throw ExceptionConverter.getInstance().toSQLException(exception,
                                                      m_warningListener,
                                                      m_logger);
        }
	}

	@Override
    public void abort(final Executor executor) throws SQLException, SecurityException
    {
        try
        {
            LogUtilities.logFunctionEntrance(m_logger);
            this.checkIfOpen();
            // A denied permission raises SecurityException inside the try, and the outer catch
            // converts it to SQLException like any other failure.
            SecurityManager securityManager = System.getSecurityManager();
            if (null != securityManager)
            {
                /*
                 * Requires "java.sql.SQLPermission callAbort" permission.
                 */
                securityManager.checkPermission(ABORT_PERM);
            }
            // The abort runs wherever the executor runs it: inline on this thread or later on
            // another. A null executor fails here with NullPointerException, which the catch
            // converts.
            executor.execute(new Runnable(){

            @Override
            public void run() {
                try
                {
                    abortInternal();
                } catch (SQLException e) {
                    // The caller may already have returned, so errors from abortInternal are only
                    // logged, and only when a logger exists.
                    if(null != m_logger)
                    {
                        LogUtilities.logError(e, m_logger);
                    }
                }

            }
            });

            // Runs right after submission, not after abortInternal finishes, so the connection
            // counts as closed even while the abort may still be running.
            this.markConnectionClosed();
        }
        catch (Exception exception)
        {
            throw ExceptionConverter.getInstance().toSQLException(exception,
                                                      m_warningListener,
                                                      m_logger);
        }
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, milliseconds);
        this.checkIfOpen();
        // Always refuses with a feature-not-implemented error; the executor is unused and the
        // timeout is only logged. With no try block, anything checkIfOpen throws propagates as it
        // is.
        SQLException sqlException = ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.DRIVER_NOT_CAPABLE,
                this.getWarningListener(),
                ExceptionType.FEATURE_NOT_IMPLEMENTED);
        LogUtilities.logError(sqlException, m_logger);
        throw sqlException;
    }

    @Override
    public int getNetworkTimeout() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        this.checkIfOpen();
        SQLException sqlException = ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.DRIVER_NOT_CAPABLE,
                this.getWarningListener(),
                ExceptionType.FEATURE_NOT_IMPLEMENTED);
        LogUtilities.logError(sqlException, m_logger);
        throw sqlException;
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException
    {
        try {
            LogUtilities.logFunctionEntrance(m_logger, typeName, elements);
            // The engine builds the array first; the wrapper then gets the same IConnection plus
            // this connection's logger and warning listener.
            IConnection connection = this.getDSIConnection();
            IArray array = connection.createArrayOf(typeName, elements);
            return new S41Array(array, connection, m_logger, m_warningListener);
        }
        catch (Exception exception)
        {
            throw ExceptionConverter.getInstance().toSQLException(exception,
                                                        m_warningListener,
                                                        m_logger);
        }
    }
}
