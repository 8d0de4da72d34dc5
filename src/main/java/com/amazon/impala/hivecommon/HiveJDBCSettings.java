package com.amazon.impala.hivecommon;

import com.amazon.impala.hivecommon.api.SSOSettings;
import com.amazon.impala.hivecommon.api.TEHTTPSettings;
import com.amazon.impala.hivecommon.api.ZookeeperSettings;
import com.amazon.impala.jdbc.common.CommonTestProperty;
import com.amazon.impala.jdbc.common.CustomNetworkHooksSettings;
import com.amazon.impala.jdbc.common.OAuthSettings;
import com.amazon.impala.jdbc.common.ProxySettings;
import com.amazon.impala.jdbc.common.SSLSettings;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TOpenSessionResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TProtocolVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ietf.jgss.GSSCredential;

/**
 * HiveJDBCSettings encapsulates the Hive Driver-specific settings.
 */
public class HiveJDBCSettings {

    public boolean m_addApiCallToTTransportExceptionMessage = true;

    // Used to store host name and port number
    public String m_host;
    public int m_port;
    public int m_timeout;
    public int m_rowsFetchedPerBlock;
    public short m_stringColumnSize;
    public int m_asyncExecPollInterval;

    // HiveServer Type
    public HiveServerType m_hiveServerType;

    // Authentication settings
    public AuthMech m_authMech;
    public String m_username;
    public String m_password;
    public String m_krbRealm;
    public String m_krbServiceName;
    public String m_krbHostFQDN;
    public KrbAuthType m_krbAuthType;

    public boolean m_useNativeQuery;

    public String m_connDBType;

    public String m_catalog;

    public String m_Schema;

    public String m_delegationUID;
    public String m_platformDefaultUID;
    public String m_platformDelegationUIDPropertyKey;
    public String m_dbmsName;

    public String m_platformCatalog;

    public IServerVersionUtils m_platformVersionUtils;

    public IServerVersion m_serverVersion;
    public String m_strServerVersion;

    /**
     * Whether the server version was set explicitly by the user.
     */
    public boolean m_serverVersionSetByUser = false;

    // The default decimal scale if none is provided from the server.
    public short m_decimalColumnScale;

    public  boolean m_switchCataANDSchema;

    public boolean m_preparedStmtGetMetadataLimitZero;

    public HiveJDBCCasePreservingAlias m_columnNameAliaseCase;

    public boolean m_pushdownCatalogFunctionFilters;

    // Transport mode used for accessing Hive server
    public TransportMode m_transportMode;

    public String m_httpPath;

    public boolean m_optimizedInsert;

    public boolean m_stripCatalogName;

    public boolean m_supportTimeOnlyTimestamp;

    /**
     * User credential for authentication when using Kerberos.
     */
    public GSSCredential m_userGSSCredential;

    public int m_tableNameColIndex;
    public int m_isTemporaryColIndex;

    public long m_fetchEndWaitTime;

    public boolean m_useCustomCoercionMap;

    public boolean m_automaticColumnRename;

    public boolean m_hiveAsyncQueryTest;

    /**
     * Delegation token used for authenticating the connection.
     */
    public String m_delegationToken;

    public boolean m_fastConnect;

    /**
     * URL properties which are not to be set as SSPs.
     */
    public List<String> m_nonSSPs;

    /**
     * Prefixes of URL properties which are not to be set as SSPs.
     */
    public List<String> m_nonSSPPrefixes;

    public boolean m_socketTimeoutAfterConnected;

    // Service Discovery Mode
    public ServiceDiscoveryMode m_serviceDiscoveryMode;

    // Service Discovery URLs
    public String[] m_serviceDiscoveryEndpoints;

    /** AOSS properties start **/
    public int m_AOSSSocketTimeout;

    //AOSS authentication mech
    public AuthMech m_AOSS_authMech;
    public String m_AOSS_password;
    public SSLSettings m_AOSS_SSLSettings;
    public String m_AOSS_username;
    /** AOSS properties end **/

    /** Hive settings **/
    public SSLSettings m_serverSSLSettings;

    public boolean m_castStringLiteralForInsert;

    public boolean m_castStringParamsForInsert;

    public boolean m_forceSSL;


    /**
     * Custom network hooks that are optionally provided.
     */
    public CustomNetworkHooksSettings m_customNetworkHooksSettings;

    public OAuthSettings m_oAuthSettings;

    public boolean m_useResolvedHostname;

    public boolean m_renameJoinColumn;

    public boolean m_disableTranslatedToOriginalQueryFallback;

    /**
     * HTTP setting for the thrift client.
     */
    public TEHTTPSettings m_thriftHTTPSettings;

    /**
     * If enable DirectResults
     */
    public boolean m_enableDirectResults;

    /**
     * Protocol version used with the server.
     */
    public TProtocolVersion m_protocolVersion = TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V1;

    /**
     * Is using query to execute GetTables
     */
    public boolean m_getTablesWithQuery;

    /**
     * Is using query to execute GetSchemas
     */
    public boolean m_getSchemasWithQuery;

    /**
     * Is using query to execute GetColumns
     */
    public boolean m_getColumnsWithQuery;

    public boolean m_mapEmptyTableTypeToTable;

    /**
     * Is Arrow enabled or not
     **/
    public boolean m_enableArrow;

    /**
     * Max bytes per fetch
     **/
    public long m_arrowMaxBytesPerFetch;

    public boolean m_convertCatlogRestrictionToUpperCase;

    public boolean m_arrowTimestampAsString;

    public boolean m_cteQueryResultSet;

    public boolean m_setKeyValueQueryResultSet;

    public boolean m_convertUnionToUnionAll;

    /**
     * Proxy settings
     */
    public ProxySettings m_proxySettings;

    /**
     * Whether the fetch size set through the Statement API takes precedence.
     */
    public boolean m_setFetchSizeTakesPrecedence;


    public boolean m_enableSetFetchSizeTesting;

    public int m_expectedFetchSize;

    /**
     * List of HTTP Retry types supported.
     */
    public ArrayList<HttpRetryType> m_supportedHttpRetryType;

    public boolean m_supportsDefaultOrderBy;

    /**
     * Convert result set column names to upper case if this flag is set
     */
    public boolean m_upperCaseResultSetColName;

    public int m_binaryColumnSize;

    /**
     * Whether the current connection is alive.
     */
    public boolean m_isConnAlive;

    public ZookeeperSettings m_zookeeperSettings;

    public SSOSettings m_ssoSettings;

    public boolean m_supportsDMLResults;

    public boolean m_supportsNumRowsModified;

    public boolean m_unrecognizedStmtReturnsQueryResult;

    public Boolean m_isServerReturnsCorrectHasMoreRows;

    public boolean m_enableIsQualifierTypeReturnedTesting;

    public Boolean m_isServerReturnsCorrectNullability;

    public Boolean m_reportCharAndVarcharSupportForSpark;

    public boolean m_reportGetFunctionsApiCallSupport;

    public Boolean m_testSensitiveDataInSsp;
    public String m_sensitiveKeysInSsp;

    public boolean m_castEmptyStringsForInsert;

    /**
     * Settings being used for downloadable query result
     */
    public DownloadableResultSettings m_downloadableResultSettings =
            new DownloadableResultSettings();

    public boolean m_isEnableHeartBeat;

    public int m_heartBeatInterval;

    public boolean m_isPassMaxProtocolVerInOpenSessionReq;

    public  boolean m_isEnableQueryResultLZ4Compression;

    public boolean m_isServerSupportsNamespace;

    public boolean m_requestEnableMultiCatalog = true;

    public boolean m_enableMultiCatalog;

    public boolean m_executeSetQueryOnSetCatalogCall;
    public boolean m_executeSetQueryOnSetSchemaCall = true;

    public boolean m_catalogSetByUser;

    public boolean m_acceptEmptyStringAsCatalog;

    /**
     * Indicating whether the auth mech is specified by users
     */
    public boolean m_authMechSpecifiedByUser;

    public boolean m_convertSyntheticCatalogToNullForCatalogFunc;

    public boolean m_convertSyntheticCatalogToCurrCatalogForQuery;

    public boolean m_forceCurrentCatalogOnlyForCatalogFunc;

    public Map<String, String> m_sspValues;

    public boolean m_applySSPWithQueries;

    public boolean m_bypassChecksForSSPWithQueries;

    public String m_globalTempCatalog = "";

    public boolean m_trackCatalogFromQueries;

    public String m_databricksCatalogSSP;

    public Boolean m_useLegacyCatalogRemovalLogic;

    public Boolean m_enableCatalogRemovalForTest;

    public boolean m_isSparkLivyServer;

    public List<String> m_nonRowcountQueryPrefixes;
    public int m_useNativeQueryVal;

    public Boolean m_useSqlStateFromServer;

    public int m_idleHttpConnectionExpiry = 60;

    public Boolean m_enableIdleHttpConnectionExpiry = true;

    public boolean m_suppressWarningsAsDebugLog = false;

    public int m_errMsgAndLogQueryRedactIndex = 10;

    public Boolean m_enableCloudFetchUrlLogging = false;

    public Boolean m_enableCloudFetchErrorTesting = false;

    public Boolean m_enablePKFK = true;

    public Boolean m_pkfkApiNotSupportedTest = false;

    public Boolean m_AsyncExecPKFk = true;

    /**
     * enable Error Emulation
     */
    public Boolean m_enableErrorEmulation = false;

    public Boolean m_enableTestGetOperationStatusOnRunAsyncPkFk = false;

    public Boolean m_enableTestSetAsyncPkFk = false;

    public Boolean m_enableTestGetDirectResultsPkFk = false;

    public Boolean m_enableTestOverrideAuthorizationUrl = false;

    public Boolean m_enableThrowUnsupportedRestrictionexceptionPkFk = false;

    public Boolean m_enableTestGetOperationHandleCountHeartBeatThread = false;

    /**
     * Emulated server protocol version, used for testing purpose
     */
    public int m_emulateServerProtocolVersion = -1;

    public Boolean m_enableAdditionalHttpHeadersForCloudFetch = true;

    public String m_testConfigExclusionFromSSP = "";

    public Boolean m_useCustomTimestampConverter = true;

    public Boolean m_dataConversionInFetchThread = false;


    /**
     * Flag to enable multi-socket-fetch.
     */
    public Boolean m_isEnableMultiSocketFetch = false;

    public int m_maxNumMultiSocketFetchHandlers;

    public int m_maxNumMultiSocketFetchRowsetPerOperation;

    public int m_multiSocketFetchRowsetSemaphoreTimeout = 1000;

    public long m_multiSocketFetchHandlerIdleTimeout = 60000L;

    public long m_multiSocketFetchIdleHandlerSemaphoreTimeout = 1000L;

    public TOpenSessionResp m_openSessionResp;

    public boolean m_isEnableLoggingInPerformanceCriticalPaths = false;

    public String m_tokenCachePassphrase = "";

    public Boolean m_enableTokenCache = true;

    public Boolean m_enableAsyncModeForMetadataOperation = true;

    public Boolean m_enableNativeParameterizedQuery = true;

    public List<String> m_stagingAllowedLocalPaths;

    public List<String> m_ucIngestionRetriableHttpCode;

    public int m_ucIngestionRetryTimeout = 15;

    public Boolean m_enableUCIngestionHTTPErrorTesting = false;

    public String m_expiredCachedAccessTokenTest = "";

    public String m_expiredCachedRefreshTokenTest = "";

    public boolean m_enableOAuthHTTPErrorTesting = false;

    public List<String> m_oAuthRetriableHttpCode;

    public int m_oAuthHTTPRetryTimeout = 15;

    public int m_queryIDLimit = 100;

    public boolean m_isEnableDataWrapperMaterialization = false;

    public boolean m_isStoreIntegerAsLong = true;

    public int m_numMultiSocketFetchConsumerAttemptsBeforeBackOff = 10;

    public int m_maxMultiSocketFetchConsumerWaitTimeMS = 10;

    public boolean m_enableDoubleBuffering = true;

    public Boolean m_isAutoReconnect = false;

    public Boolean m_enableInvalidSessionIdErrorTesting = false;

    public Boolean m_isInvalidSessionIdErrorEmulatedBefore = false;

    public boolean m_useUTF8ForDecoding = true;

    public CommonTestProperty m_commonTestProperty = null;

    public Boolean m_enableServerLogs = false;

    public int m_serverLogsPollInterval = 100;
}
