/*
 * Extends the JDBC 4.1 data source base and overrides its factory hook to return a new
 * JDBC42ObjectFactory on each call.
 */
package com.amazon.impala.jdbc.jdbc42;

import com.amazon.impala.jdbc.common.JDBCObjectFactory;
import com.amazon.impala.jdbc.jdbc41.JDBC41AbstractDataSource;

public abstract class JDBC42AbstractDataSource
    extends JDBC41AbstractDataSource {
  /*
   * Override createJDBCObjectFactory to pass JDBC42ObjectFactory.
   */
  protected JDBCObjectFactory createJDBCObjectFactory() {
    return new JDBC42ObjectFactory();
  }
}
