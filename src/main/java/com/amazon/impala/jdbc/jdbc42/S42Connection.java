/*
 * Adds array creation to the JDBC 4.1 connection: createArrayOf asks the DSI connection to build
 * the array and wraps it in an S42Array bound to that same DSI connection, converting any failure
 * to a SQLException.
 */
package com.amazon.impala.jdbc.jdbc42;

import com.amazon.impala.dsi.core.interfaces.IConnection;
import com.amazon.impala.dsi.dataengine.interfaces.IArray;
import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.jdbc.interfaces.IJDBCObjectFactory;
import com.amazon.impala.jdbc.jdbc41.S41Connection;
import com.amazon.impala.support.LogUtilities;

import java.sql.Array;
import java.sql.SQLException;

public class S42Connection extends S41Connection {

  public S42Connection(IConnection connection,
                       String url,
                       IJDBCObjectFactory objectFactory) throws SQLException {
    super(connection, url, objectFactory);
  }

  /**
   * Serves callers that supply no object factory; the other constructor passes one through to the
   * superclass.
   */
  @Deprecated
  public S42Connection(IConnection connection,
                       String url) throws SQLException {
    super(connection, url);
  }


  /**
   * Creates an array of the given SQL type from the elements.
   *
   * @param typeName the SQL type name of the elements
   * @param elements the array elements
   * @return array
   * @throws SQLException
   */

  public Array createArrayOf(
      String typeName,
      Object[] elements)
      throws SQLException {
    try {
      LogUtilities.logFunctionEntrance(m_logger, typeName, elements);

      IConnection dsiConn = getDSIConnection();

      IArray dsiArray = dsiConn.createArrayOf(typeName, elements);

      // The wrapper keeps the DSI connection so that result sets built from the array can reach it
      // later.
      return new S42Array(
          dsiArray,
          dsiConn,
          m_logger,
          m_warningListener);
    } catch (Exception e) {
      throw ExceptionConverter.getInstance().toSQLException(
          e, m_warningListener, m_logger);
    }
  }
}
