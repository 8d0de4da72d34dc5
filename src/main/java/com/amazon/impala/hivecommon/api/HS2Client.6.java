package com.amazon.impala.hivecommon.api;
import com.amazon.impala.dsi.exceptions.OperationCanceledException;
import com.amazon.impala.hivecommon.AuthMech;
import com.amazon.impala.hivecommon.DownloadableResultSettings;
import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.TransportMode;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.amazon.impala.hivecommon.core.HiveJDBCStatement;
import com.amazon.impala.hivecommon.dataengine.HiveJDBCNativeQueryExecutor;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCExceptionUtils;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseImpalaOperationReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseImpalaOperationResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseOperationReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseOperationResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseSessionReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseSessionResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TDmlResult;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TExecuteStatementReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TExecuteStatementResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetInfoType;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetOperationStatusResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TNamespace;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TOpenSessionReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TOperationHandle;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TProtocolVersion;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TSparkGetDirectResults;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TStatus;
import com.amazon.impala.jdbc42.internal.apache.thrift.TApplicationException;
import com.amazon.impala.jdbc42.internal.apache.thrift.TException;
import com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TProtocol;
import com.amazon.impala.jdbc42.internal.apache.thrift.transport.TTransportException;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.Warning;
import com.amazon.impala.support.WarningCode;
import com.amazon.impala.support.exceptions.ErrorException;
import com.amazon.impala.support.exceptions.ExceptionType;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

public class HS2Client extends HiveClientBase<HiveServer2BaseBuffer>  implements IHiveHS2BufferFactory {

    public HiveJDBCSettings m_settings;
    private static final TProtocolVersion DEFAULT_HIVE_CLI_SERVICE_PROTOCOL = TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V1;

    protected ILogger m_logger;
    protected HS2ClientWrapper m_client;
    protected IWarningListener m_warningListener;
    private boolean m_enableDirectResults = false;
    private boolean m_enableArrow = false;
    private BlockingQueue<HiveOperationContext> m_contextQueue;
    private RetreiveLogRunnable m_retreiveLogRunnable;

    protected void safeCloseOperation(TOperationHandle tOperationHandle) throws ErrorException {
        TStatus status = null;
        final String operationName = "CloseOperation";

        try {
            if (null != tOperationHandle) {
                TCloseOperationReq closeReq = new TCloseOperationReq();
                closeReq.setOperationHandle(tOperationHandle);
                TCloseOperationResp closeResp = m_client.CloseOperation(closeReq);
                checkIfRespNull(closeResp, operationName);
                status = closeResp.getStatus();
                checkResponseStatus(status, operationName);
            }
        } catch (TTransportException tTransportException) {
            throw handleTTransportException(tTransportException, operationName);
        } catch (ErrorException e) {
            HiveJDBCExceptionUtils.logException(e, m_logger);
            if (null != status) {
                m_warningListener.postWarning(buildWarningFromTStatus(
                        HiveJDBCMessageKey.HIVE_OPERATION_CLOSING_ERR.name(), status));
            }
        } catch (Exception thriftException) {
            postGeneralWarning(thriftException);
            HiveJDBCExceptionUtils.logException(thriftException, m_logger);
        }
    }

    protected void safeCloseSession() throws ErrorException {
        final String methodName = "CloseSession";
        try {
            TCloseSessionReq closeReq = new TCloseSessionReq();
            closeReq.setSessionHandle(m_settings.m_openSessionResp.getSessionHandle());
            closeReq.setSessionHandleIsSet(true);
            TCloseSessionResp closeResp = m_client.CloseSession(closeReq);
            checkIfRespNull(closeResp, methodName);
            checkResponseStatus(closeResp.getStatus(), methodName);
        } catch (TTransportException thriftException) {
            throw handleTTransportException(thriftException, methodName);
        } catch (Exception e) {
            postGeneralWarning(e);
            HiveJDBCExceptionUtils.logException(e, m_logger);
        }
    }

    protected ErrorException buildExceptionFromTStatus(TStatus status, String errorMessageKey, String[] errorParams) {
        String sqlState = null;
        if (status.isSetSqlState()) {
            sqlState = status.getSqlState();
        }

        return buildExceptionFromTStatusSqlState(sqlState, errorMessageKey, errorParams);
    }

    protected ErrorException buildExceptionFromTStatusSqlState(String sqlState, String errorMessageKey, String[] errorParams) {
        ErrorException errorException;
        if (!m_settings.m_useSqlStateFromServer || null == sqlState || 5 != sqlState.length()) {
            errorException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(errorMessageKey, errorParams);
        } else {
            errorException = HiveJDBCCommonDriver.s_HiveMessages.createCustomException(sqlState, errorMessageKey, errorParams);
        }
        return errorException;
    }

    protected HS2ClientWrapper createHS2ClientWrapper(TProtocol protocol) throws ErrorException {
        HS2ClientWrapper hs2ClientWrapper;
        if (AuthMech.OAUTH_2 == m_settings.m_authMech) {
            hs2ClientWrapper = fetchOauthClientWrapper(protocol, m_logger);
        } else if (AuthMech.SAML_2_0 == m_settings.m_authMech) {
            hs2ClientWrapper = new HS2SSOSAMLClientWrapper(protocol, m_logger, m_settings);
        } else {
            hs2ClientWrapper = new HS2ClientWrapper(protocol, m_logger, m_settings);
        }

        if (m_settings.m_enableErrorEmulation) {
            hs2ClientWrapper = new HS2ClientWrapperTester(protocol, m_logger,
                    m_settings.m_thriftHTTPSettings, hs2ClientWrapper, m_settings);
        }

        return hs2ClientWrapper;
    }

    private Warning buildWarningFromTStatus(String key, TStatus status) {
        if (null != status.getInfoMessages() && status.getInfoMessages().size() > 0) {
            String[] info = new String[status.getInfoMessages().size()];
            status.getInfoMessages().toArray(info);
            return new Warning(WarningCode.GENERAL_WARNING, 101, key, info);
        }

        String[] info = new String[]{status.getErrorMessage(), Integer.toString(status.getErrorCode())};
        return new Warning(WarningCode.GENERAL_WARNING, 101, key, info);
    }

    private void checkNumModifiedRows(TGetOperationStatusResp opStatusResp, HiveOperationContext context)
            throws TException, ErrorException {
        if (m_settings.m_supportsNumRowsModified && opStatusResp.isSetNumModifiedRows()) {
            context.m_rowCount = opStatusResp.getNumModifiedRows();
            return;
        }

        // CloseImpalaOperation returns rowcount for all DML query.
        if (!(context.m_hasOpenOperation &&
                context.m_isExecutionComplete &&
                m_settings.m_supportsDMLResults &&
                context.m_hasRowcountResult
        )) {
            return;
        }

        // get num rows from CloseImpalaOperation
        try {
            TCloseImpalaOperationReq closeImpalaReq = new TCloseImpalaOperationReq(context.getOperationHandle());
            TCloseImpalaOperationResp closeImpalaResp = m_client.CloseImpalaOperation(closeImpalaReq);
            checkResponseStatus(closeImpalaResp.getStatus(), "closeImpalaOperation");
            context.m_hasOpenOperation = false;
            if (closeImpalaResp.isSetDml_result()) {
                TDmlResult dmlResult = closeImpalaResp.getDml_result();
                if (dmlResult.isSetRows_modified()) {
                    long rowsModified = 0L;
                    for (Map.Entry<String, Long> entry : dmlResult.getRows_modified().entrySet()) {
                        LogUtilities.logTrace("Partition name: " + entry.getKey() +
                                ", Modify count: " + entry.getValue(), m_logger);
                        rowsModified += entry.getValue();
                    }
                    context.m_rowCount = rowsModified;
                }
                if (dmlResult.isSetNum_row_errors() && 0 < dmlResult.getNum_row_errors()) {
                    m_warningListener.postWarning(new Warning(WarningCode.GENERAL_WARNING, 101,
                            "The server returned " +
                                    Long.toString(dmlResult.getNum_row_errors()) +
                                    " row errors for the DML statement."));
                }
            } else {
                LogUtilities.logDebug("CloseImpalaOperation successful, but no DmlResult returned.", m_logger);
            }
        } catch (TException e) {
            if (e instanceof TApplicationException && e.getMessage().contains("CloseImpalaOperation")) {
                // The server does not know CloseImpalaOperation, so stop requesting DML results
                LogUtilities.logWarning("CloseImpalaOperation not supported, setting supportsDMLResults to false: " +
                        e.getLocalizedMessage(), m_logger);
                m_settings.m_supportsDMLResults = false;
            } else {
                throw e;
            }
        }
    }

    private TExecuteStatementReq createExecuteStatementReq() {
        TExecuteStatementReq req = new TExecuteStatementReq();

        if (m_enableDirectResults) {
            LogUtilities.logDebug("DirectResults is enabled for execution", m_logger);
            TSparkGetDirectResults directResults = new TSparkGetDirectResults(m_settings.m_rowsFetchedPerBlock);
            if(m_enableArrow) {
                directResults.setMaxBytes(m_settings.m_arrowMaxBytesPerFetch);
            }
            req.setGetDirectResults(directResults);
        }

        if (m_enableArrow) {
            // Downloadable result
            if (m_settings.m_downloadableResultSettings.m_isEnableQueryResultDownload) {
                req.setCanDownloadResult(true);
                if (m_settings.m_downloadableResultSettings.m_maxBytesPerFile != DownloadableResultSettings.MAX_BYTES_PER_FILE_IS_NOT_SET) {
                    req.setMaxBytesPerFile(m_settings.m_downloadableResultSettings.m_maxBytesPerFile);
                }
            }

            // LZ4-compressed inline results
            req.setCanDecompressLZ4Result(m_settings.m_isEnableQueryResultLZ4Compression);
            // Enable Arrow result
            req.setCanReadArrowResult(true);
        }

        return req;
    }

    private TOpenSessionReq createOpenSessionReq() {
        LogUtilities.logFunctionEntrance(m_logger);

        TOpenSessionReq req = new TOpenSessionReq();
        req.setClient_protocol(DEFAULT_HIVE_CLI_SERVICE_PROTOCOL);
        if (m_settings.m_platformVersionUtils.supportsUnsetClientProtocol()) {
            LogUtilities.logDebug("Setting client protocol as unset to get " +
                    "highest supported version by the server", m_logger);
            req.setClient_protocolIsSet(false);
            if (m_settings.m_isPassMaxProtocolVerInOpenSessionReq) {
                req.setClient_protocol_i64(m_settings.m_platformVersionUtils.getHighestClientProtocol().getValue());
            }
        } else {
            req.setClient_protocolIsSet(true);
        }

        if (null != m_settings.m_delegationUID) {
            Map<String, String> config = new HashMap<>();
            config.put(m_settings.m_platformDelegationUIDPropertyKey, m_settings.m_delegationUID);
            req.setConfiguration(config);
        }

        if (AuthMech.UIDPWD == m_settings.m_authMech &&
                TransportMode.BINARY == m_settings.m_transportMode) {
            req.setUsername(m_settings.m_username);
            req.setPassword(m_settings.m_password);
        } else if (m_settings.m_platformVersionUtils.sendUidViaOpenSessionReq(m_settings.m_authMech) &&
                null != m_settings.m_username) {
            req.setUsername(m_settings.m_username);
        }

        LogUtilities.logDebug("Setting GetInfos in the OpenSession request", m_logger);
        List<TGetInfoType> info = new ArrayList<>();
        info.add(0, TGetInfoType.CLI_DBMS_NAME);

        // If server version is not set, add CLI_DBMS_VER in the request
        if (!m_settings.m_platformVersionUtils.isServerVersionSet(m_settings.m_serverVersion)) {
            info.add(1, TGetInfoType.CLI_DBMS_VER);
        }

        req.setGetInfos(info);

        if (m_settings.m_thriftHTTPSettings.m_enableSessionTag) {
            m_settings.m_thriftHTTPSettings.setThriftSessionTag(m_logger);
        }

        String catalogToSet = null;
        String schemaToSet = null;

        if (m_settings.m_catalogSetByUser && null != m_settings.m_catalog) {
            catalogToSet = m_settings.m_catalog;
        }

        if (null != m_settings.m_Schema) {
            schemaToSet = m_settings.m_Schema;
        }

        if (null != catalogToSet || null != schemaToSet) {
            TNamespace ns = new TNamespace();
            if (null != catalogToSet) {
                ns.setCatalogName(catalogToSet);
            }

            if (null != schemaToSet) {
                ns.setSchemaName(schemaToSet);
            }

            req.setInitialNamespace(ns);
        }

        // Applies session configurations
        if (!m_settings.m_applySSPWithQueries && null != m_settings.m_sspValues) {
            for (String key : m_settings.m_sspValues.keySet()) {
                req.putToConfiguration(key, m_settings.m_sspValues.get(key));
            }
        }

        req.putToConnectionProperties("UseNativeQuery", String.valueOf(m_settings.m_useNativeQueryVal));

        // A host in the proxy ignore list is reported as not using a proxy
        if (m_settings.m_proxySettings.m_useProxy && m_settings.m_proxySettings.m_isHostInProxyIgnoreList) {
            req.putToConnectionProperties("UseProxy", "0");
        } else {
            req.putToConnectionProperties("UseProxy",
                    m_settings.m_proxySettings.m_useProxy ? "1" : "0");
        }

        // if Databricks catalog is ssp, include in the Configuration
        if (null != m_settings.m_databricksCatalogSSP) {
            req.putToConfiguration("databricks.catalog", m_settings.m_databricksCatalogSSP);
        }

        // Tell server whether client supports multiple catalogs
        req.setCanUseMultipleCatalogs(m_settings.m_requestEnableMultiCatalog);

        return req;
    }

    /**
     * Executes the given operation, polling for its completion unless skipPolling is set.
     */
    private HiveExecutionContext executeStatementInternal(String operation, IExecutorUtility executorUtility, HiveJDBCStatement statement, boolean skipPolling)
            throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);

        boolean isTimeoutSet = false;
        try {
            long queryTimeout = 0;
            boolean supportsAsync = m_settings.m_platformVersionUtils.supportsAsynchronousOperations(m_settings.m_serverVersion);

            HiveExecutionContext executionContext = createExecutionContext();
            TExecuteStatementReq exeReq = createExecuteStatementReq();
            exeReq.setSessionHandle(m_settings.m_openSessionResp.getSessionHandle());

            if (operation.startsWith("SET")) {
                final String newLineCharacter = "\n";
                final String carriageReturnChar = "\r";
                final String space = " ";
                if (!m_settings.m_platformVersionUtils.supportsNewLineCharacter(m_settings.m_serverVersion)) {
                    operation = operation.replace(newLineCharacter, space).replace(carriageReturnChar, space);
                }
            }

            exeReq.setStatement(operation);
            executionContext.m_operation = operation;

            if (supportsAsync) {
                exeReq.setRunAsyncIsSet(true);
                exeReq.setRunAsync(true);
            }

            if (m_settings.m_useNativeQuery && m_settings.m_enableNativeParameterizedQuery && m_settings.m_platformVersionUtils.supportsNativeModeParameterizedQuery(m_settings)) {
                LogUtilities.logInfo("Natived parameterized query is enabled. Setting parameters.", m_logger);
                HiveJDBCNativeQueryExecutor hiveJDBCNativeQueryExecutor = (HiveJDBCNativeQueryExecutor) executorUtility;

                if (hiveJDBCNativeQueryExecutor != null) {
                    List parameterList = hiveJDBCNativeQueryExecutor.getParameterList();
                    if (parameterList != null) {
                        exeReq.setParameters(parameterList);
                    }
                }
            }

            TExecuteStatementResp exeResp;
            synchronized (this) {
                if (null != executorUtility && 0 != executorUtility.getQueryTimeout()) {
                    queryTimeout = executorUtility.getQueryTimeout();
                    isTimeoutSet = true;
                    //  In sync operation, the RPC call to the server waits till it gets the results. For async,
                    //  the socket keeps the connection timeout
                    if (!supportsAsync) {
                        setSocketTimeout(executorUtility.getQueryTimeout());
                    } else {
                        setSocketTimeout(m_settings.m_timeout);
                    }
                } else {
                    setSocketTimeout(m_settings.m_timeout);
                }
                m_settings.m_thriftHTTPSettings.m_currentQuery = operation;

                // Check if the query is cancelled.
                if (null != executorUtility) {
                    executionContext.setStatement(executorUtility.getStatement());
                    if (executionContext.isCanceled()) {
                        throw new OperationCanceledException(101, HiveJDBCMessageKey.HIVE_OP_CANCEL.name());
                    }
                }

                exeResp = m_client.ExecuteStatement(exeReq);
                executionContext.m_executeResponse = exeResp;
            }
            if (executionContext.m_executeResponse.isSetDirectResults()) {
                executionContext.handleDirectResultsResp(m_logger, executionContext.m_executeResponse.getDirectResults());
            }

            executionContext.m_startTime = System.currentTimeMillis();
            executionContext.m_timeoutVal = queryTimeout;
            if (null != executorUtility) {
                // Let RS generator set in RS object
                executorUtility.setExeContext(executionContext);
            }

            checkResponseStatus(exeResp.getStatus(), HiveJDBCMessageKey.HIVE_QUERY_EXE_ERR_FROM_SERVER.name(),
                    new String[]{String.valueOf(exeResp.getStatus().getErrorCode()),
                            exeResp.getStatus().getSqlState(),
                            operation,
                            (exeResp.getStatus().isSetErrorMessage()) ? exeResp.getStatus().getErrorMessage() : "No error message available from the server"});

            if (m_settings.m_enableServerLogs && !m_retreiveLogRunnable.isStopSignaled()) {
                m_contextQueue.offer(executionContext);
            }

            if (executorUtility instanceof HiveJDBCNativeQueryExecutor) {
                executionContext.m_hasRowcountResult =
                        ((HiveJDBCNativeQueryExecutor) executorUtility).isRowCountQuery();
            }

            storeQueryId(executionContext, statement);
            if (skipPolling) {
                return executionContext;
            } else {
                return (HiveExecutionContext) pollForOperationCompletion(executionContext);
            }
        } catch (ErrorException e1) {
            throw handleInvalidSessionIdErrorException(e1, "ExecuteStatement", operation, 4);
        } catch (TTransportException e) {
            if (null != e.getCause() && e.getCause() instanceof SocketTimeoutException) {
                // Timed out
                if (isTimeoutSet) {
                    throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                            HiveJDBCMessageKey.QUERY_TIMEOUT_ERR.name(),
                            new String[]{operation},
                            e, ExceptionType.TIME_OUT);
                }
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                        HiveJDBCMessageKey.CONN_STMT_EXEC_SOCKETTIMEOUT_ERR.name(),
                        new String[]{operation},
                        e);
            }
            throw handleTTransportException(e, "ExecuteStatment for query \"" + operation + "\"");
        } catch (Exception e) {
            HiveJDBCExceptionUtils.logException(e, m_logger);
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.HIVE_QUERY_EXE_ERR_GENERAL.name(),
                    new String[]{"HY000", operation, e.getMessage()}, e);
        }
    }
}
