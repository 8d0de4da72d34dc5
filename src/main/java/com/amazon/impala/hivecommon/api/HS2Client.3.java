package com.amazon.impala.hivecommon.api;

import com.amazon.impala.dsi.core.impl.DSIDriverSingleton;
import com.amazon.impala.dsi.dataengine.utilities.ColumnMetadata;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.amazon.impala.dsi.dataengine.utilities.Nullable;
import com.amazon.impala.dsi.exceptions.OperationCanceledException;
import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.core.CoreUtils;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.amazon.impala.hivecommon.core.HiveJDBCStatement;
import com.amazon.impala.hivecommon.dataengine.metadata.HiveCommonFunctionsMetadataSourceRow;
import com.amazon.impala.hivecommon.dataengine.metadata.HiveCommonSchemasMetadataSourceRow;
import com.amazon.impala.hivecommon.dataengine.metadata.MetadataUtils;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCExceptionUtils;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.amazon.impala.jdbc.utils.HivePkFkAPINotSupportedException;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TColumnDesc;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchResultsReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetFunctionsReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetFunctionsResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetPrimaryKeysReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetPrimaryKeysResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetResultSetMetadataReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetResultSetMetadataResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetSchemasReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetSchemasResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TOperationHandle;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TSparkGetDirectResults;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TSparkRowSetType;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TStatusCode;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TTypeEntry;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TTypeId;
import com.amazon.impala.jdbc42.internal.apache.thrift.TApplicationException;
import com.amazon.impala.jdbc42.internal.apache.thrift.TException;
import com.amazon.impala.jdbc42.internal.apache.thrift.transport.TTransportException;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HS2Client extends HiveClientBase<HiveServer2BaseBuffer> implements IHiveHS2BufferFactory {
  /** 
   * JDBC settings read from connectors properties, or user given
   */
  
  public HiveJDBCSettings m_settings;
  
  protected ILogger m_logger;

  protected HS2ClientWrapper m_client;
   
  /*
   * Whether direct results are requested from HS2
   */
  private boolean m_enableDirectResults = false;

  @Override
  public ArrayList<HiveCommonFunctionsMetadataSourceRow> getFunctions(
      Map<MetadataSourceColumnTag, String> searchPatterns,
      ArrayList<String> searchArgs,
      HiveJDBCStatement statement) throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger);
    ArrayList<HiveCommonFunctionsMetadataSourceRow> rowList = new ArrayList<HiveCommonFunctionsMetadataSourceRow>();
    String defaultCatalog = getCurrentCatalog();
    String[] apiPatterns = parseFilters(searchPatterns, searchArgs);
    String inCatalog = apiPatterns[0];
    String inSchema = apiPatterns[1];
    String inFunctionName = apiPatterns[4];

    boolean useAsync = m_settings.m_enableAsyncModeForMetadataOperation 
        &&  m_settings.m_platformVersionUtils.supportsAsyncModeForMetadataOperation(m_settings);
    TOperationHandle operationHandle = null;
    HiveFunctionContext fc = null;
    synchronized (this) {
      try {
        TGetFunctionsReq getFunctionsReq = new TGetFunctionsReq();
        TGetFunctionsResp getFunctionsResp = null;
        
        TGetResultSetMetadataReq getResultSetMetadataReq = null;
        
        if(isMultiCatalogEnabled() && null != inCatalog){
          getFunctionsReq.setCatalogName(inCatalog);
          getFunctionsReq.setCatalogNameIsSet(true);
        }
        if(null != inSchema){
          getFunctionsReq.setSchemaName(inSchema);
          getFunctionsReq.setSchemaNameIsSet(true);
        }
        if(null != inFunctionName){
          getFunctionsReq.setFunctionName(inFunctionName);
          getFunctionsReq.setFunctionNameIsSet(true);
        }  else {
          getFunctionsReq.setFunctionName("%");
          getFunctionsReq.setFunctionNameIsSet(true);
        }
        if (m_enableDirectResults) {
          getFunctionsReq.setGetDirectResults(new TSparkGetDirectResults(m_settings.m_rowsFetchedPerBlock));
        }
        getFunctionsReq.setSessionHandle(m_settings.m_openSessionResp.getSessionHandle());

        if(useAsync) {
          getFunctionsReq.setRunAsyncIsSet(true);
          getFunctionsReq.setRunAsync(true);
        }

        synchronized(this) {
          getFunctionsResp = m_client.GetFunctions(getFunctionsReq);
        }
        operationHandle = getFunctionsResp.getOperationHandle();
        // Get the column type data of the Operation.
        getResultSetMetadataReq = new TGetResultSetMetadataReq();
        getResultSetMetadataReq.setOperationHandle(getFunctionsResp.getOperationHandle());

        checkIfRespNull(getFunctionsResp, "GetFunctions");
        checkResponseStatus(getFunctionsResp.getStatus(), "GetFunctions");
        if(null == operationHandle) {
          throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
              HiveJDBCMessageKey.API_CALL_ERR.name(), new String[]{"GetFunctions", String.valueOf("Unknown"), String.valueOf("Unknown")});
        }
        
        TFetchResultsReq fetchResultsReq = new TFetchResultsReq();
        fetchResultsReq.setOperationHandle(operationHandle);

        fc = new HiveFunctionContext(m_settings, getFunctionsResp);
        
        fc.m_fetchResultsReq = fetchResultsReq;
        fc.m_hasOpenOperation = true;
        if (getFunctionsResp.isSetDirectResults()) {
          fc.handleDirectResultsResp(m_logger, getFunctionsResp.getDirectResults());
        }

        //Store the query ID for logging.
        storeQueryId(fc, statement);
        if (useAsync) {
          fc = (HiveFunctionContext)pollForOperationCompletion(fc);
        }
        RowsetBuffer<HiveServer2BaseBuffer> fiBuf = makeRowsetBuffer(fc);
        
        List<String> functionCatalogList;
        List<String> functionSchemaList;
        List<String> functionNameList;
        List<String> functionTypeList;
        List<Integer> functionSpecificName;
        List<String> functionDescriptionList;
        do {
          fetchNRows(fc, fiBuf, m_settings.m_rowsFetchedPerBlock);
          functionCatalogList = fiBuf.getBuffer().getStringColumn(0);
          functionSchemaList = fiBuf.getBuffer().getStringColumn(1);
          functionNameList = fiBuf.getBuffer().getStringColumn(2);
          functionTypeList = fiBuf.getBuffer().getStringColumn(3);
          functionSpecificName = fiBuf.getBuffer().getIntColumn(4);
          functionDescriptionList = fiBuf.getBuffer().getStringColumn(5);
          for(int counter = 0; fiBuf.getBuffer().getNumRowsInBuffer() > counter; counter++) {
            rowList.add(new HiveCommonFunctionsMetadataSourceRow(isMultiCatalogEnabled() ?
                functionCatalogList.get(counter) : defaultCatalog,
                functionSchemaList.get(counter), 
                functionNameList.get(counter),
                functionTypeList.get(counter), 
                functionSpecificName.get(counter),                
                functionDescriptionList.get(counter)));
          }
        } while(fc.m_serverHasMoreRows);
      } catch (TTransportException tte) {
        throw handleTTransportException(tte, "getFunctions");
      } catch (Exception ex) {
        reopenSessionOnInvalidSessionIdError(ex, 3);
        postGeneralWarning(ex);
        HiveJDBCExceptionUtils.logException(ex, m_logger);
        return new ArrayList<HiveCommonFunctionsMetadataSourceRow>();
      } finally {
        if (null == fc) {
          safeCloseOperation(operationHandle);
        } else {
          closeOperation(fc);
        }
      }
    }
    return rowList;
  }

  @Override
  public ILogger getLogger(){
    return m_logger;
  }

  public HivePrimaryKeyContext GetPrimaryKeys(
      final ArrayList<String> catalogSchemaAndTableFilters,
      HiveJDBCStatement statement) throws ErrorException, HivePkFkAPINotSupportedException {
    LogUtilities.logFunctionEntrance(m_logger);
    try {
      TGetPrimaryKeysReq getPkFkReq = new TGetPrimaryKeysReq();
      TGetPrimaryKeysResp  getPkFkResp = new TGetPrimaryKeysResp();

      boolean useAsync = m_settings.m_AsyncExecPKFk &&
                         m_settings.m_platformVersionUtils.supportsAsynchronousOperations(m_settings.m_serverVersion);
      if (useAsync) {
        getPkFkReq.setRunAsyncIsSet(true);
        getPkFkReq.setRunAsync(true);
      }

      /*
       * Set direct results if enabled
       */
      if (m_settings.m_enableDirectResults) {
        getPkFkReq.setGetDirectResultsIsSet(true);
        getPkFkReq.setGetDirectResults(new TSparkGetDirectResults(m_settings.m_rowsFetchedPerBlock));
      }

      final int CATALOGINDEX = 0;
      final int SCHEMAINDEX = 1;
      final int TABLEINDEX = 2;

      if (isMultiCatalogEnabled()) {
        String inCatalog = catalogSchemaAndTableFilters.get(CATALOGINDEX);
        if (null != inCatalog) {
          getPkFkReq.setCatalogName(inCatalog);
          getPkFkReq.setCatalogNameIsSet(true);
        }
      }
      String inSchema = catalogSchemaAndTableFilters.get(SCHEMAINDEX);
      if (null != inSchema) {
        getPkFkReq.setSchemaName(inSchema);
        getPkFkReq.setSchemaNameIsSet(true);
      }
      String inTable = catalogSchemaAndTableFilters.get(TABLEINDEX);
      if (null != inTable) {
        getPkFkReq.setTableName(inTable);
        getPkFkReq.setTableNameIsSet(true);
      }
      synchronized(this){
        getPkFkReq.setSessionHandle(m_settings.m_openSessionResp.getSessionHandle());
        getPkFkResp = m_client.GetPrimaryKeys(getPkFkReq);
      }

      HivePrimaryKeyContext pkCon = new HivePrimaryKeyContext(m_settings, getPkFkResp);
      
      if(null == pkCon.getOperationHandle()){
        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
            HiveJDBCMessageKey.API_CALL_ERR.name(),
            new String[]{pkCon.m_operation, 
            String.valueOf(getPkFkResp.getStatus().getErrorCode()),
            getPkFkResp.getStatus().getErrorMessage()});
      }
      
      pkCon.m_fetchResultsReq = new TFetchResultsReq();
      pkCon.m_fetchResultsReq.setOperationHandle(pkCon.getOperationHandle());
      if(getPkFkResp.isSetDirectResults()){
        pkCon.handleDirectResultsResp(m_logger,getPkFkResp.getDirectResults());
      }

      storeQueryId(pkCon, statement);
      // In async mode the context is returned without waiting for completion
      if (!useAsync) {
        pkCon = (HivePrimaryKeyContext)pollForOperationCompletion(pkCon);
      }
      return pkCon;
    } catch (TApplicationException ate){
      if(TApplicationException.UNKNOWN_METHOD == ate.getType()){
        throw new HivePkFkAPINotSupportedException();
      } else {
        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
            HiveJDBCMessageKey.API_CALL_ERR.name(), ate.getMessage()); 
      }
    } catch (TTransportException te){
      throw handleTTransportException(te, "GetPrimaryKeys");
    } catch (ErrorException gce){
      throw gce;
    } catch (Exception ex){
      ErrorException gce = 
          HiveJDBCCommonDriver.s_HiveMessages.
              createGeneralException(HiveJDBCMessageKey.API_CALL_ERR.name(), ex.getMessage());
      gce.initCause(ex);
      throw gce;
    }
  }

  @Override
  public ArrayList<ColumnMetadata> getResultSetMetadata(HiveOperationContext context) throws ErrorException {
    try {
      
      TGetResultSetMetadataResp resp = getResultSetMetadataInternal(context);

      if (null == resp.getSchema()) {
        return new ArrayList<ColumnMetadata>();
      }
      
      ArrayList<ColumnMetadata> results = new ArrayList<ColumnMetadata>(resp.getSchema().getColumns().size());
      
      for(TColumnDesc tCon : resp.getSchema().getColumns()) {
        TTypeEntry typeEn = tCon.getTypeDesc().getTypes().get(0);
        if(m_settings.m_platformVersionUtils.hasIssueWithNullTypeMetadata(m_settings.m_serverVersion)){
          if(typeEn.isSetPrimitiveEntry() && 
              typeEn.getPrimitiveEntry().getType().equals(TTypeId.USER_DEFINED_TYPE)){
            //Special check for NULL expressions
            typeEn.getPrimitiveEntry().setType(TTypeId.BOOLEAN_TYPE);
          }
        }
        String fullyQualifiedTypeName = fullColumnTypeNameBuilder(typeEn);
        results.add(
            DataTypeUtilities.createColumn(
                ((HiveJDBCCommonDriver)DSIDriverSingleton.getInstance()).getCatalogName(),
                null,
                null,
                tCon.getColumnName(),
                null,
                DataTypeUtilities.mapHiveTypeToSqlType(typeEn.getPrimitiveEntry().getType()),
                fullyQualifiedTypeName,
                2,
                Nullable.NULLABLE.getIntValue(),m_settings));
      }
      return results;
      
    } catch (ErrorException gce){
      throw gce;
    } catch (Exception ex){
      String reason = "Metadata Result Set Error";
      if(null != ex.getMessage() && !ex.getMessage().isEmpty()){
        reason += ": "+ex.getMessage();
      }
      ErrorException gce = 
          HiveJDBCCommonDriver.s_HiveMessages.
              createGeneralException(HiveJDBCMessageKey.HIVE_METADATA_RESULTSET_ERR.name(), reason);
      gce.initCause(ex);
      throw gce;
    }
  }

  protected HiveExecutionContext createExecutionContext() {
    return new HiveExecutionContext(m_settings);
  }

  protected TGetResultSetMetadataResp getResultSetMetadataInternal(HiveOperationContext context) throws
      TException, OperationCanceledException, ErrorException {
    LogUtilities.logFunctionEntrance(m_logger, context);

    TGetResultSetMetadataResp resp = null;

    try {
      // call getResultSetMetadata unless we already have it
      if (context.m_hasDRGetRsmdResp) {
        LogUtilities.logDebug("Using result set metadata from direct results response", m_logger);
        resp = context.m_directResults.getResultSetMetadata();
      } else {
        TGetResultSetMetadataReq getResultSetMetadataReq = new TGetResultSetMetadataReq();
        getResultSetMetadataReq.setOperationHandle(context.getOperationHandle());
        resp = m_client.GetResultSetMetadata(getResultSetMetadataReq);
      }

      if (TStatusCode.ERROR_STATUS == resp.getStatus().getStatusCode()) {
        try {
          // check the status message for errors
          String status = null;
          if (null != resp.getStatus().getErrorMessage()) {
            // An error message mentioning cancellation means the operation was canceled.
            status = resp.getStatus().getErrorMessage().toUpperCase();
            if ((status.contains("CANCELED") || status.contains("CANCELLED"))) {
              throw new OperationCanceledException(101,
                  HiveJDBCMessageKey.HIVE_QUERY_EXE_CANCEL.name());
            }
          }
          throw buildExceptionFromTStatus(resp.getStatus(),
              HiveJDBCMessageKey.HIVE_METADATA_RESULTSET_ERR.name(),
              new String[]{resp.getStatus().getErrorMessage()});
        } finally {
          closeOperation(context);
        }
      }
      if ((TSparkRowSetType.ARROW_BASED_SET == resp.getResultFormat()) ||
          (TSparkRowSetType.URL_BASED_SET == resp.getResultFormat())) {
        context.m_rsMdColumns = resp.getSchema().getColumns();
        context.m_hasArrowResults = true;
      }
      context.m_isLz4Compressed = resp.isLz4Compressed();
    } catch(TTransportException tte) {
      throw handleTTransportException(tte, "GetResultSetMetadata for query \""
          + CoreUtils.redactQuery(context.m_operation, m_settings) + "\"");
    }
    return resp;
  }
  
  @Override
  public ArrayList<HiveCommonSchemasMetadataSourceRow> getSchemas(
      Map<MetadataSourceColumnTag, String> searchPatterns,
      ArrayList<String> searchArgs, HiveJDBCStatement statement)
      throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger);
    
    String[] apiPatterns = parseFilters(searchPatterns, searchArgs);
    String inCatalog = apiPatterns[0];
    String defaultCatalog = getCurrentCatalog();
    ArrayList<HiveCommonSchemasMetadataSourceRow> retSchemas = 
        new ArrayList<HiveCommonSchemasMetadataSourceRow>();    
    
    if (m_settings.m_getSchemasWithQuery || 
        m_settings.m_connDBType.equalsIgnoreCase("Impala")) {
      try {
        if (m_settings.m_forceCurrentCatalogOnlyForCatalogFunc &&
            isNonCurrentCatalog(defaultCatalog, inCatalog)) {
          return retSchemas;
        }
        ArrayList<String> schemaList = runCatalogFunction("SHOW DATABASES", 0);
        for (String schema: schemaList) {
            retSchemas.add(new HiveCommonSchemasMetadataSourceRow(
                    defaultCatalog, schema));
        }
        return retSchemas;
      } catch (Exception ex) {
        if(MetadataUtils.checkForCommunicationLinkFailure(ex)){
          throw (ErrorException)ex;
        } else {
          ErrorException gce = 
              HiveJDBCCommonDriver.s_HiveMessages.
              createGeneralException(HiveJDBCMessageKey.HIVE_METADATA_SCHEMA_ERR.name(), "Schema Metadata Error");
          gce.initCause(ex);
          throw gce;
        }
      }
    }
    
    HiveSchemaContext schemasContext = null;
    TOperationHandle operationHandle = null;

    boolean useAsync = m_settings.m_enableAsyncModeForMetadataOperation 
        &&  m_settings.m_platformVersionUtils.supportsAsyncModeForMetadataOperation(m_settings);
    synchronized(this) {
      try {
        TGetSchemasReq getSchemasReq = new TGetSchemasReq();
        TGetSchemasResp getSchemasResp = new TGetSchemasResp();
        
        boolean multiCatalogEnabled = isMultiCatalogEnabled();
        if(multiCatalogEnabled){
          if(null != inCatalog){
            getSchemasReq.setCatalogName(inCatalog);
            getSchemasReq.setCatalogNameIsSet(true);
          }
        } else {
          getSchemasReq.setCatalogName(defaultCatalog);
          getSchemasReq.setCatalogNameIsSet(true);
        }
        getSchemasReq.setSessionHandle(m_settings.m_openSessionResp.getSessionHandle());
        getSchemasReq.setSessionHandleIsSet(true);
        if (m_enableDirectResults) {
          getSchemasReq.setGetDirectResults(new TSparkGetDirectResults(m_settings.m_rowsFetchedPerBlock));
        }
        
        if(useAsync) {
          getSchemasReq.setRunAsyncIsSet(true);
          getSchemasReq.setRunAsync(true);
        }
        
        synchronized(this){
          getSchemasResp = m_client.GetSchemas(getSchemasReq);
        }
        operationHandle = getSchemasResp.getOperationHandle();
        checkIfRespNull(getSchemasResp, "GetSchemas");
        checkResponseStatus(getSchemasResp.getStatus(), "GetSchemas");
        if(null == operationHandle){
          throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
              HiveJDBCMessageKey.API_CALL_ERR.name(), new String[]{"getSchemas", String.valueOf("Unknown"), String.valueOf("Unknown")});
        }
        
        TFetchResultsReq fetchResultsReq = new TFetchResultsReq();
        fetchResultsReq.setOperationHandle(operationHandle);
        
        schemasContext = new HiveSchemaContext(m_settings, getSchemasResp);
        schemasContext.m_fetchResultsReq = fetchResultsReq;
        schemasContext.m_hasOpenOperation = true;
        if(getSchemasResp.isSetDirectResults()){
          schemasContext.handleDirectResultsResp(m_logger, getSchemasResp.getDirectResults());
        }
        
        storeQueryId(schemasContext, statement);
        if (useAsync) {
          schemasContext = (HiveSchemaContext)pollForOperationCompletion(schemasContext);
        }
        RowsetBuffer<HiveServer2BaseBuffer> srsb = makeRowsetBuffer(schemasContext);
        
        List<String> schemaList;
        List<String> catalogList;
        do {
          fetchNRows(schemasContext, srsb, m_settings.m_rowsFetchedPerBlock);
          schemaList = srsb.getBuffer().getStringColumn(0);
          catalogList = srsb.getBuffer().getStringColumn(1);
          for(int i=0; srsb.getBuffer().getNumRowsInBuffer() > i; i++) {
              if (!m_settings.m_forceCurrentCatalogOnlyForCatalogFunc ||
                  !mismatchedCatalogOrTempCatalog(defaultCatalog, catalogList.get(i))) { 
                retSchemas.add(new HiveCommonSchemasMetadataSourceRow(multiCatalogEnabled 
                            ? catalogList.get(i) : defaultCatalog, schemaList.get(i)));
              }
          }
        } while(schemasContext.m_serverHasMoreRows);
      } catch (TTransportException tte) {
        throw handleTTransportException(tte, "GetSchemas");
      } catch(ErrorException ex){
        throw handleInvalidSessionIdErrorException(ex, "GetSchemas", null, 3);
      } catch(Exception ex){
        ErrorException gce = 
            HiveJDBCCommonDriver.s_HiveMessages.
            createGeneralException(HiveJDBCMessageKey.HIVE_METADATA_SCHEMA_ERR.name(), "Schema Metadata Error");
        gce.initCause(ex);
        throw gce;
      } finally {
        if (null == schemasContext) {
          safeCloseOperation(operationHandle);
        } else {
          closeOperation(schemasContext);
        }
      }
      return retSchemas;
    }
  }

  @Override
  public short getStringColumnSize(){
    return m_settings.m_stringColumnSize;
  }

}
