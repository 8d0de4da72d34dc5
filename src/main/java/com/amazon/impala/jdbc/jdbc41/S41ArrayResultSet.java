/*
 * A forward-only result set over an array slice. It has no owning statement, so it resolves its
 * connection through the S41Array it came from.
 */
package com.amazon.impala.jdbc.jdbc41;

import com.amazon.impala.dsi.core.interfaces.IConnection;
import com.amazon.impala.dsi.dataengine.interfaces.IResultSet;
import com.amazon.impala.support.ILogger;

import java.sql.SQLException;

public class S41ArrayResultSet extends S41ForwardResultSet {

    private S41Array m_parentArray;
    

    public S41ArrayResultSet(
        S41Array array, 
        IResultSet resultSet,
        ILogger logger) throws SQLException 
    {
        super(null,resultSet, logger);
        // getParentConnection reads this field, so the field is still null while the superclass
        // constructor runs.
        m_parentArray = array;
        // Build the column name lookup once the parent array is set.
        initializeColumnNameMap();
    }

    @Override
    protected IConnection getParentConnection() throws SQLException
    {
        return m_parentArray.getParentConnection();
    }
}
