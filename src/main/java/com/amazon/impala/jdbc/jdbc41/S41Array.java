/*
 * Wraps a DSI array for JDBC 4.1. It turns JDBC's one-based element ranges into zero-based
 * requests on the DSI array and exposes each slice as an S41ArrayResultSet. It also re-declares
 * getParentConnection in this package so the array result set can reach the connection through it.
 */
package com.amazon.impala.jdbc.jdbc41;

import com.amazon.impala.dsi.core.interfaces.IConnection;
import com.amazon.impala.dsi.dataengine.interfaces.IArray;
import com.amazon.impala.dsi.dataengine.interfaces.IResultSet;
import com.amazon.impala.jdbc.common.SArray;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.IWarningListener;

import java.sql.ResultSet;
import java.sql.SQLException;

public class S41Array extends SArray
{

    
    /**
     * @param array
     * @param connection
     * @param logger
     * @param warningListener
     */
    public S41Array(
        IArray array, 
        IConnection connection,
        ILogger logger,
        IWarningListener warningListener)
    {
        super(array, connection, logger, warningListener);
    }
    
    @Override
    protected ResultSet createResultSet(long index, int count) throws SQLException
    {
        // Convert one-base index to zero-base index
        if (0 >= index)
        {
            // An index of 0 or below is rejected with an unchecked IndexOutOfBoundsException whose
            // message is the index, not with a SQLException.
            throw new IndexOutOfBoundsException(index+"");
        }
        
        // Example: index 1 with count 3 asks the DSI array for 3 elements starting at zero-based
        // position 0.
        IResultSet newResultSet = getDSIArray().createResultSet(index - 1, count);
        
        assert (null != newResultSet);
        
        // The slice result set keeps this array as its parent so it can resolve the connection
        // later.
        ResultSet newJDBCResultSet = new S41ArrayResultSet(this, newResultSet, getLogger());
        
        return newJDBCResultSet;
    }
    
    
    /**
     * Overridden so that classes in this package can reach the parent connection.
     */
    @Override
    protected IConnection getParentConnection() 
    {
        return super.getParentConnection();
    }
}
