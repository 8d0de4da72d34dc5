/*
 * Result set over the rows of an S42Array slice; because it has no parent statement, it resolves
 * its connection through the owning array instead.
 */
package com.amazon.impala.jdbc.jdbc42;

import com.amazon.impala.dsi.core.interfaces.IConnection;
import com.amazon.impala.dsi.dataengine.interfaces.IResultSet;
import com.amazon.impala.support.ILogger;

import java.sql.SQLException;

public class S42ArrayResultSet extends S42ForwardResultSet {
  private S42Array m_parentArray;

  public S42ArrayResultSet(
                          S42Array array,
                          IResultSet resultSet,
                          ILogger log) throws SQLException {
      // No parent statement
      super(null, resultSet, log);
      // Stored so that getParentConnection can delegate to the array that created this result set.
      m_parentArray = array;
      initializeColumnNameMap();
  }

  /*
   * @see S42ForwardResultSet.getParentConnection()
   */
  protected IConnection getParentConnection() throws SQLException {
    return m_parentArray.getParentConnection();
  }
}
