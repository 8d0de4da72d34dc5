package com.amazon.impala.jdbc.interfaces;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * This class provides the interface for Connection Handle
 */
public interface IConnectionHandle extends Connection
{
    /**
     * Forcefully close the Connection handle
     */
    public void forceClose() throws SQLException;
    
    /**
     * Opens the handle; the counterpart of forceClose.
     */
    public void open() throws SQLException;
}
