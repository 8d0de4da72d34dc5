package com.amazon.impala.hivecommon.api;
import com.amazon.impala.dsi.exceptions.OperationCanceledException;
import com.amazon.impala.hivecommon.DatabaseMetadataInfo;
import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.core.CoreUtils;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.amazon.impala.hivecommon.core.HiveJDBCStatement;
import com.amazon.impala.hivecommon.dataengine.HiveJDBCNativeQueryExecutor;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCExceptionUtils;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.amazon.impala.hivecommon.utils.HeartBeatThread;
import com.amazon.impala.jdbc.utils.WarningsUtils;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCancelDelegationTokenReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCancelDelegationTokenResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCancelOperationReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCancelOperationResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseOperationReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseOperationResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseSessionReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchResultsReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TProtocolVersion;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TStatusCode;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TTypeId;
import com.amazon.impala.jdbc42.internal.apache.thrift.TException;
import com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TProtocol;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.WarningCode;
import com.amazon.impala.support.exceptions.ErrorException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.regex.Pattern;

/**
 * Client for connections to the Hive server through the HiveServer2 client protocol.
 */
public class HS2Client extends HiveClientBase<HiveServer2BaseBuffer> implements IHiveHS2BufferFactory
{

    public HiveJDBCSettings m_settings;

    private static final String CLIENT_PROTOCOL_ERR_KEYWORD = "PROTOCOL";

    private static final String NO_ERROR_MESSAGE_FROM_SERVER = "No error message available from the server";

    private static final String SHOW_DATABASES_STRING = "SHOW DATABASES";

    private static final int SHOW_DATABASES_RESULT_COLUM_IDX = 0;

    private static final String SHARK_REGEX = ".*[Ss][Hh][Aa][Rr][Kk][Ss][Ee][Rr][Vv][Ee][Rr].*";

    private static final Pattern SHARK_HIVE_VERSION = Pattern.compile("(.*)-shark-(.*)");

    private static final String SET_DASH_V_QUERY_STRING = "set -v";

    private static final int SET_DASH_V_RESULT_COLUM_IDX = 0;

    private static final String SET_CASE = "SET";

    private static final String SPARK_SERVER_NAME = "Spark";

    private static final String SPARK_LIVY_SERVER_NAME = "Livy JDBC";

    private static final String SPARK_LIVY_DEFAULT_SPARK_VERSION_STR = "2.4.0";

    private static final Map<String, String> HIVE_SPARK_VERSION_MAP;

    private static final int CATALOGS_MD_RS_NAME_IDX = 0;

    private static final int COLS_MD_RS_CATALOG_NAME_IDX = 0;

    private static final int COLS_MD_RS_SCHEMA_NAME_IDX = 1;

    private static final int COLS_MD_RS_TABLE_NAME_IDX = 2;

    private static final int COLS_MD_RS_COLUMN_NAME_IDX = 3;

    private static final int COLS_MD_RS_TYPE_NAME_IDX = 5;

    private static final int COLS_MD_RS_NULLABLE_IDX = 10;

    private static final int COLS_MD_RS_REMARKS_IDX = 11;

    private static final int TABLES_MD_RS_CATALOG_IDX = 0;

    private static final int TABLES_MD_RS_SCHEMA_IDX = 1;

    private static final int TABLES_MD_RS_NAME_IDX = 2;

    private static final int TABLES_MD_RS_TYPE_IDX = 3;

    private static final int TABLES_MD_RS_COMMENT_IDX = 4;

    private static final int FUNCTIONS_MD_RS_CATALOG_IDX = 0;

    private static final int FUNCTIONS_MD_RS_SCHEMA_IDX = 1;

    private static final int FUNCTIONS_MD_RS_NAME_IDX = 2;

    private static final int FUNCTIONS_MD_RS_COMMENT_IDX = 3;

    private static final int FUNCTIONS_MD_RS_TYPE_IDX = 4;

    private static final int FUNCTIONS_MD_RS_SPECIFIC_NAME_IDX = 5;

    private static final int SCHEMA_MD_RS_SCHEMA_IDX = 0;

    private static final int SCHEMA_MD_RS_CATALOG_IDX = 1;

    private static final int FILTER_CATALOG_RESTRICTION_IDX = 0;

    private static final int FILTER_SCHEMA_RESTRICTION_IDX = 1;

    private static final int FILTER_TABLE_RESTRICTION_IDX = 2;

    private static final int FILTER_COLUMN_RESTRICTION_IDX = 3;

    private static final int FILTER_FUNCTION_RESTRICTION_IDX = 4;

    private static final int GET_INFOS_SERVER_NAME_IDX = 0;

    private static final int GET_INFOS_DBMS_VER_IDX = 1;

    private static final int PK_CATALOG_RESTRICTION_IDX = 0;

    private static final int PK_SCHEMA_RESTRICTION_IDX = 1;

    private static final int PK_TABLE_RESTRICTION_IDX = 2;

    private static final int FK_CATALOG_RESTRICTION_IDX = 3;

    private static final int FK_SCHEMA_RESTRICTION_IDX = 4;

    private static final int FK_TABLE_RESTRICTION_IDX = 5;

    private static final String TBL_TYPE_TABLE = "TABLE";

    private static final int EXPECTED_SQLSTATE_STR_LEN = 5;

    private static final short GET_QUERY_LOG_FETCH_TYPE = 1;

    private static final TProtocolVersion DEFAULT_HIVE_CLI_SERVICE_PROTOCOL = TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V1;

    private static final int EXECUTE_STATEMENT_MSG_PARAMS_LEN = 4;

    private static final int GET_SCHEMAS_MSG_PARAMS_LEN = 3;

    private static final int GET_TABLES_MSG_PARAMS_LEN = 3;

    private static final int GET_COLUMNS_MSG_PARAMS_LEN = 3;

    private static final int GET_FUNCTIONS_MSG_PARAMS_LEN = 3;

    private static final int EXECUTE_STATEMENT_NATIVE_ERR_CODE_IDX = 0;

    private static final int GET_SCHEMAS_NATIVE_ERR_CODE_IDX = 1;

    private static final int GET_COLUMNS_NATIVE_ERR_CODE_IDX = 1;

    private static final String HIVE_METADATA_SCHEMA_ERR = "Schema Metadata Error";

    private boolean m_hasOpenSession;

    protected ILogger m_logger;

    private DatabaseMetadataInfo dbmdInfo;

    protected HS2ClientWrapper m_client;

    protected IWarningListener m_warningListener;

    private HeartBeatThread m_heartBeatThread;

    private boolean m_enableDirectResults = false;

    private boolean m_enableArrow = false;

    protected TProtocol m_protocol;

    private BlockingQueue<HiveOperationContext> m_contextQueue;

    private RetreiveLogRunnable m_retreiveLogRunnable;

    private Thread m_retreiveLogThread;

    static
    {
        // Maps Hive versions to the matching Spark versions.
        HIVE_SPARK_VERSION_MAP = new HashMap<String, String>();
        HIVE_SPARK_VERSION_MAP.put("0.11", "0.9");
        HIVE_SPARK_VERSION_MAP.put("0.12", "1.1");
    }

    /**
     * Constructs a new HiveServer2 client.
     * 
     * @param settings
     *            The JDBC connection settings.
     * @param protocol
     *            The Thrift protocol to use for the server connection. A
     *            protocol instance can only support one client at a time.
     * @param logger
     *            The logger to use.
     * @param warningListener
     *            The warning listener
     * @throws ErrorException
     */
    public HS2Client(HiveJDBCSettings settings, TProtocol protocol,
            ILogger logger, IWarningListener warningListener)
            throws ErrorException
    {
        m_settings = settings;
        m_protocol = protocol;
        m_logger = logger;
        m_warningListener = warningListener;
        m_hasOpenSession = false;
        m_client = createHS2ClientWrapper(m_protocol);

        // Start retreiving log lines from the server asynchronously
        if(m_settings.m_enableServerLogs)
        {
            m_contextQueue = new LinkedBlockingDeque<HiveOperationContext>();
            // Starting the thread to retreive the logs.
            m_retreiveLogRunnable = new RetreiveLogRunnable();
            m_retreiveLogThread = new Thread(m_retreiveLogRunnable);
            m_retreiveLogThread.setDaemon(true);
            m_retreiveLogThread.start();
        }

        openSession();

        if(m_settings.m_platformVersionUtils.supportsUnionDataTypes(m_settings
                .m_serverVersion))
        {
            DataTypeUtilities.addHiveType(TTypeId.UNION_TYPE,
                    (short) Types.VARCHAR);
        }

        if(m_settings.m_platformVersionUtils.supportsTypeVarchar(m_settings))
        {
            DataTypeUtilities.addHiveType(TTypeId.VARCHAR_TYPE,
                    (short) Types.VARCHAR);
        }

        if(m_settings.m_platformVersionUtils.supportsTypeChar(m_settings))
        {
            DataTypeUtilities.addHiveType(TTypeId.CHAR_TYPE, (short) Types.CHAR);
        }

        if(m_settings.m_platformVersionUtils.supportsNestedDataTypes(m_settings
                .m_serverVersion))
        {
            DataTypeUtilities.addHiveType(TTypeId.ARRAY_TYPE,
                    (short) Types.VARCHAR);
            DataTypeUtilities.addHiveType(TTypeId.MAP_TYPE,
                    (short) Types.VARCHAR);
            DataTypeUtilities.addHiveType(TTypeId.STRUCT_TYPE,
                    (short) Types.VARCHAR);
        }

        if(m_settings.m_platformVersionUtils.supportsTypeDate(m_settings
                .m_serverVersion))
        {
            DataTypeUtilities.addHiveType(TTypeId.DATE_TYPE, (short) Types.DATE);
        }
    }

    /**
     * Fetch a HiveClientWrapper instance with the OAuth service attached
     * 
     * @param protocol
     *            The Thrift protocol to use for the server connection. A
     *            protocol instance can only support one client at a time.
     * @param logger
     *            The logger to use.
     * @return The client wrapper.
     * @throws ErrorException
     */
    protected HS2ClientWrapper fetchOauthClientWrapper(TProtocol protocol,
            ILogger logger) throws ErrorException
    {
        return new HS2OAuthClientWrapper(protocol, logger, m_settings);
    }

    public void cancelDelegationToken(String token) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);

        TCancelDelegationTokenReq req = new TCancelDelegationTokenReq(
                m_settings.m_openSessionResp.getSessionHandle(), token);
        try
        {
            TCancelDelegationTokenResp resp = m_client
                    .CancelDelegationToken(req);
            checkResponseStatus(
                    resp.getStatus(),
                    HiveJDBCMessageKey.CANCEL_DELEGATION_TOKEN_ERR.name(),
                    new String[] { resp.getStatus().toString(), token });
        }
        catch(TException e)
        {
            ErrorException errorEx = HiveJDBCCommonDriver.s_HiveMessages
                                          .createGeneralException(HiveJDBCMessageKey.CANCEL_DELEGATION_TOKEN_ERR.name(),
                                          new String[] {e.getMessage(), token});

            errorEx.initCause(e);
            throw errorEx;
        }
    }

    @Override
    public void cancelOperation(HiveOperationContext context)
    {
        LogUtilities.logFunctionEntrance(m_logger);

        try
        {
            TCancelOperationReq cancelReq = new TCancelOperationReq();
            cancelReq.setOperationHandle(context.getOperationHandle());
            TCancelOperationResp cancelResp = m_client
                    .CancelOperation(cancelReq);
            Thread.sleep(1000);
            String methodCalled = "CancelOperation";
            checkIfRespNull(cancelResp, methodCalled);
            checkResponseStatus(cancelResp.getStatus(), methodCalled);
        }
        catch(Exception e)
        {
            if(e instanceof InterruptedException)
            {
                Thread.currentThread().interrupt();
            }
            // Log error and post warning.
            ErrorException errorEx = HiveJDBCCommonDriver.s_HiveMessages
                    .createGeneralException(
                            HiveJDBCMessageKey.HIVE_OPERATION_CANCELLATION_ERR
                                    .name());
            errorEx.initCause(e);
            HiveJDBCExceptionUtils.logException(errorEx, m_logger);
            CoreUtils.postWarning(e, m_warningListener,
                    WarningCode.GENERAL_WARNING, 101,
                    HiveJDBCMessageKey.HIVE_OPERATION_CANCELLATION_ERR.name(),
                    m_logger, WarningsUtils.DO_NOT_SUPPRESS_WARNING_AS_DEBUG_LOG);
        }
    }

    @Override
    public void checkFetchErrors(RowsetBuffer<HiveServer2BaseBuffer> rowset)
            throws ErrorException
    {
        if(null == rowset.getBuffer().getHiveServer2Buffer())
        {
            // Row set buffer is empty, would not have been initialized, hence
            // no error(s).
            return;
        }
        checkResponseStatus(
                rowset.getBuffer().getHiveServer2Buffer().getStatus(),
                HiveJDBCMessageKey.CONN_FETCH_RESULT_ERR.name(),
                new String[] { "Buffer Fetch Error" });
    }

    /**
     * Verify the delta between the requested return rows via the JDBC interface
     * and the expected return rows.
     * <p/>
     * The check only runs when fetch size testing is enabled and the
     * statement fetch size takes precedence.
     * 
     * @param context
     * @param requestedRows
     * @throws ErrorException
     */
    public void checkFetchSize(HiveOperationContext context, long requestedRows)
            throws ErrorException
    {
        if(null != context.m_statement && m_settings.m_enableSetFetchSizeTesting
           && m_settings.m_setFetchSizeTakesPrecedence)
        {
            if(requestedRows != m_settings.m_expectedFetchSize)
            {
                throw
                    HiveJDBCCommonDriver.s_HiveMessages
                        .createGeneralException(HiveJDBCMessageKey.SET_FETCH_SIZE_ERR.name(), "Fetch Size Error");
            }
        }
    }

    @Override
    public void closeOperation(HiveOperationContext context)
    {
        try
        {
            TCloseOperationResp closeResp = null;
            if(context.m_hasDRCloseOpResp)
            {
                LogUtilities.logDebug(
                        "Using DirectResults TCloseOperationResp", m_logger);

                closeResp = context.m_directResults.getCloseOperation();

                context.m_hasDRCloseOpResp = false;
                context.m_hasOpenOperation = false;
            }
            else if(context.m_hasOpenOperation)
            {
                // Stop sending heartbeats for this operation.
                if(context.m_heartbeatRegistered)
                {
                    getHeartBeatThread().removeOperationHandle(
                            context.m_fetchResultsReq.getOperationHandle());
                }

                TCloseOperationReq closeReq = new TCloseOperationReq();
                closeReq.setOperationHandle(context.m_fetchResultsReq
                        .getOperationHandle());

                context.m_hasOpenOperation = false;

                closeResp = m_client.CloseOperation(closeReq);
            }

            if(null != closeResp && TStatusCode.ERROR_STATUS == closeResp.getStatus().getStatusCode())
            {
                LogUtilities.logError(buildExceptionFromTStatus(closeResp.getStatus(),
                        HiveJDBCMessageKey.HIVE_OPERATION_CLOSING_ERR.name(),
                        new String[] {closeResp.getStatus().getErrorMessage()}), m_logger);
                m_warningListener.postWarning(buildWarningFromTStatus(HiveJDBCMessageKey.HIVE_OPERATION_CLOSING_ERR.name(),
                        closeResp.getStatus()));
            }
        }
        catch(Exception e)
        {
            LogUtilities.logError(e, m_logger);
            CoreUtils.postWarning(e, m_warningListener,
                    WarningCode.GENERAL_WARNING, 101,
                    HiveJDBCMessageKey.HIVE_OPERATION_CLOSING_ERR.name(),
                    m_logger, WarningsUtils.DO_NOT_SUPPRESS_WARNING_AS_DEBUG_LOG);
        }
    }

    @Override
    public void closeSession() throws ErrorException
    {
        if(m_hasOpenSession)
        {
            try
            {
                TCloseSessionReq req = new TCloseSessionReq();
                req.setSessionHandle(m_settings.m_openSessionResp
                        .getSessionHandle());
                m_client.CloseSession(req);
                m_hasOpenSession = false;
                m_settings.m_isConnAlive = false;
                if(m_settings.m_enableServerLogs)
                {
                    m_retreiveLogRunnable.stop();
                    m_retreiveLogThread.join();
                }
            }
            catch(Exception e)
            {
                String message = "Close Session Error";
                if(null != e.getMessage() && !e.getMessage().isEmpty())
                {
                    message += ": " + e.getMessage();
                }
                ErrorException errorEx = HiveJDBCCommonDriver.s_HiveMessages
                                              .createGeneralException(HiveJDBCMessageKey.CONN_SESSION_ERR.name(),
                                              message);

                errorEx.initCause(e);
                throw errorEx;
            }
            finally
            {
                if(m_settings.m_thriftHTTPSettings.m_enableSessionTag)
                {
                    // Regardless of exceptions or success, always remove the
                    // session tag.
                    m_settings.m_thriftHTTPSettings
                            .removeThriftSessionTag(m_logger);
                }
            }
        }
    }

    @Override
    public void disconnect() throws ErrorException
    {
        if(null != m_heartBeatThread)
        {
            m_heartBeatThread.stop();
        }

        closeSession();

        try
        {
            // Close the Thrift transport.
            if(null != m_client && null != m_client.getInputProtocol()
                    && null != m_client.getInputProtocol().getTransport())
            {
                m_client.getInputProtocol().getTransport().close();
            }
        }
        catch(Exception e)
        {
            HiveJDBCExceptionUtils.logException(e, m_logger);
            ErrorException errorEx = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.CONN_DICONNECT_ERR.name(),
                    e.getMessage());
            errorEx.initCause(e);
            throw errorEx;
        }
    }

    @Override
    public HiveExecutionContext executeStatement(String operation,
            IExecutorUtility utility,
            HiveJDBCStatement statement) throws ErrorException
    {
        boolean async_execution = false;
        if(utility instanceof HiveJDBCNativeQueryExecutor)
        {
            async_execution = ((HiveJDBCNativeQueryExecutor) utility)
                    .getStatement().getAsyncExecution();
        }
        return executeStatementInternal(operation, utility, statement,
                async_execution);
    }

    @Override
    public void executeUpdate(String operation,
            IExecutorUtility utility) throws ErrorException
    {
        closeOperation(executeStatement(operation, utility, null));
    }

    @Override
    public void fetchNRows(HiveOperationContext context,
            RowsetBuffer<HiveServer2BaseBuffer> rowset,
            int rows) throws ErrorException, OperationCanceledException
    {
        if (context.isCanceled())
        {
           throw new OperationCanceledException(101,
                   HiveJDBCMessageKey.HIVE_OP_CANCEL.name());
        }

        fetchFromServer(context, rowset, rows);

        // Close the operation if there are no more rows.
        if(!context.m_serverHasMoreRows)
        {
            this.closeOperation(context);
        }
    }

    public void fetchFromServer(HiveOperationContext context,
                                RowsetBuffer<HiveServer2BaseBuffer> rowset,
                                int rows) throws ErrorException, OperationCanceledException
    {
        try
        {
            TFetchResultsReq m_fetchResultsReq = context.m_fetchResultsReq;

            // The fetch size determined based on fetch size set in statement level
            // has precedence over connection level.
            if (m_settings.m_setFetchSizeTakesPrecedence)
            {
                if (null != context.m_statement && 0 == context.m_fetchSize)
                {
                    // fetch size is not set at statement level, get value
                    // from the statement's fetch size property.
                    context.m_fetchSize = context.m_statement.getProperty(6).getInt();
                }

                if (0 < context.m_fetchSize)
                {
                    rows = context.m_fetchSize;
                }
            }

            // Fetch results if there are more rows.
            m_fetchResultsReq.setStartRowOffset(context.m_driverSideStartRowOffset);
            m_fetchResultsReq.setMaxRows(rows);
            checkFetchSize(context, (long) rows);
            m_fetchResultsReq.setMaxBytes(m_settings.m_arrowMaxBytesPerFetch);
            if(context.m_hasDRFetchResp)
            {
                LogUtilities.logDebug(
                        "Using fetch response from direct results shortcut",
                        m_logger);
                rowset.m_buffer.setHiveServer2Buffer(context.m_directResults
                        .getResultSet());
                context.m_hasDRFetchResp = false;
            }
            else if(context.m_serverHasMoreRows)
            {
                handleFetchResultsRequestInternal(rowset, context);
            }
            else
            {
                rowset.m_bufferHasMoreRows = false;
                return;
            }
            context.m_hasOpenOperation = true;

            getRowSetInformation(context, rowset);

            // Fetch again while the server reports more rows but none were
            // returned.
            while(correctHasMoreRowsResult() == true && rowset.m_bufferHasMoreRows == false
                    && rowset.m_buffer.getHiveServer2Buffer().isHasMoreRows())
            {
                LogUtilities.logDebug(
                        "Fetching again as hasMoreRows=true, but no rows returned",
                        m_logger);
                handleFetchResultsRequestInternal(rowset, context);
                getRowSetInformation(context, rowset);
            }
            if(TStatusCode.ERROR_STATUS == rowset.m_buffer.getHiveServer2Buffer()
                    .getStatus().getStatusCode())
            {
                try
                {
                    String errorMessage = null;
                    if (null !=
                        rowset.m_buffer.getHiveServer2Buffer().getStatus().getErrorMessage())
                    {
                        errorMessage =
                            rowset.m_buffer.getHiveServer2Buffer().getStatus().getErrorMessage().toUpperCase();
                        if (errorMessage.contains("CANCELED") ||
                            errorMessage.contains("CANCELLED"))
                        {
                            throw (new OperationCanceledException(101,
                                                                  HiveJDBCMessageKey.HIVE_QUERY_EXE_CANCEL.name()));
                        }
                    }

                    throw (buildExceptionFromTStatus(rowset.m_buffer.getHiveServer2Buffer()
                            .getStatus(), HiveJDBCMessageKey.HIVE_ROW_FETCHING_ERR.name(),
                            new String[] { rowset.m_buffer.getHiveServer2Buffer()
                            .getStatus().getErrorMessage() }));

                }
                finally
                {
                    this.closeOperation(context);
                }
            }
            // Set isServerReturnedResultLinks as soon as we get response and
            // check for ResultLinks.
            if(rowset.m_buffer.getHiveServer2Buffer().isSetResults())
            {
                context.m_isServerReturnedResultLinks = rowset.m_buffer.getHiveServer2Buffer()
                        .getResults().isSetResultLinks();

            }
        }
        catch(OperationCanceledException e)
        {
            throw e;
        }
        catch(ErrorException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            ErrorException errorEx = HiveJDBCCommonDriver.s_HiveMessages
                                             .createGeneralException(HiveJDBCMessageKey.HIVE_ROW_FETCHING_ERR.name(),
                                             "Row Fetching Error");

            errorEx.initCause(e);
            throw errorEx;
        }

    }

}
