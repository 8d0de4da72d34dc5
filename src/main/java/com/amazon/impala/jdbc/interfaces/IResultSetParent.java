package com.amazon.impala.jdbc.interfaces;

import com.amazon.impala.jdbc.common.SConnection;

import java.sql.ResultSet;
import java.sql.SQLException;

/** 
 * Implemented by ResultSet owners 
 */
public interface IResultSetParent
{
    /** Called by a ResultSet when it is closed. Allows owners to clean up. */
    public void onResultSetClosed(ResultSet resultSet) throws SQLException;

    /**
     * Returns the cursor name for a result set owned by this parent.
     */
    public String getCursorName(ResultSet resultSet) throws SQLException;
    
    /**
     * Accessor to identify the connection
     * @return the parent connection
     */
    SConnection getJDBCConnection();
    
    /**
     * Method returns the JDBCObjectFactory Object
     * @return the object factory
     */
    IJDBCObjectFactory getObjectFactory();
    
}
