package com.amazon.impala.jdbc.jdbc42;

import com.amazon.impala.dsi.core.interfaces.IConnection;
import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.jdbc.core.DSCommonConnection;
import com.amazon.impala.support.LogUtilities;

import java.sql.SQLException;

/*
 * DSI subclass that implements the JDBC 4.2-specific methods of
 * java.sql.Connection.
 */
public class DSS42Connection extends S42Connection {
  public DSS42Connection(IConnection connection, String url)
      throws SQLException {
    super(connection, url);
  }

  /*
   * This method is identical to same method in the DSI superclass except
   * that it delegates to DSCommonConnection.setAutoCommit.
   */
  public void setAutoCommit(boolean enableAutoCommit) throws SQLException {
    LogUtilities.logFunctionEntrance(m_logger, enableAutoCommit);
    checkIfOpen();

    synchronized(m_transactionLock) {
      try {
        if (m_connection instanceof DSCommonConnection) {
          // DSCommonConnection.setAutoCommit also takes supportsTransactions
          // from the database metadata.
          if (!((DSCommonConnection)m_connection).setAutoCommit(
              enableAutoCommit, getMetaData().supportsTransactions(),
              m_warningListener)) {
            // Not handled by DSCommonConnection, use the default behaviour.
            super.setAutoCommit(enableAutoCommit);
          }
        } else {
          super.setAutoCommit(enableAutoCommit);
        }
      } catch (Exception e) {
        throw ExceptionConverter.getInstance().toSQLException(
              e, m_warningListener, m_logger);
      }
    }
  }
}
