/*
 * Adds the JDBC 4.1 close-on-completion accessors to the statement and records which JDBC version
 * the instance reports. The public constructor fixes that version to JDBC41, while the protected
 * one lets a subclass pass its own. The setter and getter are both synchronized, both check that
 * the statement is open first, and both use the inherited m_closeOnCompletion flag.
 */
package com.amazon.impala.jdbc.jdbc41.future;

import com.amazon.impala.dsi.core.interfaces.IStatement;
import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.jdbc.common.SConnection;
import com.amazon.impala.jdbc.common.future.SStatement;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.utilities.JDBCVersion;

import java.sql.SQLException;

/**
 * JDBC 41 implementation of the SStatement interface.
 */
public class S41Statement extends SStatement
{
    /**
     * Creates a new S41Statement.
     * @param statement - The DSI statement.
     * @param connection - The connection.
     * @param resultSetType - The result set type.
     */
    public S41Statement(IStatement statement, SConnection connection, int resultSetType) throws SQLException
    {
        // Chains to the protected constructor so the version assignment lives in one place.
        this(statement, connection, resultSetType, JDBCVersion.JDBC41);
    }

    /**
     * @param jdbcVersion - The version of JDBC supported.
     */
    protected S41Statement(IStatement statement, SConnection connection, int resultSetType,
                           JDBCVersion jdbcVersion) throws SQLException
    {
        super(statement, connection, resultSetType);
        // Assigned only after super returns, so the base constructor runs before m_jdbcVersion
        // holds the version passed here.
        m_jdbcVersion = jdbcVersion;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void closeOnCompletion() throws SQLException
    {
        try
        {
            LogUtilities.logFunctionEntrance(getLogger());

            // Runs before the flag is set, so a failure here leaves m_closeOnCompletion unchanged;
            // any exception from it or from logging is rethrown as a SQLException by the catch
            // below.
            checkIfOpen();

            m_closeOnCompletion = true;
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, getWarningListener(), getLogger());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized boolean isCloseOnCompletion() throws SQLException
    {
        try
        {
            LogUtilities.logFunctionEntrance(getLogger());

            checkIfOpen();

            return m_closeOnCompletion;
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, getWarningListener(), getLogger());
        }
    }
}
