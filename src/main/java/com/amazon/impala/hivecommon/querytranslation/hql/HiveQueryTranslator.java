/*
 * Turns the first statement of a parsed batch into HiveQL text by picking the statement kind and
 * running a HiveQLAENodeVisitor over it. The visitor is built from the first execution context,
 * except for an insert with several contexts on a server that supports DML, which gets all of
 * them. A query also appends its result column metadata to the caller's list. Delete and update go
 * through only when the server supports DML, and any other case raises an error.
 */
package com.amazon.impala.hivecommon.querytranslation.hql;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.dataengine.utilities.ColumnMetadata;
import com.amazon.impala.dsi.dataengine.utilities.ExecutionContext;
import com.amazon.impala.dsi.dataengine.utilities.ExecutionContexts;
import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.IServerVersion;
import com.amazon.impala.hivecommon.IServerVersionUtils;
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

public class HiveQueryTranslator implements IQueryTranslator
{
  public HiveQueryTranslator()
  {
  }

  /**
   * Entry point for a whole batch; it fails with the driver's translation error when the batch
   * holds no statements, then hands off to the single-statement overload.
   */
  @Override
  public String translate(AEStatements statements, ExecutionContexts executionContexts, SqlQueryExecutor base, IServerVersionUtils serverVersionUtils, IServerVersion serverVersion, HiveJDBCSettings settings, ArrayList<ColumnMetadata> columnMetadata) throws ErrorException
  {
    // only the first statement is translated
    Iterator<IAEStatement> iterator = statements.getStatementItr();
    if (!iterator.hasNext())
    {
      throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.HIVE_TRANSLATION_ERR.name(), 
              "translation error");
    }
    return translate(iterator.next(), executionContexts, base, serverVersionUtils, serverVersion, settings, columnMetadata);
  }

  /**
   * Needs at least one execution context, and returns whatever SQL text the chosen visitor builds
   * for the statement.
   */
  public String translate(IAEStatement statement, ExecutionContexts executionContexts, SqlQueryExecutor base, IServerVersionUtils serverVersionUtils, IServerVersion serverVersion, HiveJDBCSettings settings, ArrayList<ColumnMetadata> columnMetadata) throws ErrorException
  {
    String sql = null;

    Iterator<ExecutionContext> contextItr = executionContexts.contextIterator();
    // This check runs before any branch because each branch calls contextItr.next(), which would
    // otherwise throw a NoSuchElementException instead of the driver's translation error.
    if (!contextItr.hasNext())
    {
      throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.HIVE_TRANSLATION_ERR.name(), 
              "translation error");
    }

    if (statement instanceof AEQuery)
    {
      HiveQLAENodeVisitor visitor = new HiveQLAENodeVisitor(contextItr.next(), base, serverVersionUtils, serverVersion, settings);
      sql = ((AEQuery) statement).acceptVisitor(visitor);

      // columnMetadata is an output parameter that is only appended to, never cleared, so the
      // caller sees one entry per result column, added after any entries it already held.
      ArrayList<IColumn> columns2 = ((AEQuery) statement).createResultSetColumns();
      if (null != columns2)
      {
        for (IColumn column : columns2)
        {
          columnMetadata.add(ColumnMetadata.copyOf(column));
        }
      }
    }
    else if (statement instanceof AEInsert)
    {
      AEInsert insertStatement = ((AEInsert) statement);
      HiveQLAENodeVisitor visitor;
      
      // all execution contexts are passed only when there are several and the server supports DML
      if (executionContexts.getCount() > 1 && serverVersionUtils.supportsDMLstatement(serverVersion))
      {
        // For example, with getCount() of 3 on a DML-capable server, one visitor gets all three
        // contexts; with a count of 1, or without DML support, only the first context is used.
        visitor = new HiveQLAENodeVisitor(executionContexts, base, serverVersionUtils, serverVersion, settings);
      }
      else
      {
        visitor = new HiveQLAENodeVisitor(contextItr.next(), base, serverVersionUtils, serverVersion, settings);
      }
      sql = insertStatement.acceptVisitor(visitor);
    }
    // check server supports delete statement
    else if (statement instanceof AEDelete && serverVersionUtils.supportsDMLstatement(serverVersion))
    {
      // A delete on a server without DML support fails this condition and falls through to the
      // unsupported-statement error below.
      AEDelete deleteStatement = ((AEDelete) statement);
      HiveQLAENodeVisitor visitor = new HiveQLAENodeVisitor(contextItr.next(), base, serverVersionUtils, serverVersion, settings);
      sql = deleteStatement.acceptVisitor(visitor);
    }
    // check server supports update statement
    else if (statement instanceof AEUpdate && serverVersionUtils.supportsDMLstatement(serverVersion))
    {
      // As with delete, the DML support check is part of the branch condition, so an update on an
      // older server reaches the else branch rather than being translated.
      AEUpdate updateStatement = ((AEUpdate) statement);
      HiveQLAENodeVisitor visitor = new HiveQLAENodeVisitor(contextItr.next(), base, serverVersionUtils, serverVersion, settings);
      sql = updateStatement.acceptVisitor(visitor);
    }
    else
    {
      // error is thrown if update or delete statement is not supported
      throw new ErrorException("error", "Statement type is not supported.", 0);
    }

    return sql;
  }

}
