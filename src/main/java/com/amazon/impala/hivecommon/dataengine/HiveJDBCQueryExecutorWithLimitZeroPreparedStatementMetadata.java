/*
 * A query executor for prepared-statement metadata that hands one statement tree to its superclass
 * but keeps a second, original tree. It fills parameter types into that original tree and
 * translates the original tree into the query text. pushMappedParamTypes first runs the base
 * handling, then gives each dynamic parameter of the original tree's first statement a new column
 * typed from the map or its inferred type, and then reprocesses that tree's metadata.
 * translateQuery passes the original tree, together with the connection's platform version
 * utilities and server version, to the supplied translator.
 */
package com.amazon.impala.hivecommon.dataengine;

import com.amazon.impala.dsi.core.utilities.ConnSettingRequestMap;
import com.amazon.impala.dsi.dataengine.utilities.ColumnMetadata;
import com.amazon.impala.dsi.dataengine.utilities.ExecutionContexts;
import com.amazon.impala.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.impala.dsi.exceptions.NumericOverflowException;
import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.api.IHiveClient;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonConnection;
import com.amazon.impala.hivecommon.core.HiveJDBCStatement;
import com.amazon.impala.hivecommon.querytranslation.IQueryTranslator;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.AEStatements;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEParameter;
import com.amazon.impala.sqlengine.dsiext.dataengine.SqlDataEngineContext;
import com.amazon.impala.sqlengine.exceptions.SQLEngineException;
import com.amazon.impala.sqlengine.utilities.SQLEngineMessageKey;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A query executor for prepared statement metadata requests that translates the original prepared statement.
 */
public class HiveJDBCQueryExecutorWithLimitZeroPreparedStatementMetadata extends HiveJDBCDSIExtQueryExecutor {
  /**
   * Stored at construction and not read by the methods shown here.
   */
  private SqlDataEngineContext m_originalDataContext;
  /**
   * Both parameter typing and translation work on this tree, not on the statements given to the
   * superclass.
   */
  private AEStatements m_originalAEStatment;

  public HiveJDBCQueryExecutorWithLimitZeroPreparedStatementMetadata(
    AEStatements AEStatements,
    SqlDataEngineContext context, ILogger log, HiveJDBCSettings settings, IHiveClient hiveClient, HiveJDBCStatement statement, HiveJDBCCommonConnection connection,
    AEStatements originalAEStatment,
    SqlDataEngineContext originalDataContext, boolean isSysQuery, ConnSettingRequestMap sessionSettingRequestMap) throws ErrorException {
    // The first statements and context go to the base executor; the original ones are kept
    // separately in the fields below.
    super(AEStatements, context, log, settings, hiveClient, statement, connection, isSysQuery, sessionSettingRequestMap);
    LogUtilities.logFunctionEntrance(log, AEStatements, context, log, settings, hiveClient, "...");
    m_originalAEStatment = originalAEStatment;
    m_originalDataContext = originalDataContext;
  }

  @Override
  public void pushMappedParamTypes(Map<Integer, TypeMetadata> paramTypeMap) throws ErrorException {
    LogUtilities.logFunctionEntrance(m_log);

    // The base class handles the map before the original tree's parameter columns are replaced.
    super.pushMappedParamTypes(paramTypeMap);

    // Parameter types are matched to the parameters by index order.
    // The parameters come from the original prepared statement.
    List<AEParameter> dynamicParams = m_originalAEStatment.getStatementItr().next().getDynamicParameters();
    // With no dynamic parameters, no columns are set and the metadata is not reprocessed.
    if (0 < dynamicParams.size()) {
      // perform replication/fill of Param map
      for (int i = 0; i < dynamicParams.size(); ++i) {
        // The map is keyed by zero-based position, so the third parameter looks up key 2. A
        // missing key falls back to the inferred type.
        TypeMetadata paramTypeMD = paramTypeMap.get(i);
        if (null == paramTypeMD) {
          // The type is the one already inferred or set on the parameter's current column.
          paramTypeMD = dynamicParams.get(i).getInferredOrSetColumn().getTypeMetadata();
          // A parameter without a type (0) is given the CHAR type
          if (paramTypeMD.getType() == 0) {
            paramTypeMD = TypeMetadata.createTypeMetadata(Types.CHAR);
          }
        }
        // Each parameter gets a fresh column built from the chosen type, replacing its previous
        // column.
        ColumnMetadata newColumn = new ColumnMetadata(paramTypeMD);
        // Character and binary parameters get the maximum unsigned 32-bit column length
        if (paramTypeMD.isCharacterType() || paramTypeMD.isBinaryType()) {
          try {
            newColumn.setColumnLength(4294967295L);
          }
          catch (NumericOverflowException e) {
            // A length the column cannot hold is reported as an INVALID_ARGUMENT engine error that
            // wraps the overflow.
            throw new SQLEngineException(SQLEngineMessageKey.INVALID_ARGUMENT.name(), e);
          }
        }
        dynamicParams.get(i).setColumn(newColumn);
      }

      // Reprocess the statement metadata with the new parameter columns
      m_originalAEStatment.reprocessMetadata();
    }
  }

  @Override
  protected String translateQuery(
    ExecutionContexts executionContexts, IQueryTranslator optimizer, ArrayList<ColumnMetadata> outputCols) throws ErrorException {
    // The original tree is translated, so the text reflects the prepared statement and its
    // reprocessed parameter metadata. outputCols is handed to the translator as given.
    String translatedQuery = optimizer.translate(
      m_originalAEStatment,
      executionContexts,
      this,
      m_connection.getSettings().m_platformVersionUtils,
      m_connection.getSettings().m_serverVersion,
      m_settings,
      outputCols);
    return translatedQuery;
  }
}
