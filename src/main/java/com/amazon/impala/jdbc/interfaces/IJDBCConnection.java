/*
 * Extends the JDBC connection with its warning listener, its underlying DSI connection, and a call
 * that closes its child objects.
 */
package com.amazon.impala.jdbc.interfaces;

import com.amazon.impala.dsi.core.interfaces.IConnection;
import com.amazon.impala.support.IWarningListener;

import java.sql.Connection;

public interface IJDBCConnection extends Connection 
{
    public IWarningListener getWarningListener();

    public void closeChildObjects();

    public IConnection getDSIConnection();
}
