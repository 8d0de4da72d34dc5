package com.amazon.impala.jdbc.interfaces;

import com.amazon.impala.dsi.core.interfaces.IStatement;
import com.amazon.impala.dsi.dataengine.interfaces.future.IResultSet;
import com.amazon.impala.dsi.dataengine.utilities.ParameterGeneratedValues;
import com.amazon.impala.jdbc.common.SConnection;
import com.amazon.impala.support.IWarningListener;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This interface extends JDBC Statement interface for advanced/private functionality
 */
public interface IJDBCStatement extends Statement {
    /**
     * Returns the connection that created this statement.
     */
    SConnection getParentConnection();

    /**
     * Returns the DSI statement wrapped by this JDBC statement.
     */
    IStatement getStatement();

    /**
     * Set the generated values
     * 
     * @param values
     */
    public void setGeneratedValues(ParameterGeneratedValues values);

    /**
     * @exception SQLException
     *                if there is a SQL error.
     */
    public void closeIfIsPrepared() throws SQLException;

    /**
     * Closes every result set this statement currently holds open.
     */
    public void closeAllResults() throws SQLException;

    public boolean isClosed() throws SQLException;

    /**
     * Wraps a DSI result set; enableHoldability selects the result set class.
     */
    ResultSet newResultSet(IResultSet dsiResultSet, boolean enableHoldability, int fetchDirection) throws SQLException;
    
    /**
     * Listener that collects warnings raised by this statement.
     */
    public IWarningListener getWarningListener();
}
