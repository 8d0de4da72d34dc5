package com.amazon.impala.hivecommon.api;

import com.amazon.impala.dsi.core.impl.DSIDriverSingleton;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.amazon.impala.dsi.exceptions.OperationCanceledException;
import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.core.CoreUtils;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.amazon.impala.hivecommon.core.HiveJDBCStatement;
import com.amazon.impala.hivecommon.dataengine.HiveJDBCPlaceholderTable;
import com.amazon.impala.hivecommon.dataengine.metadata.HiveCommonTablesMetadataSourceRow;
import com.amazon.impala.hivecommon.dataengine.metadata.MetadataUtils;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCExceptionUtils;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.amazon.impala.hivecommon.utils.HeartBeatThread;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchOrientation;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchResultsReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetOperationStatusReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetOperationStatusResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetResultSetMetadataReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetTablesReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetTablesResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TOperationHandle;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TOperationState;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TRenewDelegationTokenReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TRenewDelegationTokenResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TSparkGetDirectResults;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TStatusCode;
import com.amazon.impala.jdbc42.internal.apache.thrift.TException;
import com.amazon.impala.jdbc42.internal.apache.thrift.transport.TTransportException;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;
import com.amazon.impala.support.exceptions.ExceptionType;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HS2Client extends HiveClientBase<HiveServer2BaseBuffer> implements IHiveHS2BufferFactory
{
    public HiveJDBCSettings m_settings;
    protected ILogger m_logger;
    protected HS2ClientWrapper m_client;
    protected IWarningListener m_warningListener;
    private boolean m_enableDirectResults = false;
    private boolean m_enableArrow = false;
    private HeartBeatThread m_heartBeatThread;
    
    @Override
    public HiveJDBCPlaceholderTable getTable(String catalog, String schemaFilter, String tableName,
            HiveJDBCStatement statement) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        
        //Platforms that do not support catalogs, return null if one is passed
        if (!isMultiCatalogEnabled() && isNonPlatformCatalog(catalog))
        {
            return null;
        }
        
        if (null == schemaFilter || schemaFilter.equals(""))
        {
            schemaFilter = getCurrentSchema();
        }
        
        ArrayList<HiveCommonColumnMetadata> columns = getColumns(catalog, schemaFilter, tableName, statement);
        if (null == columns || columns.isEmpty())
        {
            return null;
        }
        else        
        {   
            return new HiveJDBCPlaceholderTable(columns);
        }
    }

    @Override
    public ArrayList<HiveCommonTablesMetadataSourceRow> getTables(String catalog, String schemaFilter)
            throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        
        ArrayList<HiveCommonTablesMetadataSourceRow> retVal 
            = new ArrayList<HiveCommonTablesMetadataSourceRow>();
        
        if (null == catalog)
        {
            catalog = this.getCurrentCatalog();
        }
        
        if (null == schemaFilter || schemaFilter.equals(""))
        {
            schemaFilter = this.getCurrentSchema();
        }
        
        String getTablesCmd = "SHOW TABLES in " + quoteIdentifier(schemaFilter);
        
        try
        {
            ArrayList<String> tableNames 
                = runCatalogFunction(getTablesCmd, m_settings.m_tableNameColIndex);
            
            String tableType = "TABLE";
                
            // Build the metadata rows for the output
            for (String tableNme: tableNames)
            {
                HiveCommonTablesMetadataSourceRow newTableRow = new HiveCommonTablesMetadataSourceRow(
                        catalog, 
                        schemaFilter, 
                        tableNme, 
                        tableType,
                        null
                    );
                retVal.add(newTableRow);
            }
            
        }
        catch (Exception e)
        {   
            //Communication failures are rethrown; anything else is only reported as a warning.
            if (MetadataUtils.checkForCommunicationLinkFailure(e))
            {
                throw (ErrorException)e;
            }
            else
            {
                postGeneralWarning(e);
                HiveJDBCExceptionUtils.logException(e, m_logger);
            }
            
            
        }
        return retVal;
    }
                
    /**
     * Retrieves the tables matching the given filters through the GetTables thrift call.
     */
    @Override
    public ArrayList<HiveCommonTablesMetadataSourceRow> getTables(Map<MetadataSourceColumnTag, String> identifierContext,
                ArrayList<String> tableTypes, HiveJDBCStatement statement) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        
        //Tables are fetched with a query instead when configured so.
        if (m_settings.m_getTablesWithQuery)
        {
            return null;
        }
        
        String inputCatalogName = this.getCurrentCatalog();
              
        //Extract catalog, schema, table from parameters.
        String[] sources = parseFilters(identifierContext, tableTypes);

        String catalogMemberName = sources[0];  //schema in Hive (if isSwitchRestrict())
        String schemaMemberName = sources[1];   //catalog in Hive (if isSwitchRestrict())
        String tableMemberName = sources[2];
        
        if (isSwitchRestrict())
        {
            schemaMemberName = catalogMemberName;
            catalogMemberName = sources[1];
        }
        
        ArrayList<HiveCommonTablesMetadataSourceRow> retVal 
            = new ArrayList<HiveCommonTablesMetadataSourceRow> ();
        
        TOperationHandle operationHandle = null;
        HiveTableContext hiveCatalogContext = null;
        try
        {
            //Configuration request
            TGetTablesReq thriftRequest = new TGetTablesReq();
            thriftRequest.setSessionHandle(m_settings.m_openSessionResp.getSessionHandle());
            boolean enableMultiCatalog = isMultiCatalogEnabled();
            if (enableMultiCatalog && (null != catalogMemberName))
            {
                thriftRequest.setCatalogName(catalogMemberName);
                thriftRequest.setCatalogNameIsSet(true);
            }
            
            if (null != schemaMemberName)
            {
                thriftRequest.setSchemaName(schemaMemberName);
                thriftRequest.setSchemaNameIsSet(true);
            }

            if (null != tableMemberName)
            {
                thriftRequest.setTableName(tableMemberName);
                thriftRequest.setTableNameIsSet(true);
            }

            if (m_enableDirectResults)
            {
                thriftRequest.setGetDirectResults(new TSparkGetDirectResults(m_settings.m_rowsFetchedPerBlock));
            }
            
            //Is async mode enabled for metadata operation
            boolean isGetTablesAsync = ((m_settings.m_enableAsyncModeForMetadataOperation)
                    && (m_settings.m_platformVersionUtils.supportsAsyncModeForMetadataOperation(m_settings)));
           
            if (isGetTablesAsync)
            {
                thriftRequest.setRunAsyncIsSet(true);
                thriftRequest.setRunAsync(true);
            }
            
            TGetTablesResp getTablesResp = null;
            synchronized(this)
            {
                getTablesResp = m_client.GetTables(thriftRequest);
            }

            operationHandle = getTablesResp.getOperationHandle();

            TGetResultSetMetadataReq fetchMetadataRequest = new TGetResultSetMetadataReq();
            fetchMetadataRequest.setOperationHandle(getTablesResp.getOperationHandle());

            checkIfRespNull(getTablesResp, "GetTables");
            checkResponseStatus(getTablesResp.getStatus(), "GetTables");

            if (operationHandle == null)
            {
                throw HiveJDBCCommonDriver.
                    s_HiveMessages.createGeneralException(
                        HiveJDBCMessageKey.API_CALL_ERR.name(), new String[] {"getTables", "Unknown", "Unknown"});
            }

            TFetchResultsReq fetchResultRequest = new TFetchResultsReq();
            fetchResultRequest.setOperationHandle(operationHandle);
            hiveCatalogContext = new HiveTableContext(m_settings, getTablesResp);
            hiveCatalogContext.m_fetchResultsReq = fetchResultRequest;
            hiveCatalogContext.m_hasOpenOperation = true;

            if (getTablesResp.isSetDirectResults())
            {
                // Direct results already carry the first results with the GetTables response.
                hiveCatalogContext.handleDirectResultsResp(m_logger, getTablesResp.getDirectResults());
            }
            
            //Query id logging
            storeQueryId(hiveCatalogContext, statement);

            //If async mode executed, poll for completion
            if (isGetTablesAsync)
            {
                hiveCatalogContext = (HiveTableContext)pollForOperationCompletion(hiveCatalogContext);
            }

            RowsetBuffer<HiveServer2BaseBuffer> rowSetBuffer = makeRowsetBuffer(hiveCatalogContext);

            do
            {
                fetchNRows(hiveCatalogContext, rowSetBuffer, m_settings.m_rowsFetchedPerBlock);
                List<String> catalogMetadata = rowSetBuffer.getBuffer().getStringColumn(0);
                List<String> tableMetadata   = rowSetBuffer.getBuffer().getStringColumn(2);
                List<String> tableTypeColumn = rowSetBuffer.getBuffer().getStringColumn(3);
                List<String> remarks = rowSetBuffer.getBuffer().getStringColumn(4);
                List<String> schemaMetadata  = rowSetBuffer.getBuffer().getStringColumn(1);

                for (int i = 0; rowSetBuffer.getBuffer().getNumRowsInBuffer() > i; i++)
                {
                    //Extract the metadata for the row 
                    String dsiCatalogName = catalogMetadata.get(i); //This is Hive catalog
                    
                    // When restricted to the current catalog, skip rows from other or temporary catalogs.
                    if (m_settings.m_forceCurrentCatalogOnlyForCatalogFunc &&
                        mismatchedCatalogOrTempCatalog(inputCatalogName, dsiCatalogName))
                    {
                        continue;
                    }
                    
                    //Build metadata object & add to buffer
                    String actualTableType = tableTypeColumn.get(i);

                    //Map an empty table type to TABLE when configured so.
                    if (actualTableType.isEmpty() && m_settings.m_mapEmptyTableTypeToTable) 
                    {
                        actualTableType = "TABLE";
                    }
                    
                    boolean supportsRemarks = m_settings.m_platformVersionUtils.supportsGetTablesAPIComments(
                            m_settings.m_serverVersion);
                    HiveCommonTablesMetadataSourceRow newTableRow = new HiveCommonTablesMetadataSourceRow(
                        enableMultiCatalog ? dsiCatalogName : inputCatalogName, 
                        schemaMetadata.get(i), 
                        tableMetadata.get(i), 
                        actualTableType,
                        supportsRemarks ? remarks.get(i) : null
                    );
                    
                    retVal.add(newTableRow);  
                }
            }
            while(hiveCatalogContext.m_serverHasMoreRows);
            //Finished adding catalog info to the list.
            return retVal;
        }
        catch (TTransportException transportException)
        {
            throw handleTTransportException(transportException, "GetTables"); 
        }
        catch (Exception e)
        {
            reopenSessionOnInvalidSessionIdError(e, 3);
            postGeneralWarning(e);

            HiveJDBCExceptionUtils.logException(e, m_logger);
            return new ArrayList<HiveCommonTablesMetadataSourceRow>();
        }
        finally
        {
            if (null == hiveCatalogContext)
            {
                safeCloseOperation(operationHandle);
            }
            else
            {
                closeOperation(hiveCatalogContext);
            }
        }
    }    
           
    @Override
    public IWarningListener getWarningListener() 
    {
        return m_warningListener;
    }
    
    @Override
    public boolean isArrowEnabled() 
    {
        return m_enableArrow;
    }

    @Override
    public boolean isMultiCatalogEnabled()
    {
        return m_settings.m_enableMultiCatalog;
    }
    
    @Override
    public boolean isSwitchRestrict()
    {
        return m_settings.m_switchCataANDSchema;
    }

    @Override
    public boolean isSessionValid()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        
        try
        {
            getServerVersion();
        } 
        catch (ErrorException ex)
        {
            HiveJDBCExceptionUtils.logException(ex, m_logger);

            return false;   
        }
        
        return true;
    }

    public boolean IsSupportPrimaryKeysForeignKeys()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        
        return m_settings.m_platformVersionUtils.supportsGetPrimaryForeignKeyAPI(m_settings);
    }

    @Override
    public HiveServer2BaseBuffer makeHS2Buffer(HiveOperationContext operationContext) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, operationContext);
        
        HiveServer2BaseBuffer retVal;
        if (operationContext.m_hasArrowResults)
        {
            // Arrow buffers are created by the driver.
            retVal = ((HiveJDBCCommonDriver)DSIDriverSingleton.getInstance()).createArrowBuffer(
                m_logger, 
                operationContext.m_rsMdColumns,
                operationContext.m_isLz4Compressed,
                m_settings 
            );
        }
        else if (isAtLeastV6ProtocolSession())
        {
            retVal = new HS2v6Buffer(m_logger, m_settings, operationContext);
        }
        else if (m_settings.m_isEnableDataWrapperMaterialization)
        {
            HS2Buffer baseBuffer = new HS2Buffer(
                m_logger,
                m_settings);
            retVal = new MaterializedHS2Buffer(
                m_logger,
                m_settings,
                baseBuffer,
                operationContext);
        }
        else
        {
            retVal = new HS2Buffer(
                m_logger,
                m_settings);
        }
        
        return retVal;
    }
        
    @Override
    public RowsetBuffer<HiveServer2BaseBuffer> makeRowsetBuffer(HiveOperationContext operationContext) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, operationContext);
                
        return new RowsetBuffer<HiveServer2BaseBuffer>(makeHS2Buffer(operationContext));
    }
    
    public int operationHandleCountInHeartbeatThread() 
    {
        LogUtilities.logFunctionEntrance(m_logger);
        int size = 0;
        if(m_heartBeatThread != null) 
        {
            size = m_heartBeatThread.countOperationHandle();
        }
        else
        {
            throw new RuntimeException("Heartbeat thread should not contains operation handle after execution of query.");
        }
        
        return size;
    }    

    public HiveOperationContext pollForOperationCompletion(HiveOperationContext operationContext) throws ErrorException
    {
        if (operationContext.isCanceled())
        {
            cancelOperation(operationContext);
            throw new OperationCanceledException(
                    101, 
                    HiveJDBCMessageKey.HIVE_OP_CANCEL.name()
                );
        }
        
        try
        {
            TGetOperationStatusReq operationStatusReq = new TGetOperationStatusReq();
            
            if (null == operationContext.getOperationHandle())
            {
                throw HiveJDBCCommonDriver.
                    s_HiveMessages.createGeneralException(
                        HiveJDBCMessageKey.HIVE_QUERY_NULL_OPERATION_HANDLE.name(), 
                        new String[] {CoreUtils.redactQuery(operationContext.m_operation, m_settings)} 
                    );
            }
            
            operationStatusReq.setOperationHandle(operationContext.getOperationHandle());
            operationStatusReq.setOperationHandleIsSet(true);

            TGetOperationStatusResp operationStatusResp;
            
            if (operationContext.m_hasDROperationStatusResp)
            {
                // The operation status came with the direct results.
                operationStatusResp = operationContext.m_directResults.getOperationStatus();

                LogUtilities.logDebug(
                        "DirectResults operationStatus: " +
                        ((TOperationState.FINISHED_STATE == operationStatusResp.getOperationState())
                             ? "Finished" : "Not finished"), m_logger);
            }
            else
            {
                operationStatusResp = m_client.GetOperationStatus(operationStatusReq);
                checkNumModifiedRows(operationStatusResp, operationContext);
            }
            
            //Keep calling get operation status until it either completes, is cancelled
            //(internal or external), or has an error
            while (!(operationContext.isCanceled()) && !(operationContext.m_isExecutionComplete))
            {
                checkResponseStatus(
                        operationStatusResp.getStatus(), 
                        HiveJDBCMessageKey.HIVE_QUERY_EXE_ERR_FROM_SERVER.name(),
                        new String[] {
                            String.valueOf(operationStatusResp.getErrorCode()),
                            operationStatusResp.getSqlState(),
                            CoreUtils.redactQuery(operationContext.m_operation, m_settings),
                            operationStatusResp.isSetErrorMessage() 
                            ? operationStatusResp.getErrorMessage() : "No error message available from the server"
                        }
                    );
                    if (TStatusCode.SUCCESS_STATUS == operationStatusResp.getStatus().getStatusCode()
                    || TStatusCode.SUCCESS_WITH_INFO_STATUS == operationStatusResp.getStatus().getStatusCode())
                    {
                        switch(operationStatusResp.getOperationState())
                        {
                            case CLOSED_STATE:
                                throw HiveJDBCCommonDriver.
                                    s_HiveMessages.createGeneralException(
                                        HiveJDBCMessageKey.HIVE_QUERY_EXE_CLOSED_SERVER.name(), 
                                        new String[] {CoreUtils.redactQuery(operationContext.m_operation, m_settings)} 
                                    );
                            case CANCELED_STATE:
                                throw HiveJDBCCommonDriver.
                                    s_HiveMessages.createGeneralException(
                                        HiveJDBCMessageKey.HIVE_QUERY_EXE_CANCEL_SERVER.name(), 
                                        new String[] { CoreUtils.redactQuery(operationContext.m_operation, m_settings)} 
                                    );

                            case ERROR_STATE:    
                                safeCloseOperation(operationContext.getOperationHandle());
                                throw this.buildExceptionFromTStatusSqlState(
                                    operationStatusResp.getSqlState(), 
                                    HiveJDBCMessageKey.HIVE_QUERY_EXE_ERR_FROM_SERVER.name(), 
                                    new String[] {
                                        String.valueOf(operationStatusResp.getErrorCode()), 
                                        operationStatusResp.getSqlState(),
                                        CoreUtils.redactQuery(operationContext.m_operation, m_settings),
                                        operationStatusResp.isSetErrorMessage() 
                                            ? operationStatusResp.getErrorMessage() 
                                                : "No error message available from the server"
                                    });

                            case UKNOWN_STATE:
                                throw HiveJDBCCommonDriver.
                                    s_HiveMessages.createGeneralException(
                                        HiveJDBCMessageKey.HIVE_QUERY_EXE_INVALID_STATE.name(), 
                                        new String[] {CoreUtils.redactQuery(operationContext.m_operation, m_settings)} 
                                    );

                            case FINISHED_STATE:
                                operationContext.m_isExecutionComplete = true; 
                                break;
                                
                            case PENDING_STATE:
                            case RUNNING_STATE:
                            case INITIALIZED_STATE:
                                //Support timeout on query execution when in progress
                                timeoutCheck(operationContext); 

                                try 
                                {
                                    Thread.sleep(m_settings.m_asyncExecPollInterval);

                                }
                                catch (InterruptedException e)
                                {
                                    Thread.currentThread().interrupt();

                                    if (operationContext.isCanceled()) 
                                    {
                                        continue;
                                    }
                                }
                                
                                //Get the latest status
                                operationStatusResp = m_client.GetOperationStatus(operationStatusReq);
                                checkNumModifiedRows(operationStatusResp, operationContext);
                                
                                break;
                            default:
                                throw HiveJDBCCommonDriver.
                                    s_HiveMessages.createGeneralException(
                                        HiveJDBCMessageKey.HIVE_QUERY_EXE_INVALID_STATE.name(), 
                                        new String[] {CoreUtils.redactQuery(operationContext.m_operation, m_settings)} 
                                    );
                        } //End Switch
                    }
                    else if (TStatusCode.INVALID_HANDLE_STATUS == operationStatusResp.getStatus().getStatusCode())
                    {
                        throw HiveJDBCCommonDriver.
                            s_HiveMessages.createGeneralException(
                                HiveJDBCMessageKey.HIVE_QUERY_INVALID_OPERATION_HANDLE.name(), 
                                new String[] {CoreUtils.redactQuery(operationContext.m_operation, m_settings)} 
                            );

                    }
                    else if (TStatusCode.STILL_EXECUTING_STATUS == operationStatusResp.getStatus().getStatusCode())
                    {
                        //Support timeout on query execution when in progress
                        timeoutCheck(operationContext); 

                        Thread.sleep(m_settings.m_asyncExecPollInterval);
                        
                        operationStatusResp = m_client.GetOperationStatus(operationStatusReq);
                    }
                    else               
                    {
                        throw HiveJDBCCommonDriver.
                            s_HiveMessages.createGeneralException(
                                HiveJDBCMessageKey.HIVE_QUERY_EXE_UNRECOGNIZED_STATUS_CODE.name(), 
                                new String[] {CoreUtils.redactQuery(operationContext.m_operation, m_settings)} 
                            );
                    }
            } //End While
            
            if (operationContext.isCanceled())
            {
                cancelOperation(operationContext);
                throw new OperationCanceledException(
                        101, 
                        HiveJDBCMessageKey.HIVE_OP_CANCEL.name()
                    );
            }
            else if (!operationContext.m_isManualCanceled.get() && operationContext.m_isExecutionComplete)
            {
                operationContext.m_fetchResultsReq = new TFetchResultsReq();
                operationContext.m_fetchResultsReq.setOrientation(TFetchOrientation.FETCH_NEXT);
                operationContext.m_fetchResultsReq.setOperationHandle(operationContext.getOperationHandle());
                operationContext.m_hasOpenOperation = true;
            }
            
            checkNumModifiedRows(operationStatusResp, operationContext);
            
            //Only use heartbeat if there is an open operation and we don't already have the result (e.g. from direct results).
            if (m_settings.m_isEnableHeartBeat && operationContext.m_hasOpenOperation && !(operationContext.m_hasRowcountResult) &&
                (   //If the direct results already closed the operation, there is nothing to keep alive.
                (null == operationContext.m_directResults) || (!operationContext.m_directResults.isSetCloseOperation())
                ))
            {
                getHeartBeatThread().addOperationHandle(operationContext.m_fetchResultsReq.getOperationHandle());

                operationContext.m_heartbeatRegistered = true;
            }
        } 
        catch (TTransportException e)
        {
            LogUtilities.logError(e, m_logger);
            
            ErrorException retException;
            if (null != e.getCause() && e.getCause() instanceof SocketTimeoutException)
            {
                if (0 != operationContext.m_timeoutVal)
                {
                    retException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                        HiveJDBCMessageKey.QUERY_TIMEOUT_ERR.name(), 
                        new String[] {CoreUtils.redactQuery(operationContext.m_operation, m_settings)}, 
                        e, ExceptionType.TIME_OUT
                        );

                }
                else
                {
                    //Non query timout exec socket exception    
                    retException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                        HiveJDBCMessageKey.CONN_STMT_EXEC_SOCKETTIMEOUT_ERR.name(), 
                        new String[] {CoreUtils.redactQuery(operationContext.m_operation, m_settings)}, 
                        e
                    );
                }
            }
            else 
            {
                retException = handleTTransportException(e, 
                    "GetOperationStatus for query \"" + CoreUtils.redactQuery(operationContext.m_operation, m_settings) + "\""
                    );
            }
            
            throw retException;
        }
        catch (ErrorException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            if (e instanceof InterruptedException)
            {
                Thread.currentThread().interrupt();
            }
            
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.HIVE_QUERY_EXE_ERR_GENERAL.name(), 
                new String[] {
                    "HY000", 
                    CoreUtils.redactQuery(
                        operationContext.m_operation, 
                        m_settings
                    ), 
                    e.getMessage()
                }, 
                e
            );
        }
        
        return operationContext;
    }
    
    public void renewDelegationToken(String delegationTokenStr) throws ErrorException 
    {
        LogUtilities.logFunctionEntrance(m_logger);
        
        TRenewDelegationTokenReq req = new TRenewDelegationTokenReq(
                m_settings.m_openSessionResp.getSessionHandle(), delegationTokenStr);
        
        try 
        {
            TRenewDelegationTokenResp resp = m_client.RenewDelegationToken(req);
            checkResponseStatus(resp.getStatus(), HiveJDBCMessageKey.RENEW_DELEGATION_TOKEN_ERR.name(),
                    new String[] {resp.getStatus().toString(), delegationTokenStr});
        
        } 
        catch (TException e) 
        {
            ErrorException ee = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.RENEW_DELEGATION_TOKEN_ERR.name(), 
                new String[] {e.getMessage(), delegationTokenStr});
            ee.initCause(e);
            throw ee;
        }
    }
    
    /**
     * Quotes the given name as a HiveQL identifier, doubling any embedded backticks.
     */
    private static String quoteIdentifier(String name)
    {
        return "`" + name.replace("`", "``") + "`";
    }
    
    /**
     * Remove operationHandle from heartbeat thread.
     */
    @Override
    public void removeOperationHandleFromHeartbeatThread(HiveOperationContext context) throws ErrorException 
    {
        if (null != m_heartBeatThread && null != context.m_fetchResultsReq)
        {
            m_heartBeatThread.removeOperationHandle(context.m_fetchResultsReq.getOperationHandle());
        }
    }
}
