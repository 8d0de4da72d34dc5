/*
 * Contract for translating a statement tree into a query string, given execution contexts, a query
 * executor, server version information and driver settings.
 */
package com.amazon.impala.hivecommon.querytranslation;

import com.amazon.impala.dsi.dataengine.utilities.ColumnMetadata;
import com.amazon.impala.dsi.dataengine.utilities.ExecutionContexts;
import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.IServerVersion;
import com.amazon.impala.hivecommon.IServerVersionUtils;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.AEStatements;
import com.amazon.impala.sqlengine.dsiext.dataengine.SqlQueryExecutor;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.ArrayList;

public interface IQueryTranslator {
    /**
     * Both the version utilities and a concrete server version are passed in. The list of
     * projection columns is a mutable ArrayList of column metadata handed over with the tree.
     */
    String translate(AEStatements tree, ExecutionContexts ctx, SqlQueryExecutor sqlQueryExecutor, IServerVersionUtils dbVersions, IServerVersion serverVersion,
                     HiveJDBCSettings settings, ArrayList<ColumnMetadata> projectionColumns) throws ErrorException;
}
