/*
 * Builds a metadata proxy that behaves like the base proxy and additionally records the statement
 * it belongs to.
 */
package com.amazon.impala.hivecommon.common;

import com.amazon.impala.dsi.dataengine.interfaces.IResultSet;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceID;
import com.amazon.impala.jdbc.common.SMetaDataProxy;
import com.amazon.impala.jdbc.common.SStatement;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.utilities.JDBCVersion;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public abstract class HiveMetadataProxy extends SMetaDataProxy {
  protected HiveMetadataProxy(DatabaseMetaData databaseMetaData, IResultSet impl,
      MetadataSourceID metadataSourceID, ILogger log, JDBCVersion version, SStatement parentStatement) 
          throws SQLException {
    // The parent statement is set after the base constructor, so it is not yet available while the
    // superclass initialises.
    super(databaseMetaData, impl, metadataSourceID, log, version);
    // m_parentStatement is inherited rather than declared here.
    m_parentStatement = parentStatement;
  }
}
