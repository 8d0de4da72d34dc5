/*
 * Turns the first statement of a parsed statement list into a query string by running an
 * ImpalaQLAENodeVisitor over it. Dispatch is by statement type: queries, inserts, updates and
 * deletes are handled. For a query only, the result-set columns are also appended to the caller's
 * createdColumns list, and complex columns are then removed from that list. An empty statement
 * list and any other statement type both raise the same HIVE_TRANSLATION_STATEMENT_ERR exception.
 */
package com.amazon.impala.impala.querytranslation;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.dataengine.utilities.ColumnMetadata;
import com.amazon.impala.dsi.dataengine.utilities.ExecutionContexts;
import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.IServerVersion;
import com.amazon.impala.hivecommon.IServerVersionUtils;
import com.amazon.impala.hivecommon.core.CoreUtils;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.amazon.impala.hivecommon.querytranslation.IQueryTranslator;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.AEDelete;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.AEInsert;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.AEQuery;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.AEStatements;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.AEUpdate;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.IAEStatement;
import com.amazon.impala.sqlengine.dsiext.dataengine.SqlQueryExecutor;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Iterator;

public class ImpalaQueryTranslator implements IQueryTranslator {

	@Override
	public String translate(AEStatements listOrParseStmts, ExecutionContexts contexts, SqlQueryExecutor queryExecutor,
			IServerVersionUtils serVerVersionUtils, IServerVersion serverVersion, HiveJDBCSettings settings, ArrayList<ColumnMetadata> createdColumns) throws ErrorException {
		// Multiple statements is currently not supported and not expected to be
        // passed into this callback.  Only the first statement will be processed.
        final Iterator<?> iterator = listOrParseStmts.getStatementItr();
         
        // Checking here stops next() from failing on an empty list and reports the problem as a
        // driver message instead.
        if(!iterator.hasNext())
        {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.HIVE_TRANSLATION_STATEMENT_ERR.name());
        }

		// Any statements after the first are ignored; the cast throws ClassCastException if the
		// iterator yields something other than an IAEStatement.
		return translate((IAEStatement) iterator.next(), contexts, queryExecutor, serVerVersionUtils, serverVersion, createdColumns);

	}

	
	private String translate(IAEStatement node, ExecutionContexts contexts, SqlQueryExecutor queryExecutor,
			IServerVersionUtils serVerVersionUtils, IServerVersion serverVersion, ArrayList<ColumnMetadata> createdColumns)
			throws ErrorException 
	{
		// Each branch builds its own visitor from the same four arguments, so no visitor state is
		// carried between calls to translate.
		if (node instanceof AEQuery)
		{
	        ImpalaQLAENodeVisitor visitor = new ImpalaQLAENodeVisitor(contexts, queryExecutor, serVerVersionUtils, serverVersion);
	        
			String strQuery = ((AEQuery)node).acceptVisitor(visitor);

	        // Columns are read after the visit; for a query with, say, three select items, three
	        // entries are appended to createdColumns.
	        ArrayList<IColumn> columns = ((AEQuery)node).createResultSetColumns();
	
	        // A null column list adds nothing, but the complex-column removal below still runs on
	        // whatever createdColumns already holds.
	        if (null != columns)
	        {
	            for (IColumn column : columns)
	            {
	            	// createdColumns holds ColumnMetadata rather than IColumn, so each column is
	            	// converted before it is added.
	            	createdColumns.add(ColumnMetadata.copyOf(column));
	            }
	        }
	        
	        // This acts on the whole list, including any entries the caller put there before this
	        // call.
	        CoreUtils.removeComplexColumns(createdColumns);
	        
	        return strQuery;
			
		}
		else if (node instanceof AEInsert) 
		{
	        // Unlike the query branch, insert, update and delete return the visitor output only
	        // and leave createdColumns unchanged.
	        ImpalaQLAENodeVisitor visitor = new ImpalaQLAENodeVisitor(contexts, queryExecutor, serVerVersionUtils, serverVersion);
			
			return ((AEInsert)node).acceptVisitor(visitor);

		}
		else if (node instanceof AEUpdate)
		{
	        ImpalaQLAENodeVisitor visitor = new ImpalaQLAENodeVisitor(contexts, queryExecutor, serVerVersionUtils, serverVersion);

			return ((AEUpdate)node).acceptVisitor(visitor);
		}
		else if (node instanceof AEDelete)
		{
	        ImpalaQLAENodeVisitor visitor = new ImpalaQLAENodeVisitor(contexts, queryExecutor, serVerVersionUtils, serverVersion);
	        
			return ((AEDelete)node).acceptVisitor(visitor);
		}
		else
		{
			// Reached for any IAEStatement that is not one of the four handled types, and gives
			// the same error as an empty list.
			throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.HIVE_TRANSLATION_STATEMENT_ERR.name());
		}
	}
	
}
