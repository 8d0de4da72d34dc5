/*
 * Wraps a data-engine metadata result as a JDBC 4.2 result set whose parent statement is a
 * Hive42Statement built around the given HiveJDBCStatement and connection.
 */
package com.amazon.impala.hivecommon.jdbc42;

import com.amazon.impala.dsi.dataengine.interfaces.IResultSet;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceID;
import com.amazon.impala.hivecommon.core.HiveJDBCStatement;
import com.amazon.impala.jdbc.common.SConnection;
import com.amazon.impala.jdbc.jdbc42.S42MetaDataProxy;
import com.amazon.impala.support.ILogger;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public class Hive42MetaDataProxy extends S42MetaDataProxy {

    public Hive42MetaDataProxy(DatabaseMetaData metadata,
                               IResultSet targetResultSet,
                               MetadataSourceID metadataSourceID,
                               HiveJDBCStatement parentStatement,
                               SConnection parentConnection,
                               ILogger logger) throws SQLException
    {
        // The superclass call takes no statement, so the parent statement is assigned only after
        // super returns; the trailing 0 is passed unchanged to the Hive42Statement constructor.
        super(metadata,
                     targetResultSet,
                     metadataSourceID,
                     logger);
        // Replace the parent statement with a Hive42Statement wrapping the HiveJDBCStatement.
        m_parentStatement = new Hive42Statement(parentStatement, parentConnection,
                0);
    }
}
