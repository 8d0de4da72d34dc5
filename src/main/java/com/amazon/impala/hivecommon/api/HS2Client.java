/*
 * Provides the driver's client for HiveServer2-style Thrift servers. The constructor opens a
 * session: it negotiates the client protocol version, learns the server name and version, and
 * writes protocol-, catalog- and Livy-specific choices into the shared HiveJDBCSettings. After
 * that, each statement or metadata call creates a server operation and wraps it in an operation
 * context. The call may poll the operation's status until it finishes, then fetches rows block by
 * block into a RowsetBuffer and closes the operation. Direct results returned with a request stand
 * in for the later status, metadata, fetch and close calls, and flags on the context record which
 * of these have been used. A lazily created heartbeat thread keeps open operations alive, and an
 * optional daemon thread drains server query logs. Transport failures mark the connection dead and
 * become communication-link errors, while several metadata calls turn other failures into warnings
 * and return empty results.
 */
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
import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.amazon.impala.dsi.dataengine.utilities.Nullable;
import com.amazon.impala.hivecommon.dataengine.metadata.HiveCommonColumnMetadata;
import com.amazon.impala.hivecommon.dataengine.metadata.MetadataUtils;
import com.amazon.impala.jdbc.utils.HivePkFkAPINotSupportedException;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetCatalogsReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetCatalogsResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetColumnsReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetColumnsResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetCrossReferenceReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetCrossReferenceResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetDelegationTokenReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetDelegationTokenResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TOperationHandle;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TSparkArrowResultLink;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TSparkGetDirectResults;
import com.amazon.impala.jdbc42.internal.apache.thrift.TApplicationException;
import com.amazon.impala.jdbc42.internal.apache.thrift.transport.TTransportException;
import com.amazon.impala.support.Warning;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import com.amazon.impala.dsi.core.impl.DSIDriverSingleton;
import com.amazon.impala.dsi.dataengine.utilities.ColumnMetadata;
import com.amazon.impala.hivecommon.dataengine.metadata.HiveCommonFunctionsMetadataSourceRow;
import com.amazon.impala.hivecommon.dataengine.metadata.HiveCommonSchemasMetadataSourceRow;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TColumnDesc;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetFunctionsReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetFunctionsResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetPrimaryKeysReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetPrimaryKeysResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetResultSetMetadataReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetResultSetMetadataResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetSchemasReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetSchemasResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TSparkRowSetType;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TTypeEntry;
import com.amazon.impala.hivecommon.dataengine.HiveJDBCPlaceholderTable;
import com.amazon.impala.hivecommon.dataengine.metadata.HiveCommonTablesMetadataSourceRow;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchOrientation;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetOperationStatusReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetOperationStatusResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetTablesReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetTablesResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TOperationState;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TRenewDelegationTokenReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TRenewDelegationTokenResp;
import com.amazon.impala.support.exceptions.ExceptionType;
import java.net.SocketTimeoutException;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetInfoReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetInfoResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetInfoType;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetInfoValue;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TNamespace;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TOpenSessionReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TStatus;
import com.amazon.impala.jdbc42.internal.apache.thrift.TBase;
import com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TProtocolException;
import com.amazon.impala.hivecommon.AuthMech;
import com.amazon.impala.hivecommon.DownloadableResultSettings;
import com.amazon.impala.hivecommon.TransportMode;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseImpalaOperationReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseImpalaOperationResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseSessionResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TDmlResult;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TExecuteStatementReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TExecuteStatementResp;
import com.amazon.impala.hivecommon.exceptions.TETokenExpirationException;
import com.amazon.impala.jdbc.exceptions.CommonJDBCMessageKey;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TTypeQualifierValue;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TTypeQualifiers;
import com.amazon.impala.support.exceptions.DiagState;
import java.util.regex.Matcher;
import com.amazon.impala.hivecommon.core.QueryProfile;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TColumn;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TColumnValue;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TRowSet;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Client for connections to the Hive server through the HiveServer2 client protocol.
 */
public class HS2Client extends HiveClientBase<HiveServer2BaseBuffer> implements IHiveHS2BufferFactory
{

    /**
     * Settings object shared with the rest of the driver. This client reads its configuration from
     * it and also writes negotiated session state back into it: the open-session response, server
     * version strings and parsed version, current catalog and schema, the connection-alive flag
     * and the multi-catalog flags. Catalog and schema are read and written under this object's
     * monitor.
     */
    public HiveJDBCSettings m_settings;

    private static final String CLIENT_PROTOCOL_ERR_KEYWORD = "PROTOCOL";

    private static final String NO_ERROR_MESSAGE_FROM_SERVER = "No error message available from the server";

    private static final String SHOW_DATABASES_STRING = "SHOW DATABASES";

    private static final int SHOW_DATABASES_RESULT_COLUM_IDX = 0;

    private static final String SHARK_REGEX = ".*[Ss][Hh][Aa][Rr][Kk][Ss][Ee][Rr][Vv][Ee][Rr].*";

    /**
     * Splits a version string around "-shark-". For "1.0-shark-0.9.1", group 1 is "1.0" and group
     * 2 is "0.9.1". setSparkServerVersion takes group 2 as the Spark version.
     */
    private static final Pattern SHARK_HIVE_VERSION = Pattern.compile("(.*)-shark-(.*)");

    private static final String SET_DASH_V_QUERY_STRING = "set -v";

    private static final int SET_DASH_V_RESULT_COLUM_IDX = 0;

    private static final String SET_CASE = "SET";

    private static final String SPARK_SERVER_NAME = "Spark";

    private static final String SPARK_LIVY_SERVER_NAME = "Livy JDBC";

    private static final String SPARK_LIVY_DEFAULT_SPARK_VERSION_STR = "2.4.0";

    /**
     * Keyed by the first four characters of the server version string. setSparkServerVersion looks
     * the Spark version up here when the "set -v" output matches the server pattern; for example,
     * "0.12.0" gives the key "0.12" and the value "1.1".
     */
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

    /**
     * Length a server SQLSTATE must have before buildExceptionFromTStatusSqlState passes it on;
     * that method compares against the same value written as a literal.
     */
    private static final int EXPECTED_SQLSTATE_STR_LEN = 5;

    /**
     * Fetch-type value that getQueryLog sets on its FetchResults request, written there as a
     * literal.
     */
    private static final short GET_QUERY_LOG_FETCH_TYPE = 1;

    /**
     * Client protocol that every OpenSession request starts with. openSession compares
     * m_settings.m_protocolVersion with this value to decide whether a higher protocol should be
     * picked and the probe session reopened.
     */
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

    /**
     * True from a successful OpenSession until CloseSession succeeds. closeSession does nothing
     * while it is false, and the protocol-version checks report false without a session.
     * checkOpenSessionStatus clears it whenever an OpenSession response fails its checks.
     */
    private boolean m_hasOpenSession;

    /**
     * Logger passed in by the caller and used for every log call in this client, including those
     * made from the log thread.
     */
    protected ILogger m_logger;

    /**
     * Null until openSession completes. It is then built from the DBMS name and the server version
     * string as they stand after Livy and Spark adjustments.
     */
    private DatabaseMetadataInfo dbmdInfo;

    /**
     * Every Thrift RPC goes through this wrapper. createHS2ClientWrapper chooses its type from the
     * auth mechanism, and may put the error-emulation wrapper around it.
     */
    protected HS2ClientWrapper m_client;

    /**
     * Receives every warning this client posts, from closeOperation, cancelOperation, metadata
     * fallbacks and the log thread; setWarningListener can replace it at any time.
     */
    protected IWarningListener m_warningListener;

    /**
     * Null until getHeartBeatThread first creates it, which happens only when an operation is
     * registered for heartbeats. disconnect and handleTTransportException stop it but keep the
     * reference.
     */
    private HeartBeatThread m_heartBeatThread;

    /**
     * The effective direct-results switch, computed in setProtocolSpecificSettings as the user
     * setting AND a server protocol of Spark V1 or later. When true, the request builders ask the
     * server to return the first block and related responses inside the reply.
     */
    private boolean m_enableDirectResults = false;

    /**
     * The effective Arrow switch, computed like m_enableDirectResults. It controls the Arrow
     * options in ExecuteStatement requests and whether metadata is fetched before buffers are
     * built.
     */
    private boolean m_enableArrow = false;

    /**
     * Protocol passed to the constructor. A protocol instance serves only one client, so this
     * object should be the protocol's only user.
     */
    protected TProtocol m_protocol;

    /**
     * Created only when server logs are enabled and null otherwise. executeStatementInternal adds
     * each new execution context, and the log thread takes them out, re-adding any context that
     * still has logs.
     */
    private BlockingQueue<HiveOperationContext> m_contextQueue;

    /**
     * Shared stop flag and loop for the log thread. Present only when server logs are enabled, so
     * every use of it is guarded by that setting.
     */
    private RetreiveLogRunnable m_retreiveLogRunnable;

    /**
     * Thread running m_retreiveLogRunnable. closeSession joins it after signalling stop.
     */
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
        // The wrapper type depends on m_settings.m_authMech, so m_settings, m_logger and
        // m_protocol must be assigned before this call.
        m_client = createHS2ClientWrapper(m_protocol);

        // Start retreiving log lines from the server asynchronously
        if(m_settings.m_enableServerLogs)
        {
            m_contextQueue = new LinkedBlockingDeque<HiveOperationContext>();
            // Starting the thread to retreive the logs.
            m_retreiveLogRunnable = new RetreiveLogRunnable();
            m_retreiveLogThread = new Thread(m_retreiveLogRunnable);
            // Daemon status keeps a still-running log thread from preventing JVM exit.
            m_retreiveLogThread.setDaemon(true);
            m_retreiveLogThread.start();
        }

        // openSession performs the whole negotiation and fills m_settings.m_serverVersion, which
        // every support check below reads.
        try
        {
            openSession();
        }
        catch(ErrorException e)
        {
            // A failed session must not leave the log thread looping. stop() sets its flag and
            // clears the queue, so run() returns at its next check.
            if(m_settings.m_enableServerLogs)
            {
                m_retreiveLogRunnable.stop();
            }
            throw e;
        }

        // Each addHiveType call maps a Thrift type id to a java.sql.Types code in
        // DataTypeUtilities. Which types are added depends on the negotiated server version: union
        // and the nested ARRAY, MAP and STRUCT types are all exposed as VARCHAR.
        if(m_settings.m_platformVersionUtils.supportsUnionDataTypes(m_settings
                .m_serverVersion))
        {
            DataTypeUtilities.addHiveType(TTypeId.UNION_TYPE,
                    (short) Types.VARCHAR);
        }

        // The VARCHAR and CHAR checks take the whole settings object rather than only the parsed
        // version.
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
        // createHS2ClientWrapper calls this method when the auth mechanism is OAUTH_2. Because it
        // is protected, an override can supply another wrapper.
        return new HS2OAuthClientWrapper(protocol, logger, m_settings);
    }

    /**
     * Cancels the token through the current session handle. A non-success status raises
     * CANCEL_DELEGATION_TOKEN_ERR with the status text and the token. A Thrift failure raises the
     * same key with the exception message and keeps the Thrift exception as the cause.
     */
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
        // Never throws. Every failure, including an interrupt during the pause, is logged as
        // HIVE_OPERATION_CANCELLATION_ERR and posted as a warning, so callers on cancel and
        // timeout paths go on to throw their own exceptions.
        LogUtilities.logFunctionEntrance(m_logger);

        try
        {
            TCancelOperationReq cancelReq = new TCancelOperationReq();
            cancelReq.setOperationHandle(context.getOperationHandle());
            TCancelOperationResp cancelResp = m_client
                    .CancelOperation(cancelReq);
            // The one-second pause runs even when the cancel succeeds, so each call to
            // cancelOperation takes at least that long.
            Thread.sleep(1000);
            String methodCalled = "CancelOperation";
            checkIfRespNull(cancelResp, methodCalled);
            checkResponseStatus(cancelResp.getStatus(), methodCalled);
        }
        catch(Exception e)
        {
            if(e instanceof InterruptedException)
            {
                // Restores the interrupt flag that catching InterruptedException cleared, so the
                // caller can still see the interrupt.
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
        // Any status other than SUCCESS or SUCCESS_WITH_INFO becomes an exception through
        // checkResponseStatus. The server's SQLSTATE is used when that option is on and the state
        // has five characters.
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
        // fetchFromServer calls this just before each fetch. Only when a statement is attached and
        // both the testing flag and the statement-precedence flag are on does it compare the row
        // count about to be requested with m_expectedFetchSize; any difference throws
        // SET_FETCH_SIZE_ERR.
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
        // There are three cases, in order: the close response already came with direct results; an
        // open operation needs an explicit CloseOperation; or nothing is open and no call is made.
        // This method never throws, so callers can use it in finally blocks.
        try
        {
            TCloseOperationResp closeResp = null;
            // The stored close response is checked instead of sending a request. Both flags are
            // cleared so that any later call for this context does nothing.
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
                    // Uses the handle in m_fetchResultsReq, the same one
                    // pollForOperationCompletion registered, so the heartbeat stops polling a
                    // handle that is about to be closed.
                    getHeartBeatThread().removeOperationHandle(
                            context.m_fetchResultsReq.getOperationHandle());
                }

                TCloseOperationReq closeReq = new TCloseOperationReq();
                closeReq.setOperationHandle(context.m_fetchResultsReq
                        .getOperationHandle());

                // The flag is cleared before the RPC, so even if CloseOperation throws, a repeated
                // closeOperation will not send it again.
                context.m_hasOpenOperation = false;

                closeResp = m_client.CloseOperation(closeReq);
            }

            // Only ERROR_STATUS is reported, and other non-success codes pass silently. The error
            // is logged and posted as a warning built from the status's info messages, or from its
            // message and code.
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
            // Exceptions from the RPC or the heartbeat removal are logged and posted as warnings,
            // never rethrown.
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
        // Sends CloseSession only while a session is open. Success clears m_hasOpenSession, marks
        // the connection not alive and stops the log thread. If CloseSession fails, the flag stays
        // true.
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
                    // join waits for run() to return, which happens at its next check of the stop
                    // flag. Because stop() also empties the queue, the wait lasts at most one log
                    // fetch in progress plus one m_serverLogsPollInterval sleep.
                    m_retreiveLogThread.join();
                }
            }
            catch(Exception e)
            {
                // Any failure, including an InterruptedException from join, becomes
                // CONN_SESSION_ERR. The exception's message is appended when it is non-empty, for
                // example "Close Session Error: Connection reset".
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
        // Stops the heartbeat first so it sends no status requests on a closing session, then
        // closes the session, then the transport.
        if(null != m_heartBeatThread)
        {
            m_heartBeatThread.stop();
        }

        ErrorException closeSessionError = null;
        try
        {
            // A session-close error is held rather than thrown, so the transport is still closed.
            // It is thrown only at the end, and a transport-close error thrown first takes its
            // place.
            closeSession();
        }
        catch(ErrorException e)
        {
            closeSessionError = e;
        }

        try
        {
            // Close the Thrift transport.
            if(null != m_client && null != m_client.getInputProtocol()
                    && null != m_client.getInputProtocol().getTransport())
            {
                // Closing the input protocol's transport ends the Thrift connection.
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

        if(null != closeSessionError)
        {
            throw closeSessionError;
        }
    }

    @Override
    public HiveExecutionContext executeStatement(String operation,
            IExecutorUtility utility,
            HiveJDBCStatement statement) throws ErrorException
    {
        // Only native query executors can ask for asynchronous execution. For them the statement's
        // async flag is passed as skipPolling, so the returned context may still be running. Any
        // other executor, or null, polls until the operation completes.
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
        // Runs the statement, then closes its operation at once and discards the context and any
        // result set. Because the statement argument is null, no query ID is recorded.
        closeOperation(executeStatement(operation, utility, null));
    }

    @Override
    public void fetchNRows(HiveOperationContext context,
            RowsetBuffer<HiveServer2BaseBuffer> rowset,
            int rows) throws ErrorException, OperationCanceledException
    {
        // Checked before any RPC, so a canceled statement stops without sending another
        // FetchResults.
        if (context.isCanceled())
        {
           throw new OperationCanceledException(101,
                   HiveJDBCMessageKey.HIVE_OP_CANCEL.name());
        }

        fetchFromServer(context, rowset, rows);

        // Close the operation if there are no more rows.
        if(!context.m_serverHasMoreRows)
        {
            // closeOperation clears m_hasOpenOperation, so later close calls for this context send
            // nothing.
            this.closeOperation(context);
        }
    }

    public void fetchFromServer(HiveOperationContext context,
                                RowsetBuffer<HiveServer2BaseBuffer> rowset,
                                int rows) throws ErrorException, OperationCanceledException
    {
        try
        {
            // The local is the context's own request object, so the start offset and the max-rows
            // and max-bytes values set below stay on the context for the next fetch.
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

                // Example: with precedence on and a statement fetch size of 500, a caller asking
                // for 10000 rows gets 500 per request. A fetch size of 0 or less keeps the
                // caller's count.
                if (0 < context.m_fetchSize)
                {
                    rows = context.m_fetchSize;
                }
            }

            // Fetch results if there are more rows.
            m_fetchResultsReq.setStartRowOffset(context.m_driverSideStartRowOffset);
            // The row count is set before checkFetchSize so the test compares the value actually
            // sent.
            m_fetchResultsReq.setMaxRows(rows);
            checkFetchSize(context, (long) rows);
            // The byte cap from m_arrowMaxBytesPerFetch is set on every request, whether or not
            // Arrow results are in use.
            m_fetchResultsReq.setMaxBytes(m_settings.m_arrowMaxBytesPerFetch);
            // The direct-results block is used exactly once. The flag is cleared, so the next call
            // goes to the server through handleFetchResultsRequestInternal.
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
                // Nothing is left to fetch. The buffer is marked empty and the method returns
                // without setting m_hasOpenOperation or computing row information.
                rowset.m_bufferHasMoreRows = false;
                return;
            }
            // Set after either fetch path. A later closeOperation will therefore send
            // CloseOperation unless a direct-results close response is pending.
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
            // An error status after fetching: a message containing CANCELED or CANCELLED, in any
            // letter case, becomes OperationCanceledException; any other message becomes
            // HIVE_ROW_FETCHING_ERR. In both cases the finally block closes the operation before
            // the exception leaves.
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
            // Cancellation and driver errors pass through unchanged. Anything else, such as a
            // runtime exception from the buffer, is wrapped as HIVE_ROW_FETCHING_ERR with the
            // original as the cause.
            ErrorException errorEx = HiveJDBCCommonDriver.s_HiveMessages
                                             .createGeneralException(HiveJDBCMessageKey.HIVE_ROW_FETCHING_ERR.name(),
                                             "Row Fetching Error");

            errorEx.initCause(e);
            throw errorEx;
        }

    }
    /**
     * Get rowset information from a previous or just-issued response.
     *
     * @param i_context context info for the current operation
     * @param i_rowSetBuffer buffer to accept info from
     * @throws ErrorException
     */
    protected void getRowSetInformation( HiveOperationContext i_context, RowsetBuffer<HiveServer2BaseBuffer> i_rowSetBuffer ) throws ErrorException
    {
        HiveServer2BaseBuffer hs2Buffer = i_rowSetBuffer.getBuffer();

        // Only success statuses update the flags. On an error status both flags keep their
        // previous values, and fetchFromServer turns the status into an exception.
        TStatusCode statusCode = hs2Buffer.getHiveServer2Buffer().getStatus().getStatusCode();
        if ( ( TStatusCode.SUCCESS_STATUS == statusCode )
                || ( TStatusCode.SUCCESS_WITH_INFO_STATUS == statusCode ) )
        {
            // Create columns in buffer to hold data, no data yet
            i_rowSetBuffer.initializeBuffer();

            // Determine number of available rows
            if( hs2Buffer.getHiveServer2Buffer().getResults().isSetResultLinks() )
            {
                // This is IR result case, where the data is in the links
                int numTotalRowsAvailable = 0;
                // Sums row counts link by link and stops at the first positive total, because only
                // whether the total is above zero matters. Example: links with 0, 0 and 120 rows
                // stop at the third with a total of 120, so the buffer has rows; links that are
                // all zero give false.
                Iterator<TSparkArrowResultLink> linkIter =
                    hs2Buffer.getHiveServer2Buffer().getResults().getResultLinks().iterator();
                while ( linkIter.hasNext() )
                {
                    TSparkArrowResultLink arrowResultLink = linkIter.next();
                    numTotalRowsAvailable = (int) ( numTotalRowsAvailable + arrowResultLink.getRowCount() );

                    // Stop at the first link that holds rows
                    if ( 0 < numTotalRowsAvailable )
                    {
                        break;
                    }
                }
                i_rowSetBuffer.m_bufferHasMoreRows = ( 0 < numTotalRowsAvailable );
            }
            else
            {
                // This is row set result case, where the data is in the rows
                i_rowSetBuffer.m_bufferHasMoreRows = ( 0 < i_rowSetBuffer.getNumRows() );
            }

            // Check if context has more rows to fetch
            if ( this.correctHasMoreRowsResult() )
            {
                // With a trustworthy server flag, the server decides. Otherwise the client assumes
                // more rows exist exactly when this block had any; a non-empty last block
                // therefore costs one extra, empty fetch before the loop ends.
                i_context.m_serverHasMoreRows = hs2Buffer.getHiveServer2Buffer().isHasMoreRows();
            }
            else
            {
                i_context.m_serverHasMoreRows = i_rowSetBuffer.m_bufferHasMoreRows;
            }
        }
    }

    /**
     * Fetch rows into the buffer, using the size from the driver settings.
     *
     * @param i_context context for the operation in progress
     * @param io_rowSet buffer to place df rows into
     * @throws ErrorException
     * @throws OperationCanceledException
     */
    public void fetchRows( HiveOperationContext i_context, RowsetBuffer<HiveServer2BaseBuffer> io_rowSet )
        throws ErrorException, OperationCanceledException
    {
        // fetchFromServer may still replace m_rowsFetchedPerBlock with the statement's fetch size
        // when statement precedence is on.
        this.fetchNRows( i_context, io_rowSet, m_settings.m_rowsFetchedPerBlock );
    }

    /**
     * Return the binary column size from the driver settings
     */
    public int getBinaryColumnSize()
    {
        return m_settings.m_binaryColumnSize;
    }

    @Override
    public ArrayList<String> getCatalogs( HiveJDBCStatement i_statement )
        throws ErrorException
    {
        // Without multi-catalog, the single platform catalog is returned without any server call.
        // Otherwise GetCatalogs is run, asynchronously with polling when allowed; column 0 is read
        // block by block, and the operation is always closed in finally.
        LogUtilities.logFunctionEntrance( m_logger );

        ArrayList<String> resultValues = new ArrayList<String>();

        if ( !isMultiCatalogEnabled() ) {
            // Catalog support not available, so just pretend that
            // the default catalog is the only one available
            resultValues.add( m_settings.m_platformCatalog );
            return resultValues;
        }

        // check whether to run this in async mode
        boolean runAsync = ( m_settings.m_enableAsyncModeForMetadataOperation
                && m_settings.m_platformVersionUtils.supportsAsyncModeForMetadataOperation( m_settings ) );
        // Declared outside the try so the finally block can close whichever exists: the context
        // once it is built, otherwise just the raw handle.
        TOperationHandle responseHandle = null;
        HiveCatalogContext catalogContext = null;
        try
        {
            // Create the request and set the session handle to that of this conn
            TGetCatalogsReq requestObj = new TGetCatalogsReq();
            TGetCatalogsResp response = new TGetCatalogsResp();

            requestObj.setSessionHandle( m_settings.m_openSessionResp.getSessionHandle() );

            if ( runAsync ) {
                requestObj.setRunAsyncIsSet(true);
                requestObj.setRunAsync(true);
            }

            // pass direct results if enabled
            if (m_enableDirectResults) {
                // Asks the server to return the first block, up to m_rowsFetchedPerBlock rows,
                // inside the GetCatalogs reply, which saves a separate FetchResults round trip.
                TSparkGetDirectResults getDirectResultsReq = new TSparkGetDirectResults(m_settings.m_rowsFetchedPerBlock);
                requestObj.setGetDirectResults(getDirectResultsReq);
            }

            // Execute the request
            synchronized( this ) {
                // The RPC is sent while holding this client's monitor, which the other metadata
                // and execute paths also take around their requests.
                response = m_client.GetCatalogs( requestObj );
            }

            // Store the response, which contains the query handle of the result set
            // Handle catalog operation
            responseHandle = response.getOperationHandle();
            final String functionName = "GetCatalogs";
            checkIfRespNull( response, functionName );
            checkResponseStatus( response.getStatus(), functionName );

            TFetchResultsReq fetchResultsReq = new TFetchResultsReq();
            fetchResultsReq.setOperationHandle( responseHandle );

            // Marked open so closeOperation sends CloseOperation, unless direct results already
            // include the close response.
            catalogContext = new HiveCatalogContext( m_settings, response );
            catalogContext.m_fetchResultsReq = fetchResultsReq;
            catalogContext.m_hasOpenOperation = true;

            // check if direct results were returned in the response
            // we had requested for direct results and will try to parse it
            if (response.isSetDirectResults()) {
                // Hands the returned results to the context. Its direct-results flags are what
                // fetchFromServer, pollForOperationCompletion and closeOperation consult before
                // making their own RPCs.
                catalogContext.handleDirectResultsResp(m_logger, response.getDirectResults());
            }

            // Get query ID into the statement
            this.storeQueryId( catalogContext, i_statement );

            // Polling runs only for async requests. A synchronous GetCatalogs reply is fetched
            // straight away.
            if ( runAsync )
            {
                // Do the polling to make sure the catalogs call is finished
                catalogContext = (HiveCatalogContext) this
                        .pollForOperationCompletion( catalogContext );
            }

            // Need to fetch the resultset to convert Libhiveserver2 catalogs object to JDBC resultset object.
            RowsetBuffer<HiveServer2BaseBuffer> rowSetBuffer = makeRowsetBuffer( catalogContext );

            do {
                // fetchNRows closes the operation itself once no rows remain, and the loop ends on
                // the same context flag.
                this.fetchNRows( catalogContext, rowSetBuffer, m_settings.m_rowsFetchedPerBlock );
                //From rowSetBuffer copy the catalogs to the return value list
                List<String> catalogs = rowSetBuffer.getBuffer().getStringColumn( 0 );
                resultValues.addAll(catalogs);
            } while ( catalogContext.m_serverHasMoreRows );
        }
        catch( TTransportException eH )
        {
            // Make sure we clean both Exception type caught in this try block.
            throw handleTTransportException( eH, "GetCatalogs" );
        }
        catch( Exception eH )
        {
            // Every failure other than a transport failure, including server status errors,
            // becomes a warning and a log entry. The caller then gets an empty list rather than an
            // exception.
            postGeneralWarning( eH );
            HiveJDBCExceptionUtils.logException( eH, m_logger );
            // Return empty result value list.
            resultValues = new ArrayList<String>();
        }
        finally
        {
            if ( null == catalogContext )
            {
                // no context was created; close the operation directly
                safeCloseOperation( responseHandle );
            }
            else
            {
                // close the operation
                closeOperation( catalogContext );
            }
        }
        return resultValues;
    }

    @Override
    public ArrayList<HiveCommonColumnMetadata> getColumns(
        String i_catalog,
        String i_schemaPattern,
        String i_tableNamePattern,
        HiveJDBCStatement i_statement
        )
        throws ErrorException
    {
        // Dispatches on m_getColumnsWithQuery: a DESCRIBE query when it is set, otherwise the
        // Thrift GetColumns path through the map overload. On the Thrift path, only
        // communication-link failures propagate.
        LogUtilities.logFunctionEntrance( m_logger );

        /*
         * If configured, the columns are read with a describe query instead of the thrift
         * metadata columns API.
         */
        if( m_settings.m_getColumnsWithQuery )
        {
            return getColumnsWithDescribeQuery( i_catalog, i_schemaPattern, i_tableNamePattern, i_statement );
        }
        else
        {
            // The three arguments become a filter map for the map overload, with no column filter.
            // That overload passes schema and table through MetadataUtils.EscapeWildCard in
            // parseFilters.
            Map<MetadataSourceColumnTag, String> filters = new HashMap<MetadataSourceColumnTag, String>();
            filters.put( MetadataSourceColumnTag.CATALOG_NAME, i_catalog );
            filters.put( MetadataSourceColumnTag.SCHEMA_NAME, i_schemaPattern );
            filters.put( MetadataSourceColumnTag.TABLE_NAME, i_tableNamePattern );
            try
            {
                return getColumns( filters, null, i_statement );
            }
            catch ( Exception eH )
            {
                // We check for an Exception as we recreate them as a regular Exception,
                // however we know that we are only creating ErrorExceptions.
                if ( MetadataUtils.checkForCommunicationLinkFailure( eH ) ) {
                    throw (ErrorException) eH;
                } else {
                    // We do not throw exception for other errors here, just log it and
                    // return empty result.
                    postGeneralWarning( eH );
                    HiveJDBCExceptionUtils.logException( eH, m_logger );
                    return new ArrayList<HiveCommonColumnMetadata>();
                }
            }
        }
    }

    @Override
    public ArrayList<HiveCommonColumnMetadata> getColumns(
        Map<MetadataSourceColumnTag, String> i_metadataFilters,
        ArrayList<String> i_metadadaTypeFilters,
        HiveJDBCStatement i_statement
        )
        throws Exception
    {
        // Runs GetColumns for the parsed filters, walks every result row, resolves qualified type
        // names when needed, and builds one HiveCommonColumnMetadata per mappable row. Status
        // errors are thrown after invalid-session handling, unlike in the String overload.
        LogUtilities.logFunctionEntrance( m_logger );

        // The query based GetColumns is not handled by this overload.
        if ( m_settings.m_getColumnsWithQuery ) {
            // Returns null, not an empty list. The String overload handles the query-based case
            // itself, so it never reaches this line.
            return null;
        }

        //Get the filter value for each column (catalog, schema, table, and column name)
        String[] filterArray = parseFilters(i_metadataFilters, i_metadadaTypeFilters);

        // parseFilters returns slots in a fixed order: catalog, schema, table, column, procedure.
        String catalogName = filterArray[0];
        String schemaPattern = filterArray[1];
        String tableNamePattern = filterArray[2];
        String columnNamePattern = filterArray[3];

        // check whether to run this in async mode
        boolean runAsync = ( m_settings.m_enableAsyncModeForMetadataOperation
                && m_settings.m_platformVersionUtils.supportsAsyncModeForMetadataOperation( m_settings ) );

        ArrayList<HiveCommonColumnMetadata> metadataList = null;
        // The request, the fetch loop and any nested DESCRIBE queries all run under this client's
        // monitor. Java monitors are reentrant, so executeStatement's own synchronized block
        // inside does not block this thread.
        synchronized( this )
        {
            TOperationHandle responseHandle = null;
            HiveColumnContext columnsContext = null;
            try
            {
                metadataList = new ArrayList<HiveCommonColumnMetadata>();

                String currentCatalog = getCurrentCatalog();

                // Create the request and set the session handle to that of this Connection
                TGetColumnsReq requestObj = new TGetColumnsReq();

                if ( !isMultiCatalogEnabled() ) {
                    // Without multi-catalog support the current catalog is used as the filter.
                    requestObj.setCatalogName( currentCatalog );
                    requestObj.setCatalogNameIsSet( true );
                }
                else if ( null != catalogName ) {
                    requestObj.setCatalogName( catalogName );
                    requestObj.setCatalogNameIsSet( true );
                }

                if ( null != schemaPattern )
                {
                    requestObj.setSchemaName( schemaPattern );
                    requestObj.setSchemaNameIsSet( true );
                }

                if ( null != tableNamePattern )
                {
                    requestObj.setTableName( tableNamePattern );
                    requestObj.setTableNameIsSet( true );
                }
                if ( null != columnNamePattern)
                {
                    requestObj.setColumnName( columnNamePattern );
                    requestObj.setColumnNameIsSet( true );
                }
                else if (m_settings.m_isSparkLivyServer)
                {
                    requestObj.setColumnName("%");
                    requestObj.setColumnNameIsSet(true);
                }
                requestObj.setSessionHandle( m_settings.m_openSessionResp.getSessionHandle() );
                requestObj.setSessionHandleIsSet( true );

                if ( runAsync ) {
                    requestObj.setRunAsyncIsSet(true);
                    requestObj.setRunAsync(true);
                }

                // pass direct results if enabled
                if (m_enableDirectResults) {
                    TSparkGetDirectResults getDirectResultsReq = new TSparkGetDirectResults(m_settings.m_rowsFetchedPerBlock);
                    requestObj.setGetDirectResults(getDirectResultsReq);
                }

                // Execute the request
                TGetColumnsResp response = m_client.GetColumns( requestObj );

                // Store the response, which contains the query handle of the result set
                responseHandle = response.getOperationHandle();

                checkIfRespNull( response, "GetColumns" );
                checkResponseStatus( response.getStatus(), "GetColumns" );
                // Even when the status is a success, a missing handle cannot be fetched, so it is
                // reported as GETCOLUMNS_API_CALL_ERR with unknown parameters.
                if ( null == responseHandle )
                {
                    throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                        HiveJDBCMessageKey.GETCOLUMNS_API_CALL_ERR.name(),
                        new String[]{ "Unknown", "Unknown" } );
                }

                // Fetch the resultset
                ArrayList<Integer> columnSizes = new ArrayList<Integer>();
                ArrayList<Integer> bufferSizes = new ArrayList<Integer>();
                ArrayList<Short> decimalDigits = new ArrayList<Short>();
                // Tracks the table of the previous row, so qualified type names are fetched once
                // per table and dropped when the catalog, schema or table changes. Without
                // multi-catalog, the catalog part starts as, and stays, the current catalog.
                String currentCatalogNamePart = isMultiCatalogEnabled() ? "" : currentCatalog;
                String currentSchemaNamePart = "";
                String currentTableNamePart = "";
                int colIx = 0;
                ArrayList<String> qualifiedTypeNames = null;
                String platform = "";

                TFetchResultsReq fetchResultsReq = new TFetchResultsReq();
                fetchResultsReq.setOperationHandle( responseHandle );

                // The context owns the fetch request and open flag that fetchNRows and
                // closeOperation use for the rest of this method.
                columnsContext = new HiveColumnContext( m_settings, response );
                columnsContext.m_fetchResultsReq = fetchResultsReq;
                columnsContext.m_hasOpenOperation = true;

                // check if direct results were returned in the response
                // we had requested for direct results and will try to parse it
                if (response.isSetDirectResults()) {
                    columnsContext.handleDirectResultsResp(m_logger, response.getDirectResults());
                }

                // get query ID into the statement
                this.storeQueryId( columnsContext, i_statement );

                if ( runAsync )
                {
                    // Do the polling to make sure the columns call is finished
                    columnsContext = (HiveColumnContext) this
                            .pollForOperationCompletion( columnsContext );
                }

                // Create buffer for results
                RowsetBuffer<HiveServer2BaseBuffer> rowSetBuffer = this.makeRowsetBuffer( columnsContext );

                do
                {
                    // Fetch the data from the current rowSet
                    HiveServer2BaseBuffer buffer = rowSetBuffer.getBuffer();

                    this.fetchNRows( columnsContext, rowSetBuffer, m_settings.m_rowsFetchedPerBlock );

                    //Walk through the entire rowSet
                    int entries = buffer.getNumRowsInBuffer();

                    // Positions of the columns in the GetColumns result
                    List<String> columnNameVals = buffer.getStringColumn( 3 );
                    // Indexes follow the 0-based java.sql.DatabaseMetaData.getColumns order: 0
                    // catalog, 1 schema, 2 table, 3 column name, 5 type name, 10 nullable, 11
                    // remarks, 16 ordinal position.
                    List<String> typeNameVals = buffer.getStringColumn( 5 );
                    List<String> descrVals = buffer.getStringColumn( 11 );
                    List<String> hs2_TABLE_CAT = buffer.getStringColumn( 0 );
                    List<String> hs2_TABLE_SCHEM = buffer.getStringColumn( 1 );
                    List<String> hs2_TABLE_NAME = buffer.getStringColumn( 2 );
                    // The column's place in its table, whatever rows the column name pattern kept
                    List<Integer> ordinalVals = buffer.getIntColumn( 16 );

                    // Declare a column of Integers with dummy values. This is used when
                    // NULLABLE column result is not enabled.
                    List<Integer> nullableVals = new ArrayList<Integer>(
                        Collections.nCopies(
                            columnNameVals.size(),
                                Integer.valueOf( Nullable.NULLABLE.getIntValue() ) ) );

                    // m_isServerReturnsCorrectNullability is a Boolean and may be null. Null
                    // counts as false, so every column is then reported as NULLABLE.
                    if ( ( null != m_settings.m_isServerReturnsCorrectNullability )
                        && ( m_settings.m_isServerReturnsCorrectNullability.booleanValue() ) )
                    {
                        // If Nullable also available
                        nullableVals = buffer.getIntColumn( 10 );
                    }

                    // Iterates up to the buffer's row count, entries, while the column lists come
                    // from getStringColumn and getIntColumn on the same buffer.
                    for ( int rowIx = 0; rowIx < entries; rowIx++ )
                    {
                        // Without multi-catalog, every row is labeled with the current catalog
                        // instead of the server's value.
                        String resultSetCatalogName = isMultiCatalogEnabled() ? hs2_TABLE_CAT.get(rowIx) : currentCatalogNamePart;
                        if ( m_settings.m_forceCurrentCatalogOnlyForCatalogFunc
                                && mismatchedCatalogOrTempCatalog( currentCatalog, resultSetCatalogName ) )
                        {
                            // If the configuration to allow only the current catalog info to be presented,
                            // then just skipp anything not matching the current catalog, or the table objects present
                            // in temporary catalog.
                            continue;
                        }

                        // The cache reset happens only when the table changes from the previous
                        // row. If rows for one table are split by another table's rows, its
                        // DESCRIBE runs again when it reappears.
                        String resultSetSchemaName = hs2_TABLE_SCHEM.get(rowIx);
                        String resultSetTableName = hs2_TABLE_NAME.get(rowIx);
                        if ( !currentCatalogNamePart.equals( resultSetCatalogName )
                            || !currentSchemaNamePart.equals( resultSetSchemaName )
                            || !currentTableNamePart.equals( resultSetTableName ))
                        {
                            // A new table starts; reset the qualified type names
                            currentCatalogNamePart = resultSetCatalogName;
                            currentSchemaNamePart = resultSetSchemaName;
                            currentTableNamePart = resultSetTableName;
                            qualifiedTypeNames = null;
                        }

                        // If type name is decimal or varchar get type name from metaoperation
                        String typeName;
                        // Qualified names are looked up only for DECIMAL, VARCHAR and CHAR types,
                        // and only when supportsQualifiedTypeNames is false for the server
                        // version. A type name containing VARCHAR also matches the CHAR test.
                        if (( typeNameVals.get(rowIx).contains("DECIMAL") || typeNameVals.get(rowIx).contains("VARCHAR")
                            || typeNameVals.get(rowIx).contains("CHAR"))
                            && !m_settings.m_platformVersionUtils.supportsQualifiedTypeNames( m_settings.m_serverVersion ))
                        {
                            //Query to get qualified type names
                            if(null == qualifiedTypeNames){
                                qualifiedTypeNames = getQualifiedTypeNames( resultSetSchemaName, resultSetTableName,
                                        i_statement);
                            }
                            // An empty list, which getQualifiedTypeNames returns after a failure
                            // it has already warned about, falls back to the plain name. Otherwise
                            // the ordinal picks the entry: ordinal 3 reads index 2, the third
                            // DESCRIBE row.
                            if (qualifiedTypeNames.size() > 0) {
                                typeName = qualifiedTypeNames.get(ordinalVals.get(rowIx).intValue() - 1);
                            } else {
                                typeName = typeNameVals.get(rowIx);
                            }
                        } else {
                            typeName = typeNameVals.get(rowIx);
                        }

                        // Livy type names are upper-cased, then mapped to Hive names before the
                        // complex-type check and the SQL type mapping.
                        if ( m_settings.m_isSparkLivyServer )
                        {
                            typeName = DataTypeUtilities.mapLivyTypeNameToHiveTypeName( typeName.toUpperCase(), m_settings );
                        }

                        // Complex type names are upper-cased
                        if (typeName.toUpperCase().contains("ARRAY<") ||
                                typeName.toUpperCase().contains("STRUCT<") ||
                                typeName.toUpperCase().contains("MAP<") ||
                                typeName.toUpperCase().contains("UNIONTYPE<"))
                        {
                            typeName = typeName.toUpperCase();
                        }

                        // Each column is built in its own try so an unmappable type costs only
                        // that column. A CREATE_COLUMN_METADATA_ERR warning names the schema,
                        // table, column and type, and the loop goes on.
                        try
                        {
                            int dataType = DataTypeUtilities.mapHiveTypeNameToSqltype( typeName, 2, m_settings );

                            HiveCommonColumnMetadata column =
                                    DataTypeUtilities.createColumn(
                                        resultSetCatalogName,
                                        resultSetSchemaName,
                                        resultSetTableName,
                                        columnNameVals.get( rowIx ),
                                        descrVals.get( rowIx ),
                                        dataType,
                                        typeName,
                                        2,
                                        nullableVals.get( rowIx ).intValue(),
                                        m_settings
                            );
                            // The ordinal comes from the server's column 16, not from the list
                            // position, so it stays right when a column pattern filters out some
                            // columns.
                            column.setOrdinalPosition( ordinalVals.get( rowIx ).intValue() );
                            metadataList.add( column );
                        }
                        catch(Exception e)
                        {
                            m_warningListener.postWarning( new Warning( WarningCode.GENERAL_WARNING, 101,
                                    HiveJDBCMessageKey.CREATE_COLUMN_METADATA_ERR.name(),
                                    new String[]{
                                            currentSchemaNamePart,
                                            currentTableNamePart,
                                            columnNameVals.get( rowIx ),
                                            typeName}) );
                        }
                    }
                } while ( columnsContext.m_serverHasMoreRows );
            }
            catch( TTransportException eH )
            {
                // TTransportException is wrapped in ErrorException
                throw handleTTransportException( eH, "GetColumns" );
            }
            catch ( ErrorException eH )
            {
                // 3 is the number of message parameters that checkResponseStatus(status,
                // operation) produces: operation, error code and status text.
                // handleInvalidSessionIdErrorException searches the last of them for "Invalid
                // session id" and parses the middle one as the vendor code.
                throw handleInvalidSessionIdErrorException(eH,"GetColumns",null,3);
            }
            catch( Exception eH )
            {
                // We create a specialized ErrorException with the actual Exception
                // as the "cause" of that ErrorException.
                ErrorException e = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.GETCOLUMNS_API_CALL_ERR.name(),
                    new String[] { "HY000", eH.getMessage() } );
                e.initCause( eH );
                throw e;
            }
            finally
            {
                if ( null == columnsContext )
                {
                    // no context was created; close the operation directly
                    safeCloseOperation( responseHandle );
                }
                else
                {
                    // close the operation
                    closeOperation( columnsContext );
                }
            }
        }
        return metadataList;
    }

    @Override
    public String getCurrentCatalog()
    {
        // Read under the settings monitor, the same lock that runSetCatalog and openSession's
        // callers use when writing, so a catalog changed on another thread is seen here.
        synchronized ( m_settings ) {
            return m_settings.m_catalog;
        }
    }

    @Override
    public String getCurrentSchema()
    {
        // Read under the same settings monitor as the schema setters.
        synchronized ( m_settings ) {
            return m_settings.m_Schema;
        }
    }

    @Override
    public boolean getData(
        int i_column,
        long i_offset,
        long i_maxDataToReturn,
        DataWrapper io_dataWrapper,
        HiveExecutionContext i_context,
        CurrentBufferContext i_bufferContext)
        throws ErrorException
    {

        // Delegates to the current buffer and passes the column's SQL type from the buffer context
        // and the query text after CoreUtils.redactQuery.
        IHiveServerBuffer rowSetBuffer = i_bufferContext.m_currentBuffer.m_buffer;
        short type = i_bufferContext.m_columnTypes[i_column];
        return rowSetBuffer.getData( i_column, i_offset, i_maxDataToReturn,
            io_dataWrapper, i_bufferContext.m_currentRowInBuffer, type, CoreUtils.redactQuery( i_context.m_operation, m_settings ), m_settings );
    }

    /**
     * Get a token that can be used to authenticate a connection with Hive for a
     * given user and renewer string.
     *
     * @param owner
     * @param renewer
     * @return a String representation of the token.
     * @throws ErrorException
     */
    public String getDelegationToken(String owner, String renewer) throws ErrorException
    {
        // Requests a token through the current session handle. A non-success status raises
        // GET_DELEGATION_TOKEN_ERR with the status text, owner and renewer, and a Thrift failure
        // raises the same key with its message and cause.
        LogUtilities.logFunctionEntrance( m_logger );
        TGetDelegationTokenReq openDelegationTokenReq =
            new TGetDelegationTokenReq( m_settings.m_openSessionResp.getSessionHandle(),
                owner, renewer );
        TGetDelegationTokenResp openDelegationTokenResp = null;

        try
        {
            openDelegationTokenResp = m_client.GetDelegationToken(openDelegationTokenReq);
            checkResponseStatus( openDelegationTokenResp.getStatus(),
                HiveJDBCMessageKey.GET_DELEGATION_TOKEN_ERR.name(),
                new String[] { openDelegationTokenResp.getStatus().toString(), owner, renewer } );
            return openDelegationTokenResp.getDelegationToken();
        }
        catch ( TException tex )
        {
            ErrorException e = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.GET_DELEGATION_TOKEN_ERR.name(),
                new String[] { tex.getMessage(), owner, renewer } );
            e.initCause( tex );
            throw e;
        }
    }

    @Override
    public DatabaseMetadataInfo getDatabaseMetadataInfo()
    {
        // Null if openSession did not reach its final step.
        return this.dbmdInfo;
    }

    /**
     * Get information for PK/FK query
     * @param io_categories names of catalogs for search:
     *          primary key catalog, primary key schema, primary key table name,
     *          foreign key catalog, foreign key schema, foriegn key table name
     * @param i_statement statement searching for keys
     * @return context for the foreign key operation
     * @throws ErrorException
     * @throws HivePkFkAPINotSupportedException
     */
    public HiveForeignKeyContext GetForeignKeys( ArrayList<String> io_categories, HiveJDBCStatement i_statement )
        throws ErrorException,
            HivePkFkAPINotSupportedException
    {
        // Unlike the list-returning metadata calls, this returns the operation context itself for
        // the caller to fetch from and close. It runs asynchronously only when m_AsyncExecPKFk is
        // set and the server version supports asynchronous operations.
        LogUtilities.logFunctionEntrance( m_logger );
        try
        {
            // io_categories must hold at least six entries, read by index 0 to 5: primary-key
            // catalog, schema and table, then foreign-key catalog, schema and table. A null entry
            // leaves that field unset.
            TGetCrossReferenceReq openFKReq = new TGetCrossReferenceReq();
            TGetCrossReferenceResp openFKResp = new TGetCrossReferenceResp();

            // check whether to run this in async mode
            boolean runAsync = ( m_settings.m_AsyncExecPKFk
                    && m_settings.m_platformVersionUtils.supportsAsynchronousOperations( m_settings.m_serverVersion ) );

            if ( runAsync ) {
                openFKReq.setRunAsyncIsSet(true);
                openFKReq.setRunAsync(true);
            }

            // pass direct results if enabled
            if (m_enableDirectResults) {
                TSparkGetDirectResults getDirectResultsReq = new TSparkGetDirectResults(m_settings.m_rowsFetchedPerBlock);
                openFKReq.setGetDirectResults(getDirectResultsReq);
            }

            // The primary-key catalog is sent only with multi-catalog, while the foreign-key
            // catalog below is sent whenever it is non-null.
            if ( isMultiCatalogEnabled() )
            {
                String primaryKeyCatalog = io_categories.get( 0 );
                if ( null != primaryKeyCatalog )
                {
                    openFKReq.setParentCatalogName( primaryKeyCatalog );
                    openFKReq.setParentCatalogNameIsSet( true );
                }
            }

            String primaryKeySchema = io_categories.get( 1 );
            if ( null != primaryKeySchema )
            {
                openFKReq.setParentSchemaName( primaryKeySchema );
                openFKReq.setParentSchemaNameIsSet( true );
            }

            String primaryKeyTable = io_categories.get( 2 );
            if ( null != primaryKeyTable )
            {
                openFKReq.setParentTableName( primaryKeyTable );
                openFKReq.setParentTableNameIsSet( true );
            }

            String foreignKeyCatalog = io_categories.get( 3 );
            if ( null != foreignKeyCatalog )
            {
                openFKReq.setForeignCatalogName( foreignKeyCatalog );
                openFKReq.setForeignCatalogNameIsSet( true );
            }

            String foreignKeySchema = io_categories.get( 4 );
            if ( null != foreignKeySchema )
            {
                openFKReq.setForeignSchemaName( foreignKeySchema );
                openFKReq.setForeignSchemaNameIsSet( true );
            }

            String foreignKeyTable = io_categories.get( 5 );
            if ( null != foreignKeyTable )
            {
                openFKReq.setForeignTableName( foreignKeyTable );
                openFKReq.setForeignTableNameIsSet( true );
            }

            synchronized( this )
            {
                // The session handle is read and the RPC sent under the client monitor.
                openFKReq.setSessionHandle( m_settings.m_openSessionResp.getSessionHandle() );

                openFKResp = m_client.GetCrossReference( openFKReq );
            }

            // No status check is made here. A failed response shows up as a null operation handle,
            // and the error then reports the status code and message.
            HiveForeignKeyContext context = new HiveForeignKeyContext( m_settings, openFKResp );
            if ( null == context.getOperationHandle() )
            {
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.API_CALL_ERR.name(),
                    new String[] { context.m_operation,
                        Integer.toString( openFKResp.getStatus().getErrorCode() ),
                        openFKResp.getStatus().getErrorMessage() } );
            }

            // Fetch request built for the caller, which fetches through fetchNRows with this
            // context.
            context.m_fetchResultsReq = new TFetchResultsReq();
            context.m_fetchResultsReq.setOperationHandle( context.getOperationHandle() );

            // check if direct results were returned in the response
            // we had requested for direct results and will try to parse it
            if (openFKResp.isSetDirectResults()) {
                context.handleDirectResultsResp(m_logger, openFKResp.getDirectResults());
            }

            // get query ID into the statement
            this.storeQueryId( context, i_statement );

            // Async: the context is returned without polling. Sync: pollForOperationCompletion
            // confirms completion, replaces the fetch request with a FETCH_NEXT one and may
            // register a heartbeat.
            if ( runAsync )
            {
                return context;
            }
            else
            {
                context = (HiveForeignKeyContext) this.pollForOperationCompletion( context );
                return context;
            }
        }
        catch ( TApplicationException ex )
        {
            // A server that does not know the GetCrossReference request rejects it as an unknown method.
            if( TApplicationException.UNKNOWN_METHOD == ex.getType() )
            {
                // A distinct exception type, so the caller can tell an unsupported key API apart
                // from a failed call.
                throw new HivePkFkAPINotSupportedException();
            }
            else
            {
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.API_CALL_ERR.name(),
                    ex.getMessage() );
            }
        }
        catch ( TTransportException eH )
        {
            // TTransportException is wrapped in ErrorException
            throw handleTTransportException( eH, "GetForeignKeys" );
        }
        catch ( ErrorException eH )
        {
            throw eH;
        }
        catch ( Exception eH )
        {
            ErrorException e = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.API_CALL_ERR.name(),
                eH.getMessage() );
            e.initCause( eH );
            throw e;
        }
    }

  @Override
  public ArrayList<HiveCommonFunctionsMetadataSourceRow> getFunctions(
      Map<MetadataSourceColumnTag, String> searchPatterns,
      ArrayList<String> searchArgs,
      HiveJDBCStatement statement) throws ErrorException {
    // Returns one row per function matching the catalog, schema and function-name patterns. When
    // no name pattern is given, "%" is sent. Failures other than transport errors are posted as
    // warnings, after a possible session reopen, and an empty list is returned.
    LogUtilities.logFunctionEntrance(m_logger);
    ArrayList<HiveCommonFunctionsMetadataSourceRow> rowList = new ArrayList<HiveCommonFunctionsMetadataSourceRow>();
    String defaultCatalog = getCurrentCatalog();
    String[] apiPatterns = parseFilters(searchPatterns, searchArgs);
    String inCatalog = apiPatterns[0];
    String inSchema = apiPatterns[1];
    // Slot 4 is the procedure filter, filled from PROCEDURE_NAME or from the lookup list's
    // function-pattern index.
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
        
        // The catalog filter is sent only with multi-catalog. Without it, rows are labeled with
        // the current catalog regardless of what the server returns.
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

        // The handle was read before these checks, so the finally block can close it through
        // safeCloseOperation if a check throws before the context exists.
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
          // Each block's rows become HiveCommonFunctionsMetadataSourceRow objects read from six
          // buffer columns, and the loop ends when fetchNRows reports that the server has no more
          // rows.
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
        // On an invalid-session error with auto-reconnect on, the session is reopened before the
        // warning is posted. This call still returns an empty list, but later calls use the new
        // session.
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
    // Like GetForeignKeys, this returns the context for the caller. The direct-results request is
    // based on m_settings.m_enableDirectResults, not on the protocol-checked m_enableDirectResults
    // field.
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

      // Index positions within catalogSchemaAndTableFilters, which must hold at least three
      // entries.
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

      // As in GetForeignKeys, no status check is made, and a null operation handle is what signals
      // failure.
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
    // Converts the operation's schema into ColumnMetadata. Each column uses its first type entry,
    // the driver's catalog name, null schema and table, and NULLABLE. A missing schema gives an
    // empty list.
    try {
      
      TGetResultSetMetadataResp resp = getResultSetMetadataInternal(context);

      if (null == resp.getSchema()) {
        return new ArrayList<ColumnMetadata>();
      }
      
      ArrayList<ColumnMetadata> results = new ArrayList<ColumnMetadata>(resp.getSchema().getColumns().size());
      
      for(TColumnDesc tCon : resp.getSchema().getColumns()) {
        TTypeEntry typeEn = tCon.getTypeDesc().getTypes().get(0);
        // For server versions flagged by hasIssueWithNullTypeMetadata, a USER_DEFINED_TYPE
        // primitive is rewritten to BOOLEAN in the response object itself, before the type name
        // and SQL type are derived from it.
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
      // Non-driver failures become HIVE_METADATA_RESULTSET_ERR. Their message is appended when
      // non-empty, for example "Metadata Result Set Error: null column".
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
    // Gets the metadata from direct results when present, otherwise by RPC, and records the Arrow
    // format, column list and LZ4 flag on the context. makeHS2Buffer reads those fields, so for
    // Arrow results this must run before makeRowsetBuffer.
    LogUtilities.logFunctionEntrance(m_logger, context);

    TGetResultSetMetadataResp resp = null;

    try {
      // call getResultSetMetadata unless we already have it
      if (context.m_hasDRGetRsmdResp) {
        // The direct-results flag is not cleared, so repeated calls reuse the same stored
        // response.
        LogUtilities.logDebug("Using result set metadata from direct results response", m_logger);
        resp = context.m_directResults.getResultSetMetadata();
      } else {
        TGetResultSetMetadataReq getResultSetMetadataReq = new TGetResultSetMetadataReq();
        getResultSetMetadataReq.setOperationHandle(context.getOperationHandle());
        resp = m_client.GetResultSetMetadata(getResultSetMetadataReq);
      }

      // An error status closes the operation before throwing. Cancellation text in the message
      // gives OperationCanceledException; any other message gives HIVE_METADATA_RESULTSET_ERR.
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
      // Either the Arrow-based or the URL-based format sets m_hasArrowResults, and both make
      // makeHS2Buffer choose the driver's Arrow buffer.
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
    // Uses one of two paths: a SHOW DATABASES query, or the Thrift GetSchemas call. Both label
    // rows with a catalog and may filter to the current catalog; both throw rather than warn on
    // failure.
    LogUtilities.logFunctionEntrance(m_logger);
    
    String[] apiPatterns = parseFilters(searchPatterns, searchArgs);
    String inCatalog = apiPatterns[0];
    String defaultCatalog = getCurrentCatalog();
    ArrayList<HiveCommonSchemasMetadataSourceRow> retSchemas = 
        new ArrayList<HiveCommonSchemasMetadataSourceRow>();    
    
    // The query path is always used for Impala, and otherwise when configured. With
    // current-catalog-only on, a request for another catalog returns an empty list before any
    // query runs.
    if (m_settings.m_getSchemasWithQuery || 
        m_settings.m_connDBType.equalsIgnoreCase("Impala")) {
      try {
        if (m_settings.m_forceCurrentCatalogOnlyForCatalogFunc &&
            isNonCurrentCatalog(defaultCatalog, inCatalog)) {
          return retSchemas;
        }
        // runCatalogFunction returns column 0 sorted, and every schema is labeled with the current
        // catalog.
        ArrayList<String> schemaList = runCatalogFunction("SHOW DATABASES", 0);
        for (String schema: schemaList) {
            retSchemas.add(new HiveCommonSchemasMetadataSourceRow(
                    defaultCatalog, schema));
        }
        return retSchemas;
      } catch (Exception ex) {
        // Communication-link failures propagate as they are. Every other failure becomes
        // HIVE_METADATA_SCHEMA_ERR with the original as the cause.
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
        
        // Read once and used both for the request filter and for labeling the result rows.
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
              // A row is kept unless current-catalog-only is on and its catalog is neither the
              // connection's catalog, the global temp catalog, nor an empty string accepted as a
              // catalog.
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
        // Unlike getTables and getFunctions, status errors are thrown here, after the
        // invalid-session handling.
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
    
    @Override
    public HiveJDBCPlaceholderTable getTable(String catalog, String schemaFilter, String tableName,
            HiveJDBCStatement statement) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        
        //Platforms that do not support catalogs, return null if one is passed
        if (!isMultiCatalogEnabled() && isNonPlatformCatalog(catalog))
        {
            // On a platform without catalogs, naming any catalog other than the platform catalog
            // means the table cannot exist here.
            return null;
        }
        
        if (null == schemaFilter || schemaFilter.equals(""))
        {
            // An empty or null schema means the current schema.
            schemaFilter = getCurrentSchema();
        }
        
        ArrayList<HiveCommonColumnMetadata> columns = getColumns(catalog, schemaFilter, tableName, statement);
        if (null == columns || columns.isEmpty())
        {
            // A table with no columns is treated as not found.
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
        // Query-based table listing: SHOW TABLES in the quoted schema, names from column
        // m_tableNameColIndex, sorted, each typed TABLE with null remarks. The catalog argument
        // only labels the rows.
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
        
        // The schema is backtick-quoted, so a schema named sales`2 is sent as `sales``2`.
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
        // Runs the Thrift GetTables call with the parsed filters and returns every row, optionally
        // limited to the current catalog. Failures other than transport errors are warned about
        // and yield an empty list.
        LogUtilities.logFunctionEntrance(m_logger);
        
        //Tables are fetched with a query instead when configured so.
        if (m_settings.m_getTablesWithQuery)
        {
            // Returns null, not an empty list, when tables are configured to come from a query.
            return null;
        }
        
        String inputCatalogName = this.getCurrentCatalog();
              
        //Extract catalog, schema, table from parameters.
        String[] sources = parseFilters(identifierContext, tableTypes);

        String catalogMemberName = sources[0];  //schema in Hive (if isSwitchRestrict())
        String schemaMemberName = sources[1];   //catalog in Hive (if isSwitchRestrict())
        String tableMemberName = sources[2];
        
        // With switched restriction, the catalog and schema filters trade places: the caller's
        // catalog pattern becomes the schema filter, and its schema pattern becomes the catalog
        // filter.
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

            // The handle is taken before the checks so the finally block can close it without a
            // context.
            operationHandle = getTablesResp.getOperationHandle();

            TGetResultSetMetadataReq fetchMetadataRequest = new TGetResultSetMetadataReq();
            fetchMetadataRequest.setOperationHandle(getTablesResp.getOperationHandle());

            checkIfRespNull(getTablesResp, "GetTables");
            checkResponseStatus(getTablesResp.getStatus(), "GetTables");

            // A success status with no handle still cannot be fetched, so it becomes API_CALL_ERR.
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
                // Columns follow the 0-based java.sql.DatabaseMetaData.getTables order: 0 catalog,
                // 1 schema, 2 name, 3 type, 4 remarks.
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
                    
                    // Evaluated for every row but depends only on the server version. When it is
                    // false, remarks are null even if the server sent a remarks column.
                    boolean supportsRemarks = m_settings.m_platformVersionUtils.supportsGetTablesAPIComments(
                            m_settings.m_serverVersion);
                    // Without multi-catalog, the row carries the current catalog rather than the
                    // server's value.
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
            // Same recovery as in getFunctions: the session may be reopened on an invalid session
            // id, but this call still returns an empty list.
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
        // Tests liveness with a GetInfo server-version request. Any failure is logged and reported
        // as false, never thrown.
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
        // Buffer choice, by priority: Arrow when the context saw Arrow or URL metadata; then
        // HS2v6Buffer for sessions at protocol V6 or later; then a MaterializedHS2Buffer around an
        // HS2Buffer when data-wrapper materialization is on; otherwise a plain HS2Buffer.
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
                
        // Each call builds a new buffer from the context's current state, so Arrow metadata must
        // already be on the context.
        return new RowsetBuffer<HiveServer2BaseBuffer>(makeHS2Buffer(operationContext));
    }
    
    public int operationHandleCountInHeartbeatThread() 
    {
        // Returns the number of handles the heartbeat tracks. When no heartbeat thread has been
        // created yet, it throws a RuntimeException instead of returning 0.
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
        // Loops on GetOperationStatus, starting from any direct-results status, until FINISHED,
        // cancellation or an error. On completion it prepares a FETCH_NEXT request, records
        // modified-row counts and registers a heartbeat. Between polls it sleeps for
        // m_asyncExecPollInterval and enforces the query timeout.
        if (operationContext.isCanceled())
        {
            // The cancel request is sent before the exception, so the server operation is told to
            // stop as well.
            cancelOperation(operationContext);
            throw new OperationCanceledException(
                    101, 
                    HiveJDBCMessageKey.HIVE_OP_CANCEL.name()
                );
        }
        
        try
        {
            TGetOperationStatusReq operationStatusReq = new TGetOperationStatusReq();
            
            // Without a handle there is nothing to poll, so the error names the redacted query.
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
                // Takes numModifiedRows from each fresh status response when supported. The
                // CloseImpalaOperation path needs m_isExecutionComplete, so it can only take
                // effect in the call after the loop.
                checkNumModifiedRows(operationStatusResp, operationContext);
            }
            
            //Keep calling get operation status until it either completes, is cancelled
            //(internal or external), or has an error
            while (!(operationContext.isCanceled()) && !(operationContext.m_isExecutionComplete))
            {
                // Any status other than success throws here, with the server's error code,
                // SQLSTATE, redacted query and message as parameters.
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
                        // Terminal states: CLOSED and CANCELED throw; ERROR closes the operation,
                        // then throws with the server's SQLSTATE when allowed; UKNOWN and unlisted
                        // states throw an invalid-state error; FINISHED ends the loop.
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
                                // The operation is closed by handle before throwing, because the
                                // caller receives only the exception.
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
                                
                            // Still running: timeoutCheck cancels and throws once the limit has
                            // passed; otherwise the thread sleeps and asks again.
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
                                    // Restores the interrupt flag. When the context is canceled,
                                    // continue skips the status request and the loop condition
                                    // ends the polling.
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
            
            // Called again now that m_isExecutionComplete and m_hasOpenOperation may both be true.
            // For row-count queries on servers with DML results, CloseImpalaOperation can then
            // close the operation and supply the count.
            checkNumModifiedRows(operationStatusResp, operationContext);
            
            //Only use heartbeat if there is an open operation and we don't already have the result (e.g. from direct results).
            if (m_settings.m_isEnableHeartBeat && operationContext.m_hasOpenOperation && !(operationContext.m_hasRowcountResult) &&
                (   //If the direct results already closed the operation, there is nothing to keep alive.
                (null == operationContext.m_directResults) || (!operationContext.m_directResults.isSetCloseOperation())
                ))
            {
                // The handle registered here is removed again by closeOperation or
                // removeOperationHandleFromHeartbeatThread.
                getHeartBeatThread().addOperationHandle(operationContext.m_fetchResultsReq.getOperationHandle());

                operationContext.m_heartbeatRegistered = true;
            }
        } 
        catch (TTransportException e)
        {
            LogUtilities.logError(e, m_logger);
            
            ErrorException retException;
            // A socket timeout counts as a query timeout only when one was set, that is when
            // m_timeoutVal is non-zero. Otherwise it is reported as a socket timeout during
            // execution.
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
                // Other transport failures stop the heartbeat, mark the connection dead and become
                // communication-link errors.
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
                // An interrupted sleep on the still-executing path ends up here. The flag is
                // restored before the error is wrapped as HIVE_QUERY_EXE_ERR_GENERAL with state
                // HY000.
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
        // Renews the token through the current session handle. Errors follow the same pattern as
        // getDelegationToken, using RENEW_DELEGATION_TOKEN_ERR with the token as a parameter.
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
        // Wraps the name in backticks and doubles any embedded backtick, so my`tbl becomes
        // `my``tbl`. A null name throws NullPointerException.
        return "`" + name.replace("`", "``") + "`";
    }
    
    /**
     * Remove operationHandle from heartbeat thread.
     */
    @Override
    public void removeOperationHandleFromHeartbeatThread(HiveOperationContext context) throws ErrorException 
    {
        // Does nothing when no heartbeat thread exists or the context never got a fetch request.
        if (null != m_heartBeatThread && null != context.m_fetchResultsReq)
        {
            m_heartBeatThread.removeOperationHandle(context.m_fetchResultsReq.getOperationHandle());
        }
    }

    public boolean sendHeartBeat(TOperationHandle operationHandle) {
    	// Sends one GetOperationStatus for the handle. Returns true only for a success status with
    	// FINISHED state. Running states, other statuses and exceptions are logged as warnings and
    	// return false, and nothing is thrown.
    	LogUtilities.logFunctionEntrance(m_logger);
        try {
	    	TGetOperationStatusReq request = new TGetOperationStatusReq();
	    	TGetOperationStatusResp response = new TGetOperationStatusResp();
	
	    	request.setOperationHandle(operationHandle);
	    	request.setOperationHandleIsSet(true);
	    	response = m_client.GetOperationStatus(request);
	    	if (TStatusCode.SUCCESS_STATUS == response.getStatus().getStatusCode()
	    		|| TStatusCode.SUCCESS_WITH_INFO_STATUS == response.getStatus().getStatusCode()) {
	    		if (TOperationState.FINISHED_STATE == response.getOperationState())
	    			return true;
	    		else
	    			LogUtilities.logWarning("Got wrong status " + response.getStatus().getStatusCode() 
		    				+ " while sending heart beat for operation handler: " + operationHandle.getOperationId() 
		    				+ ". The error message is: " + response.getStatus().getErrorMessage(), m_logger);
	    	} else
	    		LogUtilities.logWarning("Got wrong status " + response.getStatus().getStatusCode() 
	    				+ " while sending heart beat for operation handler: " + operationHandle.getOperationId() 
	    				+ ". The error message is: " + response.getStatus().getErrorMessage(), m_logger);
    	} catch (TTransportException e) {
    		LogUtilities.logWarning("Got a TTransportExceptionwhile sending heart beat for operation handler: " + operationHandle.getOperationId() 
				+ ". The exception is: " + e.getMessage(), m_logger);
    	} catch (Exception e) {
    		LogUtilities.logWarning("Got an Exceptionwhile sending heart beat for operation handler: " + operationHandle.getOperationId() 
				+ ". The exception is: " + e.getMessage(), m_logger);
    	}
		return false;
    }
    
    @Override
    public void setCurrentCatalog(String catalogName) throws ErrorException
    {
    	LogUtilities.logFunctionEntrance(m_logger);

    	// Runs USE CATALOG only with multi-catalog and the setting on. Otherwise the call changes
    	// nothing, not even m_settings.m_catalog.
    	if(isMultiCatalogEnabled() && m_settings.m_executeSetQueryOnSetCatalogCall)
		{
			runSetCatalog(catalogName);
		}
	    
    }

    /**
     * Sets the current schema, on the server if configured to run the set query,
     * otherwise only in the settings.
     *
     * @param schemaName the new schema to set as default
     */
    @Override
    public void setCurrentSchema(String schemaName) throws ErrorException {

    	LogUtilities.logFunctionEntrance(m_logger);

    	// runSetSchema updates m_Schema only after the USE statement succeeds, so a failed USE
    	// leaves the recorded schema unchanged.
    	if (m_settings.m_executeSetQueryOnSetSchemaCall) {
    		runSetSchema(schemaName);
		} else {
        	// Only record the schema in the settings.
        	synchronized(m_settings)
        	{
        		m_settings.m_Schema = schemaName;
        	}
    	}
    }

    /**
     * Sets the warning listener, which is called whenever warnings are received
     * from Hive.
     *
     * @param warningListener The IWarningListener object to receive warnings.
     */
    @Override
    public void setWarningListener(IWarningListener warningListener) {
        m_warningListener = warningListener;
    }

    /**
     * Helper function to make sure the response was not null
     *
     * @throws ErrorException
     */
    protected void checkIfRespNull(TBase resp, String strOperation) throws ErrorException {
        // The parameters operation, "Unknown" and "Unknown" match the three-parameter API_CALL_ERR
        // form that checkResponseStatus also builds.
        if (null == resp) {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.API_CALL_ERR.name(), new String[] { strOperation, "Unknown", "Unknown" });
        }
    }

    /**
     * Checks the status of an OpenSession response.
     *
     */
    protected void checkOpenSessionStatus() throws ErrorException {
        // Validates m_settings.m_openSessionResp. On failure, m_hasOpenSession is cleared before
        // rethrowing, so a later closeSession will not try to close a session that failed.
        try {
            String strOperation = "OpenSession";
            checkIfRespNull(m_settings.m_openSessionResp, strOperation);
            checkResponseStatus(m_settings.m_openSessionResp.getStatus(), strOperation);
        } catch (ErrorException exception) {
            m_hasOpenSession = false;
            throw exception;
        }
    }

    /**
     * Returns the output protocol of the client.
     *
     * @return The output TProtocol of the client.
     *
     */
    @Override
    protected TProtocol getProtocol() {
        return m_client.getOutputProtocol();
    }

    /**
     * Returns the server version.
     *
     * @return The server version.
     *
     */
    protected String getServerVersion() throws ErrorException {
    	// Asks GetInfo for CLI_DBMS_VER on the current session. Every failure, including status
    	// errors, becomes CONN_GET_SERVER_VERSION_ERROR, and "no details available" is used when
    	// the exception has no message.
    	LogUtilities.logFunctionEntrance(m_logger);
        TGetInfoResp tgetInfoResp;
        try {
            TGetInfoReq tgetInfoReq = new TGetInfoReq();
            tgetInfoReq.setInfoType(TGetInfoType.CLI_DBMS_VER);
            tgetInfoReq.setInfoTypeIsSet(true);
            tgetInfoReq.setSessionHandle(m_settings.m_openSessionResp.getSessionHandle());
            tgetInfoReq.setSessionHandleIsSet(true);

            tgetInfoResp = m_client.GetInfo(tgetInfoReq);

            String strOperation = "GetInfo - Server Version";
            checkIfRespNull(tgetInfoResp, strOperation);
            checkResponseStatus(tgetInfoResp.getStatus(), strOperation);

            return tgetInfoResp.getInfoValue().getStringValue();

        } catch (Exception exception) {
            ErrorException generalException;
            if(exception instanceof ErrorException)
            {
            	((ErrorException) exception).loadMessage(
                        DSIDriverSingleton.getInstance().getMessageSource(),
                        DSIDriverSingleton.getInstance().getLocale());
            }
            if (null != exception.getMessage()) {
                generalException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.CONN_GET_SERVER_VERSION_ERROR.name(), exception.getMessage());
            } else {
                generalException = HiveJDBCCommonDriver.s_HiveMessages
                    .createGeneralException(HiveJDBCMessageKey.CONN_GET_SERVER_VERSION_ERROR.name(), "no details available");
            }
            generalException.initCause(exception);
            throw generalException;
        }
    }

    /**
     * Returns the server version based on select version().
     *
     * @return The server version.
     *
     */
    protected String getServerVersionViaVersionQuery() throws Exception {
    	LogUtilities.logFunctionEntrance(m_logger);
        try {
        	// Returns the first value of column 0 from "select version()". runCatalogFunction
        	// sorts the column, and an empty result raises SERVER_VERSION_NO_RESULT_ERROR.
        	ArrayList<String> stringResults = runCatalogFunction("select version()", 0);
        	if(stringResults.size() > 0)
        	{
        		return stringResults.get(0);
        	} else {
        		throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                        HiveJDBCMessageKey.SERVER_VERSION_NO_RESULT_ERROR.name());
        	}

        } catch (ErrorException exception) {
            exception.loadMessage(
                DSIDriverSingleton.getInstance().getMessageSource(),
                DSIDriverSingleton.getInstance().getLocale());
            throw exception;

        } catch (Exception exception) {
            throw exception;
        }
    }

    /**
     * Verifies that the status is valid
     *
     * @param hiveStatus The status object to check.
     *
     * @throws ErrorException
     *
     */
    protected void checkResponseStatus(TStatus hiveStatus, String strOperation) throws ErrorException {
        // Builds the API_CALL_ERR parameters {operation, error code, status text}. Both a null
        // status and a non-success code give an exception. The invalid-session handlers rely on
        // this three-element shape when they pass 3.
        String strStauts = (null == hiveStatus) ? "Unknown" : Integer.toString(hiveStatus.getErrorCode());
        checkResponseStatus(hiveStatus, HiveJDBCMessageKey.API_CALL_ERR.name(),
            new String[] { strOperation, strStauts, (null == hiveStatus) ? "Unknown" : hiveStatus.toString() });
    }

    /**
     * Verifies that the status is valid
     *
     * @param hiveStatus The status object to check.
     *
     * @throws ErrorException
     *
     */
    protected void checkResponseStatus(TStatus hiveStatus, String strMessageKey, String[] iParams)
        throws ErrorException {
        // A null status gives a plain exception. Any code other than SUCCESS or SUCCESS_WITH_INFO
        // goes through buildExceptionFromTStatus, which may use the server's SQLSTATE.
        if (null == hiveStatus) {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(strMessageKey, iParams);
        } else if ((TStatusCode.SUCCESS_STATUS != hiveStatus.getStatusCode())
            && (TStatusCode.SUCCESS_WITH_INFO_STATUS != hiveStatus.getStatusCode())) {
            throw buildExceptionFromTStatus(hiveStatus, strMessageKey, iParams);
        }
    }

    /**
     * Whether the server is giving us accurate hasMoreRows result
     *
     * @return true if the server is known to set the hasMoreRows result accurately.
     */
    protected boolean correctHasMoreRowsResult() {
        // An explicit setting overrides the detection. When unset, this needs m_openSessionResp,
        // because it reads the server protocol version.
        if (null != m_settings.m_isServerReturnsCorrectHasMoreRows) {
            return m_settings.m_isServerReturnsCorrectHasMoreRows;
        }

        // Sessions at Spark CLI service protocol V1 or later, and Impala,
        // are treated as returning an accurate hasMoreRows result.
        boolean correctHasMoreRows = (TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V1.getValue() <= m_settings.m_openSessionResp
            .getServerProtocolVersion().getValue());

        // Example: with the setting unset, an Impala session below Spark V1 still returns true
        // because of the DB type.
        return correctHasMoreRows || m_settings.m_connDBType.equalsIgnoreCase("Impala");

    }

    protected boolean isAtLeastV6ProtocolSession() {
        // False without an open session, so buffers created before OpenSession completes are never
        // HS2v6Buffer.
        if (m_hasOpenSession && null != m_settings.m_openSessionResp) {
            return m_settings.m_openSessionResp.getServerProtocolVersion().getValue() >= TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V6
                .getValue();

        } else {
            return false;
        }
    }

    protected boolean supportsNamespaceInConfiguration() {
        // Requires protocol Spark V4 or later. openSession uses it to decide whether the initial
        // namespace must be present.
        if (m_hasOpenSession && null != m_settings.m_openSessionResp) {
            return m_settings.m_openSessionResp.getServerProtocolVersion().getValue() >= TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V4
                .getValue();

        } else {
            return false;
        }
    }

    /**
     * Creates a connection and opens the session.
     *
     * @throws ErrorException
     *
     */
    protected void openSession() throws ErrorException {
    	// Negotiates the session. If the server version is unknown, it opens a probe session to
    	// learn the protocol and version, retrying with explicit protocols on protocol errors, and
    	// may close that session to reopen with a higher protocol. It then opens the final
    	// session, fills the DBMS name, derives settings, sets catalog and schema, and applies
    	// server-side properties.
    	LogUtilities.logFunctionEntrance(m_logger);
        try {

            // The request is built once and reused, and only its client protocol changes on
            // retries and upgrades.
            TOpenSessionReq tOpenSessionReq = createOpenSessionReq();

            // We do not want to set the protocol version unless the platform calling this
            // supports it.
            boolean bAllowUnsetProtocol = m_settings.m_platformVersionUtils.supportsUnsetClientProtocol();

            // Skipped when the server version was supplied. The protocol is then chosen from that
            // version without a probe session.
            if(!m_settings.m_platformVersionUtils.isServerVersionSet(m_settings.m_serverVersion))
			{
	            // Try to open session and retrieve server version
	            try {
		            m_settings.m_openSessionResp = m_client.OpenSession(tOpenSessionReq);
		            checkOpenSessionStatus();
		            m_hasOpenSession = true;
		            m_settings.m_isConnAlive = true;
	            }
	            catch(TProtocolException e)
	            {
	            	// Retry path: a protocol-related TProtocolException while the protocol was
	            	// left unset leads to a retry with the platform's highest client protocol. If
	            	// that fails with a protocol TApplicationException, a fresh request with the
	            	// default protocol is tried once more.
	            	if(m_settings.m_platformVersionUtils.supportsUnsetClientProtocol() && e.getMessage().toUpperCase().contains("PROTOCOL"))
	            	{
		            	LogUtilities.logInfo("Error received when leaving the client protocol unset, trying OpenSession again with highest supported protocol: " + m_settings.m_platformVersionUtils.getHighestClientProtocol().toString(), m_logger);
		            	tOpenSessionReq.setClient_protocol(m_settings.m_platformVersionUtils.getHighestClientProtocol());
		            	try
		            	{
		            		m_settings.m_openSessionResp = m_client.OpenSession(tOpenSessionReq);
				            checkOpenSessionStatus();
				            m_hasOpenSession = true;
		            	}
		            	catch(TApplicationException e2)
		            	{
		            		if(e2.getMessage().toUpperCase().contains("PROTOCOL"))
		                	{
		            			tOpenSessionReq = createOpenSessionReq();

		            			// Retry with a fresh request using the default client protocol.
		        				tOpenSessionReq.setClient_protocol(DEFAULT_HIVE_CLI_SERVICE_PROTOCOL);
		        				// Stops the server's reported protocol from being adopted below,
		        				// so m_protocolVersion keeps its configured value.
		        				bAllowUnsetProtocol = false;
		        	            m_settings.m_openSessionResp = m_client.OpenSession(tOpenSessionReq);
		        	            checkOpenSessionStatus();
		        	            m_hasOpenSession = true;
		                	}
		            		
		            	}
		            		
	            	}
	            	else
	            	{
	            		throw e;
	            	}
	            }

				// When allowed, the client adopts the server's reported protocol if the platform
				// supports it. Otherwise m_protocolVersion keeps its earlier value.
				if(bAllowUnsetProtocol)
				{
					// Adopt the server's protocol version when it is supported.
					if(m_settings.m_platformVersionUtils.isSupportedProtocol(m_settings.m_openSessionResp.getServerProtocolVersion()))
					{
						m_settings.m_protocolVersion = m_settings.m_openSessionResp.getServerProtocolVersion();
					}
				}

				// The request asked for DBMS name and version as GetInfos entries at index 0 and
				// 1. When both are present, the version is read from index 1, which saves a
				// GetInfo call.
				if(m_settings.m_openSessionResp.isSetGetInfos() && 2 == m_settings.m_openSessionResp.getGetInfos().size())
				{
		        	// Grab the server version
	            	m_settings.m_strServerVersion = m_settings.m_openSessionResp.getGetInfos().get(1).getStringValue();
				}
				else
				{
	            	// Grab the server version
	            	m_settings.m_strServerVersion = getServerVersion();
				}


				// Parse the server version
				if(m_settings.m_connDBType.equals("Impala"))
        		{
            		// Impala versions are regrouped before parsing, so the numeric part comes
            		// first.
            		regroupImpalaServerVersion();	            		
	        		m_settings.m_serverVersion = m_settings.m_platformVersionUtils.parseServerVersion(
                            m_settings.m_strServerVersion, m_logger);
        		}
        		else
        		{
	        		m_settings.m_serverVersion = m_settings.m_platformVersionUtils.parseServerVersion(
                            m_settings.m_strServerVersion, m_logger);
	        		
	        		// May replace the version with a Spark version, and throws when the detected
	        		// server type does not match m_connDBType.
	        		setSparkServerVersion();
        		}

				// Reopen the session if the client connected with the default protocol
				// and the server supports a newer one.
				if(DEFAULT_HIVE_CLI_SERVICE_PROTOCOL == m_settings.m_protocolVersion)
				{
					if(m_settings.m_platformVersionUtils.supportsV3Protocol(m_settings.m_serverVersion)
							|| m_settings.m_platformVersionUtils.supportsV6Protocol(m_settings.m_serverVersion)
							|| m_settings.m_platformVersionUtils.supportsV8Protocol(m_settings.m_serverVersion))
					{
		            	// Close the session so it is reopened below with the newer client protocol.
		            	safeCloseSession();
		            	m_hasOpenSession = false;
					}
				}
			}

			// Pushdown of catalog-function filters is only ever switched off here, never back on.
			if(!m_settings.m_platformVersionUtils.supportPushdownCatalogFilter(m_settings.m_serverVersion))
			{
				m_settings.m_pushdownCatalogFunctionFilters = false;
			}

			// Still at the default protocol, because the version was supplied or the server's
			// protocol was not adopted: the highest of V8, V6 and V3 that the version supports is
			// chosen. Example: a version supporting V6 but not V8 opens with V6.
			if(DEFAULT_HIVE_CLI_SERVICE_PROTOCOL == m_settings.m_protocolVersion)
			{
    			// Set the client protocol
            	if(m_settings.m_platformVersionUtils.supportsV8Protocol(m_settings.m_serverVersion))
            	{
            		tOpenSessionReq.setClient_protocol(TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V8);
            	}
            	else if(m_settings.m_platformVersionUtils.supportsV6Protocol(m_settings.m_serverVersion))
            	{
            		tOpenSessionReq.setClient_protocol(TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V6);
            	}
            	else if(m_settings.m_platformVersionUtils.supportsV3Protocol(m_settings.m_serverVersion))
            	{
            		tOpenSessionReq.setClient_protocol(TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V3);
            	}
			}

            // Opens the final session unless the probe session was kept. A probe closed for a
            // protocol upgrade cleared m_hasOpenSession.
            if (!m_hasOpenSession) {
                m_settings.m_openSessionResp = m_client.OpenSession(tOpenSessionReq);
                checkOpenSessionStatus();
	            m_hasOpenSession = true;
	            m_settings.m_isConnAlive = true;
            }

            // Fill in the DBMS name if it is not set yet or the server is a Livy server
            if (m_settings.m_dbmsName.isEmpty() || m_settings.m_isSparkLivyServer) {
				// Index 0 is the DBMS name, requested first in every OpenSession; without it, a
				// separate GetInfo call supplies the name.
				if(m_settings.m_openSessionResp.isSetGetInfos() && 1 <= m_settings.m_openSessionResp.getGetInfos().size())
				{
	                m_settings.m_dbmsName = m_settings.m_openSessionResp.getGetInfos().get(0).getStringValue();
				}
				else
				{
	                m_settings.m_dbmsName = getDbmsProdName();
				}
            }

            // Reads the final session's protocol to set direct results, Arrow, namespace support,
            // empty table-type mapping and whether server-side properties must be applied by
            // queries, which the SSP loop below depends on.
            setProtocolSpecificSettings();

            // Need to set this before other checks.
            setMultiCatalogSettings();

            // Need to set whether server is livy server.
            setLivySettings();

            // Set the current catalog from the session's initial namespace or the platform catalog.
            boolean sessionSetupCompletedWithNamespaceConfig = false;
            // Namespace-capable servers must report an initial namespace with a catalog, and a
            // missing namespace or catalog fails the connection. A missing schema only warns and
            // leaves m_Schema as configured, so the USE below still runs.
            if (supportsNamespaceInConfiguration()) {
                if (m_settings.m_openSessionResp.isSetInitialNamespace()) {
                    TNamespace ns = m_settings.m_openSessionResp.getInitialNamespace();
                    if (ns.isSetCatalogName()) {
                        m_settings.m_catalog = ns.getCatalogName();
                        if (ns.isSetSchemaName()) {
                            m_settings.m_Schema = ns.getSchemaName();
                            sessionSetupCompletedWithNamespaceConfig = true;
                        } else {
                            ErrorException e = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                                HiveJDBCMessageKey.INITIAL_NAMESPACE_SCHEMA_NOT_SET.name());
                            postGeneralWarning(e);
                        }
                    } else {
                        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                            HiveJDBCMessageKey.INITIAL_NAMESPACE_CATALOG_NOT_SET.name());
                    }
                } else {
                    throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                        HiveJDBCMessageKey.INITIAL_NAMESPACE_NOT_SET.name());
                }
            } else {
                // Without namespace support, the current catalog is always the platform catalog,
                // even if the user set one.
                m_settings.m_catalog = m_settings.m_platformCatalog;
            }

            // Set the current schema as specified by the config.
            if (!sessionSetupCompletedWithNamespaceConfig && !m_settings.m_Schema.equals("default")) {            	
                try {
                    runSetSchema(m_settings.m_Schema);
                } catch (ErrorException exception) {
                    // on a communication link failure, return to the
                    // enclosing try block in order to throw exception
                    if (MetadataUtils.checkForCommunicationLinkFailure(exception)) {
                        throw exception;
                    }
                    // otherwise warn and change to default

                    this.postGeneralWarning(exception);
                    HiveJDBCExceptionUtils.logException(exception, m_logger);

                    m_settings.m_Schema = "default";
                }

            }

            // The server-side properties left out of OpenSession reach the session as SET queries.
            if (m_settings.m_applySSPWithQueries && null != m_settings.m_sspValues) {
                for (Map.Entry<String, String> ssp : m_settings.m_sspValues.entrySet()) {
                    // Each property becomes "SET key=value", executed and closed at once. No
                    // utility is passed, so only the connection timeout applies.
                    closeOperation(executeStatement("SET " + ssp.getKey() + "=" + ssp.getValue(), null, null));
                }
            }

			// Initialize database metadata info
			dbmdInfo = new DatabaseMetadataInfo(m_settings.m_dbmsName,
					m_settings.m_strServerVersion);

        } catch (TTransportException transportException) {
            // Transport failures are reported as communication-link errors naming OpenSession.
            LogUtilities.logError(transportException, m_logger);
            throw handleTTransportException(transportException, "OpenSession");
        } catch (Exception exception) {
            LogUtilities.logError(exception, m_logger);
            ErrorException generalException;
            // Every other failure is localized and then wrapped as CONN_SESSION_ERR, or
            // CONN_SESSION_ERR_NO_DETAIL when it has no message.
            if(exception instanceof ErrorException)
            {
                ((ErrorException) exception).loadMessage(
                  DSIDriverSingleton.getInstance().getMessageSource(),
                  DSIDriverSingleton.getInstance().getLocale());
            }
            if (null != exception.getMessage()) {
                generalException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.CONN_SESSION_ERR.name(), exception.getMessage());
            } else {
                generalException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.CONN_SESSION_ERR_NO_DETAIL.name());
            }
            generalException.initCause(exception);
            throw generalException;
        }
    }

	/**
	 * Returns the DBMS product name.
	 *
	 * @return The DBMS product name.
	 */
	protected String getDbmsProdName() throws ErrorException, TException {
		// Asks GetInfo for CLI_DBMS_NAME on the current session. Status errors throw through
		// checkResponseStatus, and Thrift errors pass to the caller.
		TGetInfoResp tgetInfoResp;
		TGetInfoReq tgetInfoReq = new TGetInfoReq();
		tgetInfoReq.setInfoType(TGetInfoType.CLI_DBMS_NAME);
		tgetInfoReq.setInfoTypeIsSet(true);
		tgetInfoReq.setSessionHandle(m_settings.m_openSessionResp
				.getSessionHandle());
		tgetInfoReq.setSessionHandleIsSet(true);
		tgetInfoResp = m_client.GetInfo(tgetInfoReq);

		String strOperation = "GetInfo - Product Name";
		checkIfRespNull(tgetInfoResp, strOperation);
		checkResponseStatus(tgetInfoResp.getStatus(), strOperation);
		return tgetInfoResp.getInfoValue().getStringValue();
	}

	// Fetches the next results from the server into the buffer.
    protected void handleFetchResultsRequest(RowsetBuffer<HiveServer2BaseBuffer> buffer, HiveOperationContext hiveOperationContext) throws Throwable {
    	// Sends the context's FetchResults request and stores the raw response in the buffer. It
    	// is declared to throw Throwable, so an override may throw anything;
    	// handleFetchResultsRequestInternal converts all of it.
    	buffer.getBuffer().setHiveServer2Buffer(
                m_client.FetchResults(hiveOperationContext.m_fetchResultsReq));
    }

    /**
     * Runs the supplied SQL function on the server and returns one column of the
     * result as a sorted list of strings.
     *
     * @param strSQL The SQL function to run on the server.
     * @param iColumnNumber The index of the column to return.
     *
     * @return The sorted values of the column.
     *
     * @throws ErrorException
     *
     */
    protected ArrayList<String> runCatalogFunction(String strSQL, int iColumnNumber)
    		throws ErrorException, Exception {
    	// Executes the SQL through executeStatement, which polls to completion, reads one column
    	// across all blocks, closes the operation and returns the values sorted.
    	LogUtilities.logFunctionEntrance(m_logger);		
    	try {
    		LogUtilities.logFunctionEntrance(m_logger, strSQL, iColumnNumber);
    		ArrayList<String> strResultList = new ArrayList<String>();

    		HiveExecutionContext hiveExecContext;
    		hiveExecContext = executeStatement(strSQL, null, null);
    		
    		// With Arrow enabled, fetch the result set metadata first
    		if(m_enableArrow)
    		{
    			// Arrow results need their metadata on the context before makeRowsetBuffer, which
    			// otherwise would not build an Arrow buffer.
    			getResultSetMetadataInternal(hiveExecContext);
    		}
    		
    		RowsetBuffer<HiveServer2BaseBuffer> resultsBuffer = makeRowsetBuffer(hiveExecContext);

    		do {
    			// Fetch the next block of rows
    			fetchNRows(hiveExecContext, resultsBuffer, m_settings.m_rowsFetchedPerBlock);
    			checkFetchErrors(resultsBuffer);

                // Only proceed if resultsBuffer has more data
                if(resultsBuffer.m_bufferHasMoreRows)
                {
                    int iTotalColumns = resultsBuffer.m_buffer.getNumColumns();
                    // The column index is checked against each non-empty block. Example: index 2
                    // on a two-column result throws CATALOG_FUNCTION_COL_IDX_ERR naming the SQL, 2
                    // and 2.
                    if (iTotalColumns <= iColumnNumber) {
                        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                            HiveJDBCMessageKey.CATALOG_FUNCTION_COL_IDX_ERR.name(),
                            new String[] { strSQL, Integer.toString(iColumnNumber),
                                Integer.toString(iTotalColumns) });
                    }

                    strResultList.addAll(resultsBuffer.m_buffer.getStringColumn(iColumnNumber));
                }
    		} while (hiveExecContext.m_serverHasMoreRows);

    		// Done with the query, close it
    		closeOperation(hiveExecContext);

    		// Natural String order is case-sensitive, so "Zeta" sorts before "alpha".
    		Collections.sort(strResultList);

    		return strResultList;

    	} catch (TTransportException transportException) {
            throw handleTTransportException(transportException, "CatalogFunction");
    	}
    }

    /**
     * Runs the 'USE CATALOG' query with the given catalog name.
     *
     * @param strCatalog The name of the catalog for 'USE CATALOG' statement.
     *
     * @throws ErrorException
     */
    protected void runSetCatalog(String strCatalog) throws ErrorException
    {
    	LogUtilities.logFunctionEntrance(m_logger);

    	HiveExecutionContext hiveExecutionContext;

    	// The catalog is backtick-quoted. m_catalog is updated only after the statement succeeds,
    	// under the settings lock that getCurrentCatalog also takes.
    	hiveExecutionContext = executeStatement("USE CATALOG " + quoteIdentifier(strCatalog), null, null);
    	closeOperation(hiveExecutionContext);
    	synchronized(m_settings)
        {

    		m_settings.m_catalog = strCatalog;
        }
    }
    
    /**
     * Runs the setSchema query with schema as the schema name.
     *
     * @param strSchema The name of the schema for 'USE' statement.
     *
     * @throws ErrorException
     */
    protected void runSetSchema(String strSchema) throws ErrorException
    {
    	LogUtilities.logFunctionEntrance(m_logger);

        HiveExecutionContext hiveExecutionContext;
        
        // Same pattern as runSetCatalog: a quoted USE statement, an immediate close, then the
        // settings update under the lock.
        hiveExecutionContext = executeStatement("USE " + quoteIdentifier(strSchema), null, null);
        closeOperation(hiveExecutionContext);
        synchronized(m_settings)
        {
        	m_settings.m_Schema = strSchema;
        }
    }

    /**
     * Closes a raw handle when no context exists. A null handle does nothing. Transport failures
     * throw as communication-link errors; status errors are logged and posted as a warning with
     * the status; other errors become general warnings.
     */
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
            // The status is non-null only when a response arrived and its status was read, so a
            // null response gives a log entry but no status warning.
            if (null != status) {
                m_warningListener.postWarning(buildWarningFromTStatus(
                        HiveJDBCMessageKey.HIVE_OPERATION_CLOSING_ERR.name(), status));
            }
        } catch (Exception thriftException) {
            postGeneralWarning(thriftException);
            HiveJDBCExceptionUtils.logException(thriftException, m_logger);
        }
    }

    /**
     * Used during the protocol upgrade in openSession. Transport failures throw; any other failure
     * only warns. It does not touch m_hasOpenSession, which the caller clears.
     */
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
        // The server's SQLSTATE is passed on only when the status actually sets one.
        if (status.isSetSqlState()) {
            sqlState = status.getSqlState();
        }

        return buildExceptionFromTStatusSqlState(sqlState, errorMessageKey, errorParams);
    }

    protected ErrorException buildExceptionFromTStatusSqlState(String sqlState, String errorMessageKey, String[] errorParams) {
        ErrorException errorException;
        // The server SQLSTATE is used only when enabled and exactly five characters long. "42000"
        // gives a custom exception with that state, while null, "" or "4200" give a general
        // exception.
        if (!m_settings.m_useSqlStateFromServer || null == sqlState || 5 != sqlState.length()) {
            errorException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(errorMessageKey, errorParams);
        } else {
            errorException = HiveJDBCCommonDriver.s_HiveMessages.createCustomException(sqlState, errorMessageKey, errorParams);
        }
        return errorException;
    }

    protected HS2ClientWrapper createHS2ClientWrapper(TProtocol protocol) throws ErrorException {
        HS2ClientWrapper hs2ClientWrapper;
        // OAuth 2 uses fetchOauthClientWrapper, SAML 2.0 the SSO wrapper, and every other
        // mechanism the base wrapper.
        if (AuthMech.OAUTH_2 == m_settings.m_authMech) {
            hs2ClientWrapper = fetchOauthClientWrapper(protocol, m_logger);
        } else if (AuthMech.SAML_2_0 == m_settings.m_authMech) {
            hs2ClientWrapper = new HS2SSOSAMLClientWrapper(protocol, m_logger, m_settings);
        } else {
            hs2ClientWrapper = new HS2ClientWrapper(protocol, m_logger, m_settings);
        }

        // The error-emulation wrapper receives the chosen wrapper as an argument rather than
        // replacing it, and is used only when error emulation is enabled.
        if (m_settings.m_enableErrorEmulation) {
            hs2ClientWrapper = new HS2ClientWrapperTester(protocol, m_logger,
                    m_settings.m_thriftHTTPSettings, hs2ClientWrapper, m_settings);
        }

        return hs2ClientWrapper;
    }

    private Warning buildWarningFromTStatus(String key, TStatus status) {
        // Info messages from the server are preferred. Without any, the warning carries the error
        // message and the code as text.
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
        // There are two sources of the count: numModifiedRows on a status response, when
        // supported, or CloseImpalaOperation for completed row-count queries on servers with DML
        // results. The second also closes the operation.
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
            // Cleared after a successful CloseImpalaOperation, so closeOperation will not send
            // CloseOperation for the same handle.
            context.m_hasOpenOperation = false;
            if (closeImpalaResp.isSetDml_result()) {
                TDmlResult dmlResult = closeImpalaResp.getDml_result();
                if (dmlResult.isSetRows_modified()) {
                    long rowsModified = 0L;
                    // The per-partition counts are summed; for example, partitions p1=10 and p2=5
                    // give m_rowCount 15.
                    for (Map.Entry<String, Long> entry : dmlResult.getRows_modified().entrySet()) {
                        LogUtilities.logTrace("Partition name: " + entry.getKey() +
                                ", Modify count: " + entry.getValue(), m_logger);
                        rowsModified += entry.getValue();
                    }
                    context.m_rowCount = rowsModified;
                }
                // Row errors do not fail the statement; a positive count is reported only as a
                // warning.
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
            // A server that rejects CloseImpalaOperation by name turns DML results off in the
            // shared settings, so later operations skip this call. Other Thrift errors propagate.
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

        // With Arrow, the direct-results block also gets the per-fetch byte cap.
        if (m_enableDirectResults) {
            LogUtilities.logDebug("DirectResults is enabled for execution", m_logger);
            TSparkGetDirectResults directResults = new TSparkGetDirectResults(m_settings.m_rowsFetchedPerBlock);
            if(m_enableArrow) {
                directResults.setMaxBytes(m_settings.m_arrowMaxBytesPerFetch);
            }
            req.setGetDirectResults(directResults);
        }

        // Arrow options: downloadable results when enabled, with a per-file size only when set,
        // plus the LZ4 flag and the Arrow flag.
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

        // Starts with the default protocol. Platforms that allow an unset protocol clear its isSet
        // flag and may also send the highest version in the i64 field.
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

        // The delegation UID goes under the platform's property key. setConfiguration replaces the
        // map here, and the SSP entries below are added to it.
        if (null != m_settings.m_delegationUID) {
            Map<String, String> config = new HashMap<>();
            config.put(m_settings.m_platformDelegationUIDPropertyKey, m_settings.m_delegationUID);
            req.setConfiguration(config);
        }

        // The password is sent only for user/password auth over binary transport. Other
        // combinations send at most the username, when the platform allows.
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
        // Index order matters: 0 is the name and 1 the version, added only when the version is
        // unknown. openSession reads GetInfos by these positions.
        info.add(0, TGetInfoType.CLI_DBMS_NAME);

        // If server version is not set, add CLI_DBMS_VER in the request
        if (!m_settings.m_platformVersionUtils.isServerVersionSet(m_settings.m_serverVersion)) {
            info.add(1, TGetInfoType.CLI_DBMS_VER);
        }

        req.setGetInfos(info);

        // The session tag is set here and removed in closeSession's finally block.
        if (m_settings.m_thriftHTTPSettings.m_enableSessionTag) {
            m_settings.m_thriftHTTPSettings.setThriftSessionTag(m_logger);
        }

        String catalogToSet = null;
        String schemaToSet = null;

        // The catalog is sent only when the user set it, while the schema is sent whenever it is
        // non-null.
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
        // Builds and sends ExecuteStatement, records the response and timing on a new execution
        // context, checks the status, queues the context for logs, stores the query ID, then
        // returns at once or polls to completion depending on skipPolling.
        LogUtilities.logFunctionEntrance(m_logger);

        boolean isTimeoutSet = false;
        try {
            long queryTimeout = 0;
            boolean supportsAsync = m_settings.m_platformVersionUtils.supportsAsynchronousOperations(m_settings.m_serverVersion);

            HiveExecutionContext executionContext = createExecutionContext();
            TExecuteStatementReq exeReq = createExecuteStatementReq();
            exeReq.setSessionHandle(m_settings.m_openSessionResp.getSessionHandle());

            // Only statements starting with upper-case "SET" are changed, and only on versions
            // without newline support. "SET x=\n1" becomes "SET x= 1".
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

            // Requests are asynchronous whenever the server supports it. skipPolling only decides
            // whether this method waits.
            if (supportsAsync) {
                exeReq.setRunAsyncIsSet(true);
                exeReq.setRunAsync(true);
            }

            if (m_settings.m_useNativeQuery && m_settings.m_enableNativeParameterizedQuery && m_settings.m_platformVersionUtils.supportsNativeModeParameterizedQuery(m_settings)) {
                LogUtilities.logInfo("Natived parameterized query is enabled. Setting parameters.", m_logger);
                // A null executor skips the parameter list.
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
                // The socket timeout and the request are set and sent under the client monitor, so
                // they stay paired. The query timeout is also stored in m_timeoutVal, where
                // polling enforces it.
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
                // The current query text is also stored in the Thrift HTTP settings.
                m_settings.m_thriftHTTPSettings.m_currentQuery = operation;

                // Check if the query is cancelled.
                if (null != executorUtility) {
                    executionContext.setStatement(executorUtility.getStatement());
                    // Checked before sending, so a statement already canceled never reaches the
                    // server.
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

            // timeoutCheck measures elapsed time from this moment, after ExecuteStatement has
            // returned.
            executionContext.m_startTime = System.currentTimeMillis();
            executionContext.m_timeoutVal = queryTimeout;
            // The context reaches the executor before the status check, so the executor holds it
            // even when checkResponseStatus throws.
            if (null != executorUtility) {
                // Let RS generator set in RS object
                executorUtility.setExeContext(executionContext);
            }

            checkResponseStatus(exeResp.getStatus(), HiveJDBCMessageKey.HIVE_QUERY_EXE_ERR_FROM_SERVER.name(),
                    new String[]{String.valueOf(exeResp.getStatus().getErrorCode()),
                            exeResp.getStatus().getSqlState(),
                            operation,
                            (exeResp.getStatus().isSetErrorMessage()) ? exeResp.getStatus().getErrorMessage() : "No error message available from the server"});

            // Skipped once the log thread has been told to stop, so a closed session queues
            // nothing.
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
            // 4 matches this status error's parameters: code, SQLSTATE, query and message. The
            // message is searched for "Invalid session id", and parameter 0 is the vendor code.
            throw handleInvalidSessionIdErrorException(e1, "ExecuteStatement", operation, 4);
        } catch (TTransportException e) {
            // A socket timeout is reported as a query timeout when one was set, otherwise as a
            // plain socket timeout.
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
            // Everything else is logged and wrapped as HIVE_QUERY_EXE_ERR_GENERAL with state
            // HY000.
            HiveJDBCExceptionUtils.logException(e, m_logger);
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.HIVE_QUERY_EXE_ERR_GENERAL.name(),
                    new String[]{"HY000", operation, e.getMessage()}, e);
        }
    }

    /**
     * Construct the fullColumnTypeName.
     * For some specific types, we include precision/scale information
     * For complex types, we only return ARRAY/MAP/STRUCT
     * @param colType TTypeEntry
     * @return String fullColumnTypeName
     */
    private String fullColumnTypeNameBuilder(TTypeEntry colType) {
        // Example: DECIMAL with precision 10 and scale 2 gives "DECIMAL(10, 2)", and VARCHAR with
        // maximum length 50 gives "VARCHAR(50)". Each needs version support and qualifiers. Nested
        // types give bare names, union gives "UNION", and any other type gives the string "null".
        TTypeQualifiers typeQualifiers =
          colType.getPrimitiveEntry().getTypeQualifiers();
        TTypeId colTypeId = colType.getPrimitiveEntry().getType();
        // For CHAR Type
        if (m_settings.m_platformVersionUtils.supportsCharLength(
            m_settings.m_serverVersion)
            && colTypeId.name().equalsIgnoreCase("CHAR_TYPE")
            && null != typeQualifiers) {
            int maxLength = typeQualifiers.getQualifiers().
                get("characterMaximumLength").getI32Value();
            return "CHAR(" + maxLength + ")";
        }
        // For VARCHAR Type
        else if (
            m_settings.m_platformVersionUtils.supportsVarcharLength(
                m_settings.m_serverVersion)
            && colTypeId.name().equalsIgnoreCase("VARCHAR_TYPE")
            && null != typeQualifiers) {
            int maxLength = typeQualifiers.getQualifiers().
                get("characterMaximumLength").getI32Value();
            return "VARCHAR(" + maxLength + ")";
        }
        // For DECIMAL Type
        else if (
            m_settings.m_platformVersionUtils.supportsDecimalPrecisionAndScale(
                m_settings.m_serverVersion)
            && colTypeId.name().equalsIgnoreCase("DECIMAL_TYPE")
            && null != typeQualifiers) {
            int precision = typeQualifiers.getQualifiers().get("precision")
                .getI32Value();
            int scale = typeQualifiers.getQualifiers().get("scale")
                .getI32Value();
            return "DECIMAL(" + precision + ", " + scale + ")";
        }
        else if (
            m_settings.m_platformVersionUtils.supportsNestedDataTypes(
                m_settings.m_serverVersion)) {
            // For simple Array, Map, Struct Type
            if (colTypeId.name().equalsIgnoreCase("ARRAY_TYPE")) {
                return "ARRAY";
            } else if (colTypeId.name().equalsIgnoreCase("STRUCT_TYPE")) {
                return "STRUCT";
            } else if (colTypeId.name().equalsIgnoreCase("MAP_TYPE")) {
                return "MAP";
            }
        }
        // Union Data Type
        if (
            m_settings.m_platformVersionUtils.supportsUnionDataTypes(
                m_settings.m_serverVersion)
                && colTypeId.name().equalsIgnoreCase("UNION_TYPE")) {
            return "UNION";
        }
        return "null";
    }

    /**
     * timeoutCheck runs a check whether or not the query has been cancelled
     * for any reason.
     *
     * @param contextArg
     *            The context of the function that the check is being run in.
     */
    private void timeoutCheck(/*in*/ final HiveOperationContext contextArg)
        throws ErrorException {

        // m_timeoutVal is compared with elapsed milliseconds. With m_timeoutVal 5000, the check
        // fires once 5000 ms have passed since m_startTime; 0 disables it.
        if ((0 != contextArg.m_timeoutVal)
            && ((System.currentTimeMillis() -
            contextArg.m_startTime) >= contextArg.m_timeoutVal)) {
            // Marks the cancel as a manual one before asking the server, then throws
            // QUERY_TIMEOUT_ERR of type TIME_OUT.
            contextArg.m_isManualCanceled.set(true);
            cancelOperation(contextArg);
            // throw time out exception
            throw HiveJDBCCommonDriver.s_HiveMessages
                .createGeneralException(
                    HiveJDBCMessageKey.QUERY_TIMEOUT_ERR.name(),
                    new String[] {CoreUtils.redactQuery(contextArg.m_operation,
                            m_settings)}, ExceptionType.TIME_OUT);
        }
    }

    /**
     * Regroups the Impala server version so that only its first two
     * '-'-separated parts are kept, with the numeric part first, and stores it
     * in m_strServerVersion.
     */
    private void regroupImpalaServerVersion() {
        // Keeps only the first two '-'-separated parts, with the part that starts with a digit
        // first. "4.1.0-build-x" becomes "4.1.0-build", and "build-4.1.0-x" becomes "4.1.0-build".
        // A version with no '-' is unchanged.
        String[] sLastVersionPart =
            m_settings.m_strServerVersion.split("-");
        if (1 < sLastVersionPart.length) {
            try {
                Integer.parseInt(sLastVersionPart[0].substring(0, 1));
                m_settings.m_strServerVersion = sLastVersionPart[0] + "-"
                    + sLastVersionPart[1];
            } catch (NumberFormatException ex) {
                m_settings.m_strServerVersion = sLastVersionPart[1] + "-"
                    + sLastVersionPart[0];
            }
        }
    }

    private ArrayList<String> getQualifiedTypeNames(
        /*in*/ final String catalogArg,
        /*in*/ final String tableArg,
        /*in*/ final HiveJDBCStatement statementArg) throws ErrorException {
        // Runs DESCRIBE on the quoted name given as the first argument and the quoted table, using
        // the current schema when the first argument is empty. Returns column 1 upper-cased and
        // trimmed, in row order. A non-link failure warns and returns an empty list.
        String schemaVal = "";
        ArrayList<String> qualifiedTypeNames = new ArrayList<String>();
        // The testing flag forces the failure path, which the catch below does not handle because
        // the throw comes before the try.
        if (m_settings.m_enableIsQualifierTypeReturnedTesting) {
            // Simulate error
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.TYPE_QUALIFIER_SIZE_ERROR.name(),
                "Qualified Type Names Error");
        }

        try {
            if (null == catalogArg || catalogArg.equals("")) {
                schemaVal = quoteIdentifier(getCurrentSchema()) + ".";
            } else {
                schemaVal = quoteIdentifier(catalogArg) + ".";
            }
            HiveExecutionContext tableQualifierContext = executeStatement(
                "DESCRIBE " + schemaVal + quoteIdentifier(tableArg), null, statementArg);
            RowsetBuffer<HiveServer2BaseBuffer> qualifierRowset = makeRowsetBuffer(
                tableQualifierContext);
            do {
                fetchNRows(tableQualifierContext, qualifierRowset,
                    m_settings.m_rowsFetchedPerBlock);
                checkFetchErrors(qualifierRowset);
                HiveServer2BaseBuffer currentBuffer =
                    (HiveServer2BaseBuffer)qualifierRowset.m_buffer;
                int iRowCount = currentBuffer.getNumRowsInBuffer();
                List<String> columnTypeList = currentBuffer.
                    getStringColumn(1); // column_type_name is present on index 1
                for (int j = 0; j < iRowCount; j++) {
                    String columnTypeVal = columnTypeList.get(j);
                    // A null type ends reading of the current block only; later blocks are still
                    // read.
                    if (null == columnTypeVal) {
                        break;
                    }
                    qualifiedTypeNames.add(
                        columnTypeVal.toUpperCase().trim());
                }
            } while (tableQualifierContext.m_serverHasMoreRows);
            closeOperation(tableQualifierContext);
        } catch (Exception ex) {
            // if it is a communication link failure:
            if (MetadataUtils.checkForCommunicationLinkFailure(ex)) {
                throw (ErrorException)ex;
            }
            postGeneralWarning(ex);
            HiveJDBCExceptionUtils.logException(ex, m_logger);
            return new ArrayList<String>();
        }
        return qualifiedTypeNames;
    }

    /**
     * Returns a list of columns for a specific table. This uses the
     * "Describe TableName" query to get the information and returns an array of
     * HiveCommonColumnMetadata based on the information.
     *
     * <p>
     * <bold>Note:</bold> Errors other than communication link failures are
     * logged and posted as warnings here, and an empty list is returned.
     * </p>
     * @param catalogArg
     *            The name of the catalog containing the table for which
     *            columns will be retrieved.
     * @param schemaArg
     *            The name of the schema containing the table for which columns
     *            will be retrieved.
     * @param tableArg
     *            The name of the table for which columns will be retrieved.
     * @param statementArg
     *            The statement to be used to execute commands to the server.
     * @return An array of ColumnMetadata containing the information.
     * @throws ErrorException
     *             If a communication link failure occurs.
     */
    private ArrayList<HiveCommonColumnMetadata> getColumnsWithDescribeQuery(
        /* in */final String catalogArg,
        /* in */final String schemaArg,
        /* in */final String tableArg,
        /* in */final HiveJDBCStatement statementArg
    ) throws ErrorException {

        // Runs DESCRIBE on schema.table, each part quoted, and builds one NULLABLE column per row
        // with ordinals counted from 1. Non-link failures warn and return an empty list.
        LogUtilities.logFunctionEntrance(m_logger);
        ArrayList<HiveCommonColumnMetadata> columnInfoList = new ArrayList<>();
        StringBuilder describeQ = new StringBuilder();
        try {
            if (tableArg.contains("\\")) {
                // a backslash in the table name is not supported by DESCRIBE
                return new ArrayList<>();
            }
            boolean useSchema =
                !(null == schemaArg || schemaArg.equals(""));
            // An empty or null schema argument means the current schema, but the built columns
            // keep the argument as given.
            String tableTxt = quoteIdentifier(useSchema ? schemaArg : getCurrentSchema())
                + "." + quoteIdentifier(tableArg);
            describeQ.append("DESCRIBE ").append(tableTxt);
            HiveExecutionContext describeTableContext = executeStatement(describeQ.toString(), null,
                statementArg);
            if (describeTableContext == null) {
                // No context for the DESCRIBE query, so an empty list is returned.
                return new ArrayList<>();
            }

            if (m_enableArrow){
                // in case of arrow result, get the result set metadata to set up appropriate settings.
                getResultSetMetadataInternal(describeTableContext);
            }

            RowsetBuffer<HiveServer2BaseBuffer> describeTableRowset = makeRowsetBuffer(
                describeTableContext);
            HiveServer2BaseBuffer currentBuffer;
            do {
                fetchNRows(describeTableContext, describeTableRowset,
                    m_settings.m_rowsFetchedPerBlock);
                checkFetchErrors(describeTableRowset);
                currentBuffer = describeTableRowset.m_buffer;
                List<String> colNameList = currentBuffer.getStringColumn(0);
                List<String> typeNameList = currentBuffer.getStringColumn(1);
                List<String> commentList = currentBuffer.getStringColumn(2);

                // A null or empty type ends processing of this block and marks the buffer as
                // having no more rows, so any later rows in the block are ignored.
                for (int j = 0; j < colNameList.size(); j++) {
                    String typeName = typeNameList.get(j);
                    if (null == typeName || 0 == typeName.length()) {
                        describeTableRowset.m_bufferHasMoreRows = false;
                        break;
                    }
                    typeName = typeName.toUpperCase();
                    // 2: column metadata obtained from a DESCRIBE query
                    short sqlDataType = DataTypeUtilities.mapHiveTypeNameToSqltype(
                        typeName, 2, m_settings);
                    HiveCommonColumnMetadata currentColumn = DataTypeUtilities
                        .createColumn(catalogArg,
                            schemaArg,
                            tableArg,
                            colNameList.get(j),
                            commentList.get(j),
                            sqlDataType,
                            typeName,
                            2,
                            Nullable.NULLABLE.getIntValue(), m_settings
                        );
                    // The ordinal is the column's position in the result list, so the third column
                    // kept gets 3.
                    currentColumn.setOrdinalPosition(columnInfoList.size() + 1);
                    columnInfoList.add(currentColumn);
                }
            } while (describeTableContext.m_serverHasMoreRows);
            closeOperation(describeTableContext);
        } catch (Exception ex) {
            // if it is a communication link failure:
            if (MetadataUtils.checkForCommunicationLinkFailure(ex)) {
                throw (ErrorException)ex;
            }
            postGeneralWarning(ex);
            HiveJDBCExceptionUtils.logException(ex, m_logger);
            return new ArrayList<HiveCommonColumnMetadata>();
        }
        return columnInfoList;
    }

    /**
     * Returns the heart beat thread to keep the current connection alive.
     *
     * @return instance of {@link HeartBeatThread}.
     */
    private synchronized HeartBeatThread getHeartBeatThread() {
        // Synchronized lazy creation, so concurrent callers share one heartbeat thread per client.
        if (null == m_heartBeatThread) {
            m_heartBeatThread = new HeartBeatThread(this,
                m_settings.m_heartBeatInterval, m_logger);
        }
        return m_heartBeatThread;
    }

    /**
     * Handles a TTransportException thrown while talking to the server.
     * The connection is then in an invalid state, so this function stops the
     * heartbeat, marks the connection as not alive, and returns an exception
     * explaining what happened.
     * @param ex the exception that the function will process
     * @param apiCall the name of the call during which the exception occurred
     * @return ErrorException.
     */
    protected ErrorException handleTTransportException(TTransportException ex, String apiCall){
        // Stopping the heartbeat keeps it from sending requests over a broken transport. A failure
        // to stop is only logged.
        if (null != m_heartBeatThread) {
            try {
                m_heartBeatThread.stop();
            } catch (ErrorException e) {
                HiveJDBCExceptionUtils.logException(e, m_logger);
            }
        }
        LogUtilities.logError(ex, m_logger);
        m_settings.m_isConnAlive = false;

        // add the name of the action where the exception occurred to the exception message
        String apiCallWithExtraSpace = "";
        // Example: the message "Read timed out" with the call "GetTables" becomes "Read timed out.
        // GetTables", while a message already ending in "." gets only a space.
        if(m_settings.m_addApiCallToTTransportExceptionMessage && !apiCall.equals("")){
            apiCallWithExtraSpace = (null != ex.getMessage() && ex.getMessage().endsWith(".")) ? " "+apiCall: ". "+apiCall;
        }


        ErrorException ret;
        // Token expiry gives SQLSTATE 08006 with the OAuth expiry key. Everything else is a
        // communication-link failure with its message loaded now.
        if (ex instanceof TETokenExpirationException){
            ret = new ErrorException(
                "08006",
                105,
                CommonJDBCMessageKey.CONN_OAUTH_TOKEN_EXP.name(),
                new String[]{(null != ex.getMessage() ? ex.getMessage() : "Unknown") + apiCallWithExtraSpace});
        }
        else{
            ret = new ErrorException(
                DiagState.DIAG_COMM_LINK_FAILURE,
                101,
                HiveJDBCMessageKey.COMM_LINK_FAILURE.name(),
                new String[]{(null != ex.getMessage() ? ex.getMessage() : "Unknown") + apiCallWithExtraSpace});

            ret.loadMessage(
                DSIDriverSingleton.getInstance().getMessageSource(),
                DSIDriverSingleton.getInstance().getLocale());
        }
        ret.initCause(ex);
        return ret;
    }


    /**
     * Set specific settings for Livy server.
     * @return void
     */
    private void setLivySettings() throws ErrorException{

        LogUtilities.logFunctionEntrance(m_logger);
        // Livy is detected by the DBMS name. Unless the user set a version, "select version()"
        // replaces it; on failure the version falls back to 2.4.0 with a logged warning.
        m_settings.m_isSparkLivyServer =
            m_settings.m_dbmsName.contains("Livy JDBC");


        if(m_settings.m_isSparkLivyServer){
            if(!m_settings.m_serverVersionSetByUser){
                try {
                    m_settings.m_strServerVersion = getServerVersionViaVersionQuery();
                    setSparkServerVersion();
                } catch (Exception e) {
                    ErrorException ex = HiveJDBCCommonDriver.s_HiveMessages.
                        createGeneralException(
                            HiveJDBCMessageKey.CONN_GET_SERVER_VERSION_VIA_QUERY_ERROR.name(),
                            new String[]{"2.4.0",e.getMessage()});
                    ex.loadMessage(DSIDriverSingleton.getInstance().getMessageSource(), DSIDriverSingleton.getInstance().getLocale());
                    LogUtilities.logWarning(ex.getMessage(), m_logger);
                    //set the default version
                    m_settings.m_strServerVersion = "2.4.0";
                    m_settings.m_serverVersion =
                        m_settings.m_platformVersionUtils.parseServerVersion(m_settings.m_strServerVersion, m_logger);
                }
            }
            else{
                // A user-set version is kept, and a warning records that the version query was not
                // run.
                ErrorException ex = HiveJDBCCommonDriver.s_HiveMessages.
                    createGeneralException(
                        HiveJDBCMessageKey.USER_SERVER_VERSION_DISABLE_VERSION_QUERY.name(),
                        m_settings.m_strServerVersion);
                ex.loadMessage(DSIDriverSingleton.getInstance().getMessageSource(), DSIDriverSingleton.getInstance().getLocale());
                LogUtilities.logWarning(ex.getMessage(), m_logger);
            }
        }
    }

    /**
     * If enableMultiCatalog was requested by the user, check if server actually agrees
     * to this.
     * Throw an error if multi-catalog was not requested but the server enables it
     * in the response to the open session call.
     * Also set the settings tailored for multi-catalog support.
     * @return void
     */
    private void setMultiCatalogSettings() throws ErrorException {

        LogUtilities.logFunctionEntrance(m_logger);
        // The server's flag counts only when it is both set and true.
        boolean canUseMultiCatalog =
            m_settings.m_openSessionResp.isSetCanUseMultipleCatalogs() &&
            m_settings.m_openSessionResp.isCanUseMultipleCatalogs();

        // if user asked to disabled multi-catalog, but it is enabled on the server side
        if (
            !m_settings.m_requestEnableMultiCatalog &&
            false != canUseMultiCatalog
        ) {
            // throw exception, not allowed to bypass
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.SERVER_IGNORE_DISABLE_MULTICATALOG.name());
        }
        // If multi-catalog was requested but the server did not agree, the effective setting ends
        // up off.
        m_settings.m_enableMultiCatalog = canUseMultiCatalog;

        // Multi-catalog turns on five related settings. With it off, they keep their configured
        // values.
        if (false != m_settings.m_enableMultiCatalog) {
            // turn-on multicatalog-related "other-related" settings
            m_settings.m_executeSetQueryOnSetCatalogCall = true;
            m_settings.m_acceptEmptyStringAsCatalog = true;
            m_settings.m_convertSyntheticCatalogToNullForCatalogFunc = true;
            m_settings.m_trackCatalogFromQueries = true;
            m_settings.m_convertSyntheticCatalogToCurrCatalogForQuery = true;
        }
    }


    /**
     * Set settings that are based on the configured protocol version
     * @return void
     */
    private void setProtocolSpecificSettings(){

        LogUtilities.logFunctionEntrance(m_logger);

        // Example: direct results requested from a server whose protocol is below Spark V1 stay
        // off.
        m_enableDirectResults = m_settings.m_enableDirectResults &&
            (TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V1.
                getValue() <=
                m_settings.m_openSessionResp.
                    getServerProtocolVersion().
                    getValue()) ;

        // Protocol Spark V2 or later maps an empty table type to TABLE in getTables.
        m_settings.m_mapEmptyTableTypeToTable =
            ( (TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V2.
                getValue() <=
                m_settings.m_openSessionResp.
                    getServerProtocolVersion().
                    getValue()));

        m_enableArrow = m_settings.m_enableArrow && (TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V1.getValue() <=
            m_settings.m_openSessionResp.getServerProtocolVersion().getValue());

        // Namespace support requires protocol Spark V4 or later.
        m_settings.m_isServerSupportsNamespace = TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V4.
            getValue() <= m_settings.m_openSessionResp.getServerProtocolVersion().getValue();

        boolean isDirectResultSupported = (TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V1.getValue() <=
            m_settings.m_openSessionResp.getServerProtocolVersion().getValue());

        // Enable applySSPWithQueries if the server protocol is older than SPARK_CLI_SERVICE_PROTOCOL_V1,
        // unless the checks are bypassed; a warning is logged either way.
        if(!isDirectResultSupported && !m_settings.m_applySSPWithQueries){
            if(!m_settings.m_bypassChecksForSSPWithQueries){
                m_settings.m_applySSPWithQueries = true;
                ErrorException ex = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.DRIVER_ENABLE_SSP_WITH_QUERY_NO_CONF_OVERLAY.name(),
                    "ApplySSPWithQueries");
                ex.loadMessage(DSIDriverSingleton.getInstance().getMessageSource(), DSIDriverSingleton.getInstance().getLocale());
                LogUtilities.logWarning(ex.getMessage(), m_logger);
            }
            else{
                ErrorException ex = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.BYPASS_CHECK_FOR_SSP_WITH_QUERY_NO_CONF_OVERLAY.name(),
                    "ApplySSPWithQueries");
                ex.loadMessage(DSIDriverSingleton.getInstance().getMessageSource(), DSIDriverSingleton.getInstance().getLocale());
                LogUtilities.logWarning(ex.getMessage(), m_logger);
            }
        }
    }


    /**
     * This helper method validates if the server to which we are connected is a legit
     * spark server or not. If it is and a Spark connection was requested, the server
     * version is replaced by the Spark version; if the server type does not match the
     * requested one, an exception is thrown.
     * @return void
     * @throws ErrorException,Exception if the server type does not match.
     */
    private void setSparkServerVersion() throws ErrorException,Exception {

        // Decides whether the server is Spark-like, checking in order: a DBMS name containing
        // Spark or Livy JDBC; a version containing "shark", where the text after "-shark-" is the
        // Spark version; an Impala name; otherwise the "set -v" output is scanned.
        boolean enableSpark = false;
        String sparkVersion = null;

        if (m_settings.m_dbmsName.contains("Spark") ||
            m_settings.m_dbmsName.contains("Livy JDBC")) {

            enableSpark = true;
            sparkVersion = m_settings.m_strServerVersion;
        }
        else if (m_settings.m_strServerVersion.contains("shark")) {
            enableSpark = true;
            Matcher m = SHARK_HIVE_VERSION.matcher(m_settings.m_strServerVersion);
            if (m.find()) {
                sparkVersion = m.group(2);
            }
        } else if (m_settings.m_dbmsName.contains("Impala")){
            // Do nothing, Impala
        }
        else{

            // Each "set -v" value matching the server pattern sets the Spark version from the map,
            // keyed by the version's first four characters.
            ArrayList<String> columnVal = runCatalogFunction("set -v", 0);
            for(int k=0;k<columnVal.size();k++) {
                if(columnVal.get(k).matches(".*[Ss][Hh][Aa][Rr][Kk][Ss][Ee][Rr][Vv][Ee][Rr].*")) {
                    enableSpark = true;
                    sparkVersion=HIVE_SPARK_VERSION_MAP.get(
                        m_settings.m_strServerVersion.substring(0,4));
                }
            }
        }
        // The version is replaced only when the connection asked for Spark.
        if (enableSpark && "Spark".equals(m_settings.m_connDBType)) {
            m_settings.m_strServerVersion = sparkVersion;
            m_settings.m_serverVersion =
                m_settings.m_platformVersionUtils.parseServerVersion(m_settings.m_strServerVersion, m_logger);
        }

        // A mismatch in either direction fails the session: a Spark-like server reached without
        // asking for Spark, or a request for Spark that reached another server.
        if (
            (enableSpark && !"Spark".equals(m_settings.m_connDBType))
            || (!enableSpark && "Spark".equals(m_settings.m_connDBType))
        ) {
            // Throw exception if the server type doesn't match with what we connected to.
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.CONN_SESSION_ERR.name(),
                "Incorrect Server Type Connected To.");
        }
    }


    /**
     * Function will apply the filters (and regex patterns if appropriate) to the
     * columns and return the filter data.
     *
     * @param filtersArg
     *              - map of MetadataSourceColumnTag and filter string
     * @param lookupContextArg - LookupContext object
     * @return A string[] with the applied filters. Array entries that are
     *         null do not have a filter pattern applied.
     */
    private String[] parseFilters(
        /*in*/final Map<MetadataSourceColumnTag, String> filtersArg,
        /*in*/final ArrayList<String> lookupContextArg
        ){
        // This form leaves the catalog filter unescaped.
        return parseFilters(filtersArg, lookupContextArg, false);
    }


    /**
     * Function will apply the filters (and regex patterns if appropriate) to the
     * columns and return the filter data.
     *
     * @param filtersArg
     *              - map of MetadataSourceColumnTag and filter string
     * @param lookupContextArg - LookupContext object
     * @param escapeWildCards - whether to escape the wildcards of the catalog filter
     *              (the other filters are always escaped)
     * @return A string[] with the applied filters. Array entries that are
     *         null do not have a filter pattern applied.
     */
    private String[] parseFilters(
        /*in*/final Map<MetadataSourceColumnTag, String> filtersArg,
        /*in*/final ArrayList<String> lookupContextArg,
        /*in*/final boolean escapeWildCards
    ){

        LogUtilities.logFunctionEntrance(m_logger);
        // Five slots; a null slot means no filter.
        String[] retVal = new String[]{null, null, null, null, null};

        String catalogFilter = filtersArg.get(MetadataSourceColumnTag.CATALOG_NAME);
        String schemaFilter = filtersArg.get(MetadataSourceColumnTag.SCHEMA_NAME);
        String tableFilter = filtersArg.get(MetadataSourceColumnTag.TABLE_NAME);
        String columnFilter = filtersArg.get(MetadataSourceColumnTag.COLUMN_NAME);
        String procedureFilter = filtersArg.get(MetadataSourceColumnTag.PROCEDURE_NAME);

        if(escapeWildCards){
            // Escape the catalog wildcards only if the flag is passed.
            catalogFilter =
                null == catalogFilter
                    ? null
                    : MetadataUtils.EscapeWildCard(catalogFilter, MetadataUtils.CATALOG_FUNC_WILDCARD_CHARS,
                    '\\');
        }
        schemaFilter =
            null == schemaFilter
                ? null
                : MetadataUtils.EscapeWildCard(schemaFilter, MetadataUtils.CATALOG_FUNC_WILDCARD_CHARS,
                '\\');
        tableFilter =
            null == tableFilter
                ? null
                : MetadataUtils.EscapeWildCard(tableFilter, MetadataUtils.CATALOG_FUNC_WILDCARD_CHARS,
                '\\');
        columnFilter =
            null == columnFilter
                ? null
                : MetadataUtils.EscapeWildCard(columnFilter, MetadataUtils.CATALOG_FUNC_WILDCARD_CHARS,
                '\\');
        procedureFilter =
            null == procedureFilter
                ? null
                : MetadataUtils.EscapeWildCard(procedureFilter, MetadataUtils.CATALOG_FUNC_WILDCARD_CHARS,
                '\\');

        // If lookupContext is provided, use its values for the filters that were
        // not given.
        if (null != lookupContextArg) {
            // Lookup values fill only slots that are still null after the map, and only when the
            // list is long enough to have that index.
            if (null == catalogFilter && lookupContextArg.size() > MetadataUtils.CATALOG_PATTERN_IDX) {
                catalogFilter = lookupContextArg.get(MetadataUtils.CATALOG_PATTERN_IDX);
            }
            if (null == schemaFilter && lookupContextArg.size() > MetadataUtils.SCHEMA_PATTERN_IDX) {
                schemaFilter = lookupContextArg.get(MetadataUtils.SCHEMA_PATTERN_IDX);
            }
            if (null == tableFilter && lookupContextArg.size() > MetadataUtils.TABLE_PATTERN_IDX) {
                tableFilter = lookupContextArg.get(MetadataUtils.TABLE_PATTERN_IDX);
            }
            if (null == columnFilter && lookupContextArg.size() > MetadataUtils.COLUMN_PATTERN_IDX) {
                columnFilter = lookupContextArg.get(MetadataUtils.COLUMN_PATTERN_IDX);
            }
            if (null == procedureFilter && lookupContextArg.size() > MetadataUtils.FUNCTION_PATTERN_IDX) {
                procedureFilter = lookupContextArg.get(MetadataUtils.FUNCTION_PATTERN_IDX);
            }
        }

        retVal[0] = catalogFilter;
        retVal[1] = schemaFilter;
        retVal[2] = tableFilter;
        retVal[3] = columnFilter;
        retVal[4] = procedureFilter;
        return retVal;
    }


    /**
     * Check if this catalog is non-current catalog.
     * @param  contextCatalog   current catalog of the current context
     * @param  originCatalog    catalog as obtained from the origin
     * @return          true if originCatalog is different from the current catalog
     */
    private boolean isNonCurrentCatalog(
        /*in*/ final String contextCatalog,
        /*in*/ final String originCatalog
    ){
        // A null or empty origin counts as current. ("main", "") gives false, ("main", "MAIN")
        // gives false, and ("main", "other") gives true.
        return  null != originCatalog &&
            !originCatalog.isEmpty() &&
            !contextCatalog.equalsIgnoreCase(originCatalog) ;

    }

    /**
     * Check if there is a mismatch in the catalog and our conn catalog
     * @param connCatalogArg    current catalog of the connection
     * @param catalogArg        catalog submitted as a part of method call
     * @return          true if catalogArg is neither the global temp catalog nor
     *                  an accepted empty string and differs from the connection catalog
     */
    private boolean mismatchedCatalogOrTempCatalog(
        /* in */ final String connCatalogArg,
        /* in */ final String catalogArg) {

        // Example: with a global temp catalog "global_temp", connection "main" and "other" gives
        // true, while "GLOBAL_TEMP", "Main", and "" when empty strings are accepted all give
        // false.
        return
            !m_settings.m_globalTempCatalog.equalsIgnoreCase(catalogArg) &&
            !(m_settings.m_acceptEmptyStringAsCatalog && catalogArg.isEmpty()) &&
            !connCatalogArg.equalsIgnoreCase(catalogArg);
    }


    /**
     * Checks whether the given catalog differs from the platform-specific
     * catalog name.
     * @param  catalogToCheck   catalog that will be checked against the name
     * @return          true, if the name is different from the platform-specific
     *                          catalog name, otherwise false
     */
    private boolean isNonPlatformCatalog(
        /* in */ final String catalogToCheck
    ){
        // A null catalog counts as the platform catalog; comparison ignores letter case.
        return
            null != catalogToCheck &&
            !catalogToCheck.equalsIgnoreCase(m_settings.m_platformCatalog);

    }

  /**
   * Runs on the log thread. It takes contexts queued by executeStatementInternal, writes each new
   * log batch at debug level, re-queues contexts that have more logs, and sleeps
   * m_serverLogsPollInterval after each. Errors are logged and warned about, and the outer loop
   * starts again.
   */
  private class RetreiveLogRunnable implements Runnable {
    /** Determines if the thread should stop. */
    private AtomicBoolean m_isStopSignaled = new AtomicBoolean(false);

    /** Polls the server logs of the queued operations and writes them to the log. */
    @Override
    public void run() {
      while (true) {
        try {
          while (true) {
            // An interrupt is turned into a stop signal, so the next check returns.
            if (Thread.currentThread().isInterrupted()) {
              this.stop();
            }

            if (isStopSignaled()) {
              return;
            }

            while (!m_contextQueue.isEmpty()) {
              HiveOperationContext context = m_contextQueue.poll();
              // A canceled or failing context throws to the outer catch, which warns; that context
              // is not queued again.
              List<String> logs = getQueryLog(context, true, 0);
              for (String log : logs) {
                LogUtilities.logDebug(log, m_logger);
              }

              if (hasMoreLogs(context)) {
                m_contextQueue.offer(context);
              }

              Thread.sleep(m_settings.m_serverLogsPollInterval);
            }
          }
        } catch (Exception e) {
          if (e instanceof InterruptedException) {
            Thread.currentThread().interrupt();
          }
          ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
              HiveJDBCMessageKey.SERVER_LOGS_ERROR.name(), e.getMessage());
          errorException.initCause(e);
          HiveJDBCExceptionUtils.logException(errorException, m_logger);
          CoreUtils.postWarning(e, m_warningListener, WarningCode.GENERAL_WARNING,
              101, HiveJDBCMessageKey.SERVER_LOGS_ERROR.name(), m_logger,
              WarningsUtils.DO_NOT_SUPPRESS_WARNING_AS_DEBUG_LOG);
        }
      }
    }

    /** Indicates the thread should stop. */
    public void stop() {
      if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
        LogUtilities.logFunctionEntrance(m_logger);
      }
      m_isStopSignaled.set(true);
      // Clearing the queue drops pending contexts, so the inner loop ends after the current one.
      m_contextQueue.clear();
    }

    /** @return Whether a signal has been sent to stop the thread */
    public boolean isStopSignaled() {
      return m_isStopSignaled.get();
    }
  }

  private String getErrorMessageForCommLinkFailure(String message, String operation) {
    LogUtilities.logFunctionEntrance(m_logger);
    // Example: ("Invalid session id", "GetColumns") gives "Error occurred during GetColumns
    // operation. Error detail: Invalid session id".
    StringBuffer errorMessage = new StringBuffer();
    errorMessage.append("Error occurred during ").append(operation).append(" operation. ");
    errorMessage.append("Error detail: ").append(message);
    return errorMessage.toString();
  }

  /**
   * Handling for InvalidSessionId Error Exception during GetSchemas, GetColumns, ExecuteStatement.
   * Based on the m_isAutoReconnect flag determine if Re open session is needed or throw comm failure.
   * @param ex : Invalid session Id Error exception
   * @param operation : GetSchemas, GetColumns or ExecuteStatement
   * @param query : underlying SQL query
   * @param errorStatusLength : error status length
   * @return ErrorException
   * @throws ErrorException
   */
  private ErrorException handleInvalidSessionIdErrorException(ErrorException ex, String operation, String query, int errorStatusLength) throws ErrorException {
    // For each operation, takes the server message from the last message parameter and the vendor
    // code from parameter 1 for metadata calls or 0 for ExecuteStatement. When the message
    // contains "Invalid session id", the session is reopened if auto-reconnect is on, otherwise a
    // 08S01 link failure is built. Any other error is returned unchanged.
    ErrorException errorException = null;
    String serverMessage = null;
    int vendorCode = 0;
    String messageKey = null;
    String messageException = null;
    String[] messageParams = null;
    switch(operation) {
    case "GetSchemas":
      if (ex.hasMessageParams() && errorStatusLength == ex.getMessageParams().length) {
        serverMessage = (ex.getMessageParams()[errorStatusLength - 1]);
        vendorCode = Integer.parseInt(ex.getMessageParams()[1]);
      }
      messageKey = HiveJDBCMessageKey.HIVE_METADATA_SCHEMA_ERR.name();
      messageException = "Schema Metadata Error";
      break;
    case "GetColumns":
      if (ex.hasMessageParams() && errorStatusLength == ex.getMessageParams().length) {
        serverMessage = (ex.getMessageParams()[errorStatusLength - 1]);
        vendorCode = Integer.parseInt(ex.getMessageParams()[1]);
      }
      messageKey = HiveJDBCMessageKey.GETCOLUMNS_API_CALL_ERR.name();
      messageParams = new String[] { Integer.toString(vendorCode), serverMessage };
      break;
    case "ExecuteStatement":
      if (ex.hasMessageParams() && errorStatusLength == ex.getMessageParams().length) {
        serverMessage = (ex.getMessageParams()[errorStatusLength - 1]);
        vendorCode = Integer.parseInt(ex.getMessageParams()[0]);
      }
      messageKey = HiveJDBCMessageKey.HIVE_QUERY_EXE_ERR_FROM_SERVER.name();
      messageParams = new String[] { Integer.toString(vendorCode), "HY000", query, serverMessage };
      break;
    }
    // The original exception's message is localized before it is returned or wrapped.
    ex.loadMessage(DSIDriverSingleton.getInstance().getMessageSource(), DSIDriverSingleton.getInstance().getLocale());
    if (ex.hasMessageParams() && errorStatusLength == ex.getMessageParams().length &&
        ex.getMessageParams()[errorStatusLength - 1].contains("Invalid session id")) {
      // With auto-reconnect, the caller still gets an error for this call, but the session is
      // already new.
      if (m_settings.m_isAutoReconnect) {
        reopenSession();
        if ("GetSchemas" == operation) {
          errorException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(messageKey, messageException);
        } else {
          errorException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(messageKey, messageParams);
        }
      } else {
        errorException = new ErrorException(DiagState.DIAG_COMM_LINK_FAILURE, "08S01",
            getErrorMessageForCommLinkFailure(serverMessage, operation), vendorCode, -1, -1);
      }
      errorException.initCause(ex);
      return errorException;
    } else {
      return ex;
    }
  }

  /**
   * Posts an error/exception to warning listener
   * @param ex The exception to post.
   */
  private void postGeneralWarning(Exception ex) {
    LogUtilities.logFunctionEntrance(m_logger);
    // Uses the exception's localized message as the warning text.
    CoreUtils.postWarning(ex, m_warningListener, WarningCode.GENERAL_WARNING, 101,
        ex.getLocalizedMessage(), m_logger, WarningsUtils.DO_NOT_SUPPRESS_WARNING_AS_DEBUG_LOG);
  }

  /**
   * Handling for InvalidSessionId Error Exception. Close session and open session.
   * @throws ErrorException
   */
  private void reopenSession() throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger);
    // Closes, then reopens through the same client wrapper and settings; the whole negotiation in
    // openSession runs again.
    closeSession();
    openSession();
  }

  /**
   * Checks and calls reopen session if Invalid session error
   * @param ex: Exception
   * @param errorStatusLength: length of error status
   * @throws ErrorException
   */
  private void reopenSessionOnInvalidSessionIdError(Exception ex, int errorStatusLength) throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger);
    // Same detection as handleInvalidSessionIdErrorException, but it only reopens the session and
    // builds no exception.
    if (ex instanceof ErrorException &&
        ((ErrorException) ex).hasMessageParams() && errorStatusLength == ((ErrorException) ex).getMessageParams().length &&
        ((ErrorException) ex).getMessageParams()[errorStatusLength - 1].contains("Invalid session id")) {
      if (m_settings.m_isAutoReconnect) {
        reopenSession();
      }
    }
  }

  @Override
  public List<String> getQueryLog(HiveOperationContext context, boolean fetchNext, int maxRows) throws ErrorException {
    // A null context gives no logs; a canceled one throws before any RPC.
    if (context == null){
      return Collections.emptyList();
    }
    if (context.isCanceled()) {
      throw new OperationCanceledException(101, HiveJDBCMessageKey.HIVE_OP_CANCEL.name());
    }

    try {
      // FETCH_NEXT continues from the previous log position and FETCH_FIRST starts over. The log
      // thread passes 0 as maxRows.
      TFetchResultsReq request = new TFetchResultsReq(context.getOperationHandle(),
          fetchNext ? TFetchOrientation.FETCH_NEXT : TFetchOrientation.FETCH_FIRST, maxRows);
      request.setFetchType((short) 1);
      // The response is kept on the context, where hasMoreLogs reads it.
      context.queryLogResultsResp = m_client.FetchResults(request);
    } catch (TException e) {
      // A failed log fetch also closes the operation, so the statement's own results cannot be
      // fetched after it.
      closeOperation(context);
      ErrorException errorException;

      if (e instanceof TTransportException) {
        errorException = handleTTransportException((TTransportException) e, "FetchResults for query \""
            + CoreUtils.redactQuery(context.m_operation, m_settings) + "\"");
      } else {
        errorException =
            HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.HIVE_ROW_FETCHING_ERR.name(),
                e.getMessage());
        errorException.initCause(e);
      }
      throw errorException;
    }

    TStatusCode statusCode = context.queryLogResultsResp.getStatus().getStatusCode();

    List<String> queryLog = new ArrayList<>();
    // Reads row-based results first, then column-based ones. For example, two rows of one column
    // give two log lines. A non-success status gives an empty list.
    if ((TStatusCode.SUCCESS_STATUS == statusCode || TStatusCode.SUCCESS_WITH_INFO_STATUS == statusCode)) {
      if (context.queryLogResultsResp != null && context.queryLogResultsResp.isSetResults()) {
        TRowSet results = context.queryLogResultsResp.getResults();
        if (results.getRowsSize() > 0) {
          for (int row = 0; row < results.getRowsSize(); ++row) {
            List<TColumnValue> values = results.getRows().get(row).getColVals();
            for (int col = 0; col < values.size(); ++col) {
              queryLog.add(values.get(col).getStringVal().getValue());
            }
          }
        } else if (results.getColumns() != null && results.getColumns().size() > 0) {
          for (int col = 0; col < results.getColumns().size(); ++col) {
            List<String> values = results.getColumns().get(col).getStringVal()
                .getValues();
            for (int row = 0; row < values.size(); ++row) {
              queryLog.add(values.get(row));
            }
          }
        }
      }
    }

    return queryLog;
  }

  @Override
  public boolean hasMoreLogs(HiveOperationContext context) {
    // A null context or a missing response gives true, so a new context stays queued; a response
    // without results gives false.
    boolean hasMoreLogs = false;

    if (context == null) {
      return true;
    }
    
    if (null == context.queryLogResultsResp) {
      return true;
    }

    if (null == context.queryLogResultsResp.getResults()) {
      return hasMoreLogs;
    }

    int numRows = getNumRows(context.queryLogResultsResp.getResults(), m_logger);
    int rowsFetched = 0;
    // rowsFetched stays 0, so any rows in the response give true. With result links, the counts
    // are summed until one is positive.
    if (!context.queryLogResultsResp.getResults().isSetResultLinks()) {
      hasMoreLogs = rowsFetched < numRows;
    } else {
      int numRowLinks = 0;
      for (TSparkArrowResultLink resultLink :
          context.queryLogResultsResp.getResults().getResultLinks()) {
        numRowLinks += resultLink.getRowCount();
        if (numRowLinks > rowsFetched) {
          break;
        }
      }
      hasMoreLogs = rowsFetched < numRowLinks;
    }

    if (correctHasMoreRowsResult()) {
      // A trustworthy server flag overrides the count-based answer.
      hasMoreLogs = context.queryLogResultsResp.isHasMoreRows();
    }

    return hasMoreLogs;
  }

  /**
   * Gets the number of rows in the given {@link TRowSet}
   * @param rowSet the row set to count
   * @param logger the logger to use
   * @return the number of rows
   */
  private int getNumRows(TRowSet rowSet, ILogger logger) {
    LogUtilities.logFunctionEntrance(logger);
    int rows = 0;
    // Rows are counted from the row list when present, otherwise from the first column's value
    // count. A first column of 5 i32 values gives 5, and any unlisted type is read as strings.
    if (rowSet.getRowsSize() > 0) { // use Rows
      rows = rowSet.getRowsSize();
    } else if (rowSet.getColumns() != null && rowSet.getColumns().size() > 0) {
      TColumn column = rowSet.getColumns().get(0); // get first col
      if (column.isSetBinaryVal()) {
        rows = column.getBinaryVal().getValuesSize();
      } else if (column.isSetBoolVal()) {
        rows = column.getBoolVal().getValuesSize();
      } else if (column.isSetByteVal()) {
        rows = column.getByteVal().getValuesSize();
      } else if (column.isSetDoubleVal()) {
        rows = column.getDoubleVal().getValuesSize();
      } else if (column.isSetI16Val()) {
        rows = column.getI16Val().getValuesSize();
      } else if (column.isSetI32Val()) {
        rows = column.getI32Val().getValuesSize();
      } else if (column.isSetI64Val()) {
        rows = column.getI64Val().getValuesSize();
      } else {
        rows = column.getStringVal().getValuesSize();
      }
    }
    return rows;
  }

  public void storeQueryId(HiveOperationContext context, HiveJDBCStatement hiveStatement) {
    // Get operationId
    byte[] guid = context.getOperationHandle().getOperationId().getGuid();
    String opType = context.getOperationHandle().getOperationType().toString();
    ByteBuffer buffer = ByteBuffer.wrap(guid);
    long mostSigBits = buffer.getLong();
    long leastSigBits = buffer.getLong();
    String operationId = new UUID(mostSigBits, leastSigBits).toString();
    // %S prints the UUID in upper case.
    LogUtilities.logDebug(String.format("The operation ID is %S", operationId), m_logger);

    // Reset the lists when a new statement is executed
    if (null != hiveStatement) {
      // An EXECUTE_STATEMENT operation starts fresh lists, while metadata operations append. With
      // a limit of 2, ids a and b followed by c leave b and c.
      if (null ==  hiveStatement.m_queryIds || opType.equals(QueryProfile.QueryTypes.EXECUTE_STATEMENT.name())) {
        hiveStatement.m_queryIds = new LinkedList<String>();
      }
      hiveStatement.m_queryIds.addLast(operationId);
      if (hiveStatement.m_queryIds.size() > m_settings.m_queryIDLimit) {
        hiveStatement.m_queryIds.removeFirst();
      }
      if (null ==  hiveStatement.m_opTypes || opType.equals(QueryProfile.QueryTypes.EXECUTE_STATEMENT.name())) {
        hiveStatement.m_opTypes = new LinkedList<String>();
      }
      hiveStatement.m_opTypes.addLast(opType);
      if (hiveStatement.m_opTypes.size() > m_settings.m_queryIDLimit) {
        hiveStatement.m_opTypes.removeFirst();
      }
    }
  }

  /**
   * Encloses handleFetchResultsRequest with common exception handling
   * @param rowsetBuffer the buffer to fill with the fetched rows
   * @param context the operation to fetch from
   * @throws ErrorException
   */
  private void handleFetchResultsRequestInternal(RowsetBuffer<HiveServer2BaseBuffer> rowsetBuffer, HiveOperationContext context) throws ErrorException {
    try {
      // Every failure closes the operation first. Transport failures become communication-link
      // errors; everything else becomes HIVE_ROW_FETCHING_ERR with the original as the cause.
      handleFetchResultsRequest(rowsetBuffer, context);
    } catch (TException e) {
      closeOperation(context);
      ErrorException errorException;
      if (e instanceof TTransportException) {
        errorException = handleTTransportException((TTransportException) e,
            "FetchResults for query \"" + CoreUtils.redactQuery(context.m_operation, m_settings) + "\"");
      } else {
        errorException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
            HiveJDBCMessageKey.HIVE_ROW_FETCHING_ERR.name(), e.getMessage());
        errorException.initCause(e);
      }
      throw errorException;
    } catch (Throwable e) {
      closeOperation(context);
      ErrorException ee = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
          HiveJDBCMessageKey.HIVE_ROW_FETCHING_ERR.name(), e.getMessage());
      ee.initCause(e);
      throw ee;
    }
  }

}
