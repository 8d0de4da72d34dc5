/*
 * Wraps a DSI array as a JDBC array and turns a slice of it into an S42ArrayResultSet, which calls
 * back into getParentConnection to reach the owning connection.
 */
package com.amazon.impala.jdbc.jdbc42;

import com.amazon.impala.dsi.core.interfaces.IConnection;
import com.amazon.impala.dsi.dataengine.interfaces.IArray;
import com.amazon.impala.dsi.dataengine.interfaces.IResultSet;
import com.amazon.impala.jdbc.common.SArray;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.IWarningListener;

import java.sql.ResultSet;
import java.sql.SQLException;

public class S42Array extends SArray {
  public S42Array(
      IArray array,
      IConnection connection,
      ILogger log,
      IWarningListener warningListener) {
    super(array, connection, log, warningListener);
  }

  /*
   * @see SArray.createResultSet(
   *   long, int)
   */
  protected ResultSet createResultSet(long offset, int count)
      throws SQLException {
    // Adjust for JDBC-based indexing.
    if (0 >= offset) {
      // JDBC array positions start at 1, so an offset of 0 or less is rejected before any
      // conversion.
      throw new IndexOutOfBoundsException(String.valueOf(offset));
    }
    // Shift to the DSI's zero-based position; for example, JDBC offset 1 becomes DSI index 0.
    IResultSet dsiResult = getDSIArray().createResultSet(offset - 1, count);
    assert null != dsiResult;
    return new S42ArrayResultSet(this, dsiResult, getLogger());
  }

  /*
   * @see SArray.getParentConnection()
   */
  protected IConnection getParentConnection() {
    // Overridden so that S42ArrayResultSet, in this package, can call it.
    return super.getParentConnection();
  }
}
