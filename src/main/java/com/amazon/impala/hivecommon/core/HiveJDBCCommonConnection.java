/*
 * Reads the URL and connection properties into one HiveJDBCSettings object, checks them, and opens
 * a server session through the client factory of the driver singleton. connect must run first: it
 * sets the request map, the connection log, the settings and the client that createStatement,
 * isAlive, toNativeSQL and the token calls rely on. Every statement receives the same request map
 * and settings object, so a change to that object, such as the m_isConnAlive flag that connect
 * sets and disconnect clears, is visible to all of them. The private read helpers turn each
 * property into a typed value or its default, and report a bad value as an ErrorException that
 * names the property and its raw text.
 */
package com.amazon.impala.hivecommon.core;

import com.amazon.impala.dsi.core.impl.DSIConnection;
import com.amazon.impala.dsi.core.impl.DSIDriverSingleton;
import com.amazon.impala.dsi.core.interfaces.IEnvironment;
import com.amazon.impala.dsi.core.interfaces.IStatement;
import com.amazon.impala.dsi.core.utilities.ConnSettingRequestMap;
import com.amazon.impala.dsi.core.utilities.Variant;
import com.amazon.impala.dsi.core.utilities.Variants;
import com.amazon.impala.hivecommon.AuthMech;
import com.amazon.impala.hivecommon.BrandingPreferences;
import com.amazon.impala.hivecommon.DownloadableResultSettings;
import com.amazon.impala.hivecommon.HiveCommonJDBC;
import com.amazon.impala.hivecommon.HiveJDBCCasePreservingAlias;
import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.HiveServerType;
import com.amazon.impala.hivecommon.HttpErrorEmulationSettings;
import com.amazon.impala.hivecommon.HttpRetrySettings;
import com.amazon.impala.hivecommon.HttpRetryType;
import com.amazon.impala.hivecommon.IServerVersionUtils;
import com.amazon.impala.hivecommon.KrbAuthType;
import com.amazon.impala.hivecommon.ServiceDiscoveryMode;
import com.amazon.impala.hivecommon.TransportMode;
import com.amazon.impala.hivecommon.WholeNumberIntervalList;
import com.amazon.impala.hivecommon.api.IHiveClient;
import com.amazon.impala.hivecommon.api.IHiveClientFactory;
import com.amazon.impala.hivecommon.api.SSOSettings;
import com.amazon.impala.hivecommon.api.TEHTTPSettings;
import com.amazon.impala.hivecommon.api.ZookeeperSettings;
import com.amazon.impala.hivecommon.dataengine.HiveJDBCDataEngine;
import com.amazon.impala.hivecommon.dataengine.IHiveCustomScalarFnFactory;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.amazon.impala.hivecommon.utils.HiveCommonGSSCredentialMap;
import com.amazon.impala.jdbc.common.CommonUtils;
import com.amazon.impala.jdbc.common.CustomNetworkHooksSettings;
import com.amazon.impala.jdbc.common.OAuthFlow;
import com.amazon.impala.jdbc.common.OAuthSettings;
import com.amazon.impala.jdbc.common.ProxySettings;
import com.amazon.impala.jdbc.common.SSLSettings;
import com.amazon.impala.jdbc.core.DSCommonConnection;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.IMessageSource;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.LogLevel;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.Warning;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

/**
 * The connection of the driver's data layer: reads the URL and connection properties into HiveJDBCSettings,
 * checks them, connects through the driver's client factory and creates the statements.
 */
public abstract class HiveJDBCCommonConnection extends DSCommonConnection
{
    /** Prefix of the properties that are passed to the server as session configuration. */
    public static final String SSP_PREFIX = "SSP_";

    /** Prefix of the properties that give HTTP error emulation for one API call (testing). */
    public static final String HTTP_ERROR_EMULATION_PREFIX = "HttpErrorEmulation.";

    /** Key of the HTTP retry settings (HttpRetry, HttpRetryTimeout, HttpRetryCodeRanges, ...). */
    public static final String HTTP_RETRY_KEY = "HttpRetry";

    /**
     * Built by readSettings during connect and shared with every statement created afterwards; it
     * stays null if connect has not run or readSettings threw, which isAlive and disconnect both
     * check for.
     */
    private HiveJDBCSettings m_settings;
    /**
     * Assigned only once the factory's createClient returns; disconnect clears it before calling
     * the client's own disconnect, so isAlive turns false even if that call throws, and a repeated
     * disconnect finds nothing to close.
     */
    private IHiveClient<?> m_client;
    /**
     * The map given to connect, kept so that each statement from createStatement sees the same
     * properties the settings were read from.
     */
    private ConnSettingRequestMap m_requestMap;
    /**
     * Created at the very start of connect from LogLevel and LogPath; the warning listener that
     * connect may install writes into it.
     */
    private HiveJDBCCommonConnectionLogger m_log;
    /**
     * Created lazily by getThreadPool and shut down and cleared by disconnect; both touch it only
     * while holding this object's monitor.
     */
    private ExecutorService m_threadPool;

    /**
     * Constructor.
     *
     * @param environment the parent environment.
     * @throws ErrorException if the connection cannot be created.
     */
    protected HiveJDBCCommonConnection(IEnvironment environment) throws ErrorException
    {
        // Only passes the environment to the base class; no property is read and nothing is
        // connected until connect is called.
        super(environment);
    }

    /**
     * @return the server version utilities of the platform.
     */
    protected abstract IServerVersionUtils createServerVersionUtils();

    /**
     * @return the server configuration key that carries the delegated user name.
     */
    protected abstract String getDelegationUIDPropertyKey();

    /**
     * Reads and checks the settings, then connects to the server and opens a session.
     *
     * @param requestMap the URL and connection properties.
     * @throws ErrorException if a setting is not valid or the connection fails.
     */
    @Override
    public void connect(ConnSettingRequestMap requestMap) throws ErrorException
    {
        // Stored before anything can fail, so it is set even when a later step of connect throws.
        m_requestMap = requestMap;
        // The log is built before the function entrance is logged, so that first entry already
        // follows the configured LogLevel and LogPath.
        m_log = createConnectionLog(requestMap);
        LogUtilities.logFunctionEntrance(m_log, requestMap);
        // A listener is installed only when the caller has not registered one; with it, warnings
        // posted by the factory and later calls end up in the connection log.
        if (null == getWarningListener())
        {
            registerWarningListener(new IWarningListener()
            {
                @Override
                public void postWarning(Warning warning)
                {
                    // Only the message text is written, at warning level; the listener passes the
                    // warning nowhere else.
                    LogUtilities.logWarning(warning.getMessage(), m_log);
                }

                @Override
                public IMessageSource getMessageSource()
                {
                    // Message source and locale come from the driver singleton, so this
                    // connection's warnings use the driver-wide ones rather than anything set per
                    // connection.
                    return DSIDriverSingleton.getInstance().getMessageSource();
                }

                @Override
                public Locale getLocale()
                {
                    return DSIDriverSingleton.getInstance().getLocale();
                }
            });
        }
        readAndApplyTransactionSettings(requestMap);
        // Throws on the first missing or invalid setting; m_settings then stays null, no client is
        // created, and isAlive reports false.
        m_settings = readSettings(requestMap);
        // Reached only after every check in readSettings has passed.
        m_log.RegisterSettings(m_settings);

        // The driver singleton must be a HiveJDBCCommonDriver for this cast; its factory decides
        // which client implementation the connection gets.
        IHiveClientFactory factory = ((HiveJDBCCommonDriver) DSIDriverSingleton.getInstance()).getClientFactory();
        // When a discovery mode was asked for but the factory reports it unsupported, the shared
        // setting is lowered to NO_SERVICE_DISCOVERY before createClient, so the client is built
        // with a mode the factory accepts.
        if (ServiceDiscoveryMode.NO_SERVICE_DISCOVERY != m_settings.m_serviceDiscoveryMode
            && !factory.supportServiceDiscoveryMode(m_settings.m_serviceDiscoveryMode, m_log))
        {
            m_settings.m_serviceDiscoveryMode = ServiceDiscoveryMode.NO_SERVICE_DISCOVERY;
        }
        // The listener passed on is either the caller's or the logging one installed above.
        m_client = factory.createClient(m_settings, m_log, getWarningListener());
        // Set only after createClient returns; if it throws, m_client stays null and the flag
        // keeps the value the fresh settings object started with.
        m_settings.m_isConnAlive = true;
        // The current schema is taken from the client rather than from the Schema property, so the
        // connection property matches what the client reports.
        setProperty(DSIConnection.CONN_CURRENT_SCHEMA, Variants.makeWString(m_client.getCurrentSchema()));
    }

    /**
     * Creates a statement of this connection.
     */
    @Override
    public IStatement createStatement() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log);
        // Every statement shares this connection's settings object and request map; before connect
        // has run both are null.
        return new HiveJDBCStatement(this, m_requestMap, m_settings);
    }

    /**
     * Closes the session and the transport and stops the fetch threads.
     */
    @Override
    public void disconnect() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log);
        // Uses the same monitor as the synchronized getThreadPool, so a concurrent call gets
        // either the old pool before shutdown or a new one built afterwards.
        synchronized (this)
        {
            if (null != m_threadPool)
            {
                // shutdownNow tries to stop running background fetches and drops waiting ones
                // instead of waiting for them; clearing the field lets a later getThreadPool build
                // a fresh pool.
                m_threadPool.shutdownNow();
                m_threadPool = null;
            }
        }
        if (null != m_settings)
        {
            // Cleared before the client is closed, so any statement reading the shared settings
            // already sees the connection as dead.
            m_settings.m_isConnAlive = false;
        }
        if (null != m_client)
        {
            // The reference is taken and the field cleared first, so a repeated disconnect does
            // not close the same client twice.
            IHiveClient<?> client = m_client;
            m_client = null;
            client.disconnect();
        }
    }

    /**
     * @return the statement as the driver would send it: translated through the SQL engine unless
     *         UseNativeQuery=1 or the engine can't translate it.
     */
    @Override
    public String toNativeSQL(String sql) throws ErrorException
    {
        // A short-lived statement is made only to reach a data engine; the finally block closes it
        // even when translation throws.
        IStatement statement = createStatement();
        try
        {
            // The statement's data engine must be a HiveJDBCDataEngine for this cast, and the
            // translation rules of the connection's settings apply through it.
            return ((HiveJDBCDataEngine) statement.createDataEngine()).toNativeSQL(sql);
        }
        finally
        {
            statement.close();
        }
    }

    @Override
    public ILogger getConnectionLog()
    {
        // Null until connect has created the log.
        return m_log;
    }

    /**
     * @return true while the connection is open and its session has not failed.
     */
    @Override
    public boolean isAlive()
    {
        // True only while connect has produced both a client and settings and nothing has since
        // cleared the shared m_isConnAlive flag.
        return null != m_client && null != m_settings && m_settings.m_isConnAlive;
    }

    /**
     * @return the client that talks to the server.
     */
    public IHiveClient<?> getClient()
    {
        return m_client;
    }

    /**
     * @return the client that talks to the server.
     */
    public IHiveClient getHiveClient()
    {
        // Same field as getClient, handed out as a raw type for callers that do not carry a type
        // argument.
        return m_client;
    }

    /**
     * @return the settings of the connection.
     */
    public HiveJDBCSettings getSettings()
    {
        return m_settings;
    }

    /**
     * @return the factory of the platform's custom scalar functions, or null if it has none.
     */
    public IHiveCustomScalarFnFactory getScalarFnHelper()
    {
        // Returns null here; a subclass can override it to supply its platform's factory.
        return null;
    }

    /**
     * @return the thread pool that runs the background (double-buffered) fetches of the connection's result sets.
     */
    public synchronized ExecutorService getThreadPool()
    {
        // Built on first request, so a connection that never fetches in the background never
        // starts a thread.
        if (null == m_threadPool)
        {
            // The arguments are core size 0, maximum Integer.MAX_VALUE and a 60-second keep-alive,
            // in the order ThreadPoolExecutor takes them; a SynchronousQueue holds no elements, so
            // a submitted task is handed to a thread rather than stored in a queue.
            ThreadPoolExecutorExt pool = new ThreadPoolExecutorExt(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>());
            pool.setThreadFactory(runnable ->
            {
                Thread thread = new Thread(runnable, "BackgroundFetcher");
                // Daemon threads do not keep the JVM running if the application ends without
                // calling disconnect.
                thread.setDaemon(true);
                return thread;
            });
            m_threadPool = pool;
        }
        return m_threadPool;
    }

    /**
     * Cancels a delegation token on the server.
     */
    public void cancelDelegationToken(String token) throws ErrorException
    {
        // Forwards to the client; m_client is null before connect and after disconnect, so this
        // and the other token calls need an open connection.
        m_client.cancelDelegationToken(token);
    }

    /**
     * @return a delegation token for the owner and renewer.
     */
    public String getDelegationToken(String owner, String renewer) throws ErrorException
    {
        // The owner and renewer are passed to the client unchanged and the token it returns is
        // passed back.
        return m_client.getDelegationToken(owner, renewer);
    }

    /**
     * Renews a delegation token on the server.
     */
    public void renewDelegationToken(String token) throws ErrorException
    {
        m_client.renewDelegationToken(token);
    }

    // The connection log, at the LogLevel (0 off .. 6 trace) and in the LogPath directory of the properties.
    private HiveJDBCCommonConnectionLogger createConnectionLog(ConnSettingRequestMap map) throws ErrorException
    {
        // LogLevel defaults to 0 and values below 0 are refused; a bad value fails connect before
        // anything else is read.
        int level = readInt(map, "LogLevel", 0, 0, HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
        String path = readString(map, "LogPath", null);
        HiveJDBCCommonDriver driver = (HiveJDBCCommonDriver) DSIDriverSingleton.getInstance();
        if (null != map.getProperty("LogLevel") && null != driver.getDriverLog())
        {
            // The driver log follows the log settings of the connections that give them.
            driver.getDriverLog().setLogPath(path);
            // When LogLevel is given but LogPath is not, the driver log receives a null path
            // together with the new level.
            driver.getDriverLog().setLogLevel(LogLevel.getLogLevel(level));
        }
        // The logger name is the driver component name plus "_connection"; with a LogPath the file
        // in that directory is that name plus ".log", so a component named C writes
        // C_connection.log.
        String name = driver.getComponentName() + "_connection";
        return (null == path)
            ? new HiveJDBCCommonConnectionLogger(name, LogLevel.getLogLevel(level))
            : new HiveJDBCCommonConnectionLogger(name, LogLevel.getLogLevel(level), path, name + ".log");
    }

    /**
     * Reads every setting from the properties, with its default, and checks it.
     */
    private HiveJDBCSettings readSettings(ConnSettingRequestMap map) throws ErrorException
    {
        HiveJDBCCommonDriver driver = (HiveJDBCCommonDriver) DSIDriverSingleton.getInstance();
        HiveJDBCSettings s = new HiveJDBCSettings();
        // Set first because later defaults (server version, auth mechanism, SHOW TABLES column
        // indexes, default ordering, DML results) are all computed through these utilities.
        s.m_platformVersionUtils = createServerVersionUtils();
        s.m_platformDelegationUIDPropertyKey = getDelegationUIDPropertyKey();
        s.m_platformCatalog = driver.getCatalogName();
        s.m_dbmsName = "";

        // Server and session.
        s.m_host = readString(map, CoreUtils.HOST_KEY, null);
        // An empty string counts as missing: readString returns "" for Host= with no value, which
        // fails here just like an absent Host.
        if (null == s.m_host || s.m_host.isEmpty())
        {
            throw error(HiveJDBCMessageKey.REQUIRED_PROP_NOT_FOUND, CoreUtils.HOST_KEY, "");
        }
        // Some brandings demand an explicit Port; otherwise readInt falls back to
        // BrandingPreferences.defaultPort, and any given value below 1 is refused.
        if (BrandingPreferences.isPortRequired && null == map.getProperty(CoreUtils.PORT_KEY))
        {
            throw error(HiveJDBCMessageKey.REQUIRED_PROP_NOT_FOUND, CoreUtils.PORT_KEY, "");
        }
        s.m_port = readInt(map, CoreUtils.PORT_KEY, BrandingPreferences.defaultPort, 1,
            HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
        s.m_Schema = readString(map, CoreUtils.SCHEMA_KEY, HiveCommonJDBC.HIVE_DEFAULT_SCHEMA);
        s.m_catalog = readString(map, "Catalog", null);
        // Records whether Catalog was given at all, since the stored value is null when absent.
        s.m_catalogSetByUser = null != s.m_catalog;
        s.m_connDBType = readString(map, "DatabaseType", driver.getCatalogName());
        // Only 2 passes: readInt refuses values below 1 under the same message key, and any other
        // number from 1 up is refused by the check below, so HiveServerType=1 fails with value
        // "1".
        int serverType = readInt(map, "HiveServerType", 2, 1, HiveJDBCMessageKey.CONN_HIVESERVERTYPE_ERR);
        if (2 != serverType)
        {
            throw error(HiveJDBCMessageKey.CONN_HIVESERVERTYPE_ERR, "HiveServerType", String.valueOf(serverType));
        }
        s.m_hiveServerType = HiveServerType.HiveServer2;
        // Timeout is given in seconds and stored in milliseconds: Timeout=30 gives 30000, and the
        // default 0 stays 0.
        s.m_timeout = 1000 * readInt(map, "Timeout", 0, 0, HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
        s.m_socketTimeoutAfterConnected = readBool(map, "SocketTimeoutAfterConnected", false);
        s.m_fastConnect = readBool(map, "FastConnect", false);
        s.m_strServerVersion = readString(map, "ServerVersion", "AUTO");
        // "AUTO" is the default text; the parsed version feeds the column-index and
        // default-ordering defaults further down, so it has to be read before them.
        s.m_serverVersion = s.m_platformVersionUtils.parseServerVersion(s.m_strServerVersion, m_log);
        s.m_serverVersionSetByUser = s.m_platformVersionUtils.isServerVersionSet(s.m_serverVersion);
        s.m_delegationUID = readString(map, "DelegationUID", null);
        s.m_platformDefaultUID = BrandingPreferences.defaultUID;
        s.m_delegationToken = readString(map, "DelegationToken", null);
        String credentialKey = readString(map, "UserGSSCredential", null);
        // The property holds a key, and the credential object itself is looked up in
        // HiveCommonGSSCredentialMap; without the property the credential stays null.
        s.m_userGSSCredential = (null == credentialKey) ? null : HiveCommonGSSCredentialMap.get(credentialKey);

        // Transport and authentication.
        String mode = readString(map, "TransportMode", BrandingPreferences.defaultTransportMode.name());
        try
        {
            // Matched against enum constant names after trimming and upper-casing, so "http" or "
            // Http " select HTTP; any other text raises CONN_INVALID_TRANSPORT_MODE_ERROR with the
            // raw value.
            s.m_transportMode = TransportMode.valueOf(mode.trim().toUpperCase(Locale.ENGLISH));
        }
        catch (IllegalArgumentException e)
        {
            throw error(HiveJDBCMessageKey.CONN_INVALID_TRANSPORT_MODE_ERROR, "TransportMode", mode);
        }
        s.m_httpPath = readString(map, "HttpPath", "cliservice");
        // UID wins over user, and user over the branding default: UID=a with user=b gives a,
        // user=b alone gives b.
        s.m_username = readString(map, "UID", readString(map, "user", BrandingPreferences.defaultUID));
        // PWD likewise wins over password, and there is no default, so the password stays null
        // when neither is given.
        s.m_password = readString(map, "PWD", readString(map, "password", null));
        s.m_krbRealm = readString(map, "KrbRealm", null);
        s.m_krbServiceName = readString(map, "KrbServiceName", null);
        s.m_krbHostFQDN = readString(map, "KrbHostFQDN", null);
        // The placeholder, compared without case, is replaced by the Host value, so KrbHostFQDN
        // can follow the host given in the URL.
        if (HiveCommonJDBC.FQDN_HOST_PLACEHOLDER.equalsIgnoreCase(s.m_krbHostFQDN))
        {
            s.m_krbHostFQDN = s.m_host;
        }
        s.m_krbAuthType = readEnum(map, "KrbAuthType", KrbAuthType.values(), KrbAuthType.AUTO_DETECT,
            HiveJDBCMessageKey.CONN_KERBEROS_AUTHENTICATION_INVALID_KRB_AUTH_TYPE);
        // Presence is tested on the raw property, so an empty AuthMech still counts as given and
        // then fails the number parse in readAuthMech.
        s.m_authMechSpecifiedByUser = null != map.getProperty("AuthMech");
        // When absent, readAuthMech returns the branding default, which the next step replaces
        // with the platform's resolveDefaultAuthMech result, computed from the settings read so
        // far.
        s.m_authMech = readAuthMech(map, "AuthMech", s.m_authMechSpecifiedByUser ? null : BrandingPreferences.defaultAuthMech);
        if (!s.m_authMechSpecifiedByUser)
        {
            s.m_authMech = s.m_platformVersionUtils.resolveDefaultAuthMech(s);
        }
        // Must run after transport mode, user, password, Kerberos names and delegation token are
        // read, because checkAuthMech tests all of those fields.
        checkAuthMech(s.m_authMech, s);

        // Settings holders.
        s.m_serverSSLSettings = readSSL(map, "", BrandingPreferences.defaultSSLEnabled);
        s.m_forceSSL = readBool(map, "ForceSSL", false);
        // Needs the Host read above, since the proxy ignore list is matched against it.
        s.m_proxySettings = readProxy(map, s.m_host);
        s.m_customNetworkHooksSettings = new CustomNetworkHooksSettings();
        s.m_customNetworkHooksSettings.m_dnsResolver = readString(map, "DnsResolver", null);
        s.m_customNetworkHooksSettings.m_dnsResolverArg = readString(map, "DnsResolverArg", null);
        s.m_customNetworkHooksSettings.m_socketFactory = readString(map, "SocketFactory", null);
        s.m_customNetworkHooksSettings.m_socketFactoryArg = readString(map, "SocketFactoryArg", null);
        s.m_useResolvedHostname = readBool(map, "UseResolvedHostname", false);
        // OAuth, SSO and HTTP settings come after the auth mechanism: readOAuth asks the platform
        // for a default flow, and readHTTP looks at m_authMech.
        s.m_oAuthSettings = readOAuth(map, s);
        s.m_ssoSettings = readSSO(map);
        s.m_thriftHTTPSettings = readHTTP(map, s);
        s.m_zookeeperSettings = new ZookeeperSettings();
        s.m_zookeeperSettings.m_zkTestingEnabled = readBool(map, "ZkTestingEnabled", false);
        // -1 is both the default and the lowest accepted value.
        s.m_zookeeperSettings.m_zkTestingCallIdx = readInt(map, "ZkTestingCallIdx", -1, -1,
            HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
        // Given as an ordinal; connect can still lower it to NO_SERVICE_DISCOVERY when the client
        // factory does not support the chosen mode.
        s.m_serviceDiscoveryMode = readEnum(map, "ServiceDiscoveryMode", ServiceDiscoveryMode.values(),
            ServiceDiscoveryMode.NO_SERVICE_DISCOVERY, HiveJDBCMessageKey.SERVICE_DISCOVERY_MODE_NOT_SUPPORTED);
        List<String> endpoints = readList(map, "ServiceDiscoveryEndpoints", null);
        // readList gives an empty list when the property is absent, so the array is empty rather
        // than null.
        s.m_serviceDiscoveryEndpoints = endpoints.toArray(new String[endpoints.size()]);
        s.m_AOSSSocketTimeout = readInt(map, "AOSSSocketTimeout", HiveCommonJDBC.AOSS_DEFAULT_SOCKET_TIMEOUT, 0,
            HiveJDBCMessageKey.CONN_AOSS_STATUS_TIMEOUT_INITIALIZATION_ERROR);
        // The AOSS set has its own keys: AOSS_AuthMech (default NOAUTH), AOSS_UID, AOSS_PWD and
        // the AOSS_-prefixed TLS keys such as AOSS_EnableSSL, whose default is off.
        s.m_AOSS_authMech = readAuthMech(map, "AOSS_AuthMech", AuthMech.NOAUTH);
        s.m_AOSS_username = readString(map, "AOSS_UID", null);
        s.m_AOSS_password = readString(map, "AOSS_PWD", null);
        s.m_AOSS_SSLSettings = readSSL(map, "AOSS_", false);
        s.m_downloadableResultSettings = readDownloadableResults(map);

        // Query execution and translation.
        s.m_useNativeQueryVal = readInt(map, "UseNativeQuery", BrandingPreferences.defaultUseNativeQuery, 0,
            HiveJDBCMessageKey.CONN_NATIVEMODE_ERR);
        // readInt has already refused negatives, so with this check only 0 and 1 remain;
        // UseNativeQuery=2 fails with CONN_NATIVEMODE_ERR.
        if (1 < s.m_useNativeQueryVal)
        {
            throw error(HiveJDBCMessageKey.CONN_NATIVEMODE_ERR, "UseNativeQuery", String.valueOf(s.m_useNativeQueryVal));
        }
        s.m_useNativeQuery = 1 == s.m_useNativeQueryVal;
        s.m_enableNativeParameterizedQuery = readBool(map, "EnableNativeParameterizedQuery",
            BrandingPreferences.defaultEnableNativeParameterizedQuery);
        s.m_nonRowcountQueryPrefixes = new ArrayList<String>();
        // The list is split on commas, trimmed, stripped of empty items and upper-cased in the
        // English locale: "set, use" becomes SET and USE.
        for (String prefix : readList(map, "NonRowcountQueryPrefixes", BrandingPreferences.defaultNonRowcountQueryPrefixes))
        {
            s.m_nonRowcountQueryPrefixes.add(prefix.toUpperCase(Locale.ENGLISH));
        }
        s.m_rowsFetchedPerBlock = readInt(map, "RowsFetchedPerBlock", 10000, 1,
            HiveJDBCMessageKey.CONN_ROWSFETCHEDPERBLOCK_ERR);
        int stringColumnSize = readInt(map, "StringColumnSize", HiveCommonJDBC.VARCHAR_DEFAULT_COLUMN_SIZE, 1,
            HiveJDBCMessageKey.CONN_STRINGCOLUMNSIZE_ERR);
        // Values above VARCHAR_MAX_COLUMN_SIZE are refused here, before the number is narrowed to
        // a short below.
        if (stringColumnSize > HiveCommonJDBC.VARCHAR_MAX_COLUMN_SIZE || stringColumnSize < 1)
        {
            throw error(HiveJDBCMessageKey.CONN_STRINGCOLUMNSIZE_ERR, "StringColumnSize",
                String.valueOf(map.getProperty("StringColumnSize")));
        }
        s.m_stringColumnSize = (short) stringColumnSize;
        s.m_binaryColumnSize = readInt(map, "BinaryColumnSize", HiveCommonJDBC.DEFAULT_BINARY_COLUMN_SIZE, 1,
            HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
        s.m_decimalColumnScale = (short) readInt(map, "DecimalColumnScale", HiveCommonJDBC.DEFAULT_DECIMAL_SCALE, 0,
            HiveJDBCMessageKey.CONN_DECIMALCOLUMNSCALE_ERR);
        s.m_asyncExecPollInterval = readInt(map, "AsyncExecPollInterval",
            BrandingPreferences.defaultAsyncExecPollInterval, 0, HiveJDBCMessageKey.CONN_ASYNCEXECPOLLINTERVAL_ERR);
        s.m_fetchEndWaitTime = readInt(map, "FetchEndWaitTime", (int) HiveCommonJDBC.DEFAULT_FETCH_END_WAIT_TIME, 0,
            HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
        s.m_switchCataANDSchema = readBool(map, "SwitchCataANDSchema", BrandingPreferences.defaultCatalogSchemaSwitch,
            HiveJDBCMessageKey.CONN_SWITCHCATASCHEMA_ERR);
        s.m_preparedStmtGetMetadataLimitZero = readBool(map, "PreparedStmtGetMetadataLimitZero",
            BrandingPreferences.defaultPreparedMetaLimitZero, HiveJDBCMessageKey.CONN_PREPAREDMETALIMITZERO_ERR);
        s.m_stripCatalogName = readBool(map, "StripCatalogName", true, HiveJDBCMessageKey.CONN_STRIPCATALOGNAME_ERR);
        s.m_supportTimeOnlyTimestamp = readBool(map, "SupportTimeOnlyTimestamp", false,
            HiveJDBCMessageKey.CONN_SUPPORT_TIME_ONLY_TIMESTAMP_ERR);
        s.m_pushdownCatalogFunctionFilters = readBool(map, "PushdownCatalogFunctionFilters", true,
            HiveJDBCMessageKey.CONN_PUSHDOWN_CATALOG_FUNCTION_FILTERS_ERROR);
        s.m_optimizedInsert = readBool(map, "OptimizedInsert", true, HiveJDBCMessageKey.CONN_INVALID_OPTIMIZED_INSERT_ERROR);
        s.m_columnNameAliaseCase = readEnum(map, "ColumnNameAliaseCase", HiveJDBCCasePreservingAlias.values(),
            HiveJDBCCasePreservingAlias.PRESERVE_CASE, HiveJDBCMessageKey.CONN_LOWERCASE_COLUMNNAME_ALIASE_ERROR);
        // The defaults for the SHOW TABLES column positions depend on the parsed server version,
        // which is why ServerVersion is read earlier.
        s.m_tableNameColIndex = readInt(map, "TableNameColIndex",
            s.m_platformVersionUtils.getTableNameColIndex(s.m_serverVersion), 0,
            HiveJDBCMessageKey.CONN_SHOW_TABLES_TABLE_NAME_COL_IDX);
        s.m_isTemporaryColIndex = readInt(map, "IsTemporaryColIndex",
            s.m_platformVersionUtils.getIsTemporaryColIndex(s.m_serverVersion), 0,
            HiveJDBCMessageKey.CONN_SHOW_TABLES_IS_TEMP_TABLE_COL_IDX);
        s.m_useCustomCoercionMap = readBool(map, "UseCustomCoercionMap", true);
        s.m_automaticColumnRename = readBool(map, "AutomaticColumnRename", false);
        s.m_renameJoinColumn = readBool(map, "RenameJoinColumn", false);
        s.m_disableTranslatedToOriginalQueryFallback = readBool(map, "DisableTranslatedToOriginalQueryFallback", false);
        s.m_castStringLiteralForInsert = readBool(map, "CastStringLiteralForInsert", false);
        s.m_castStringParamsForInsert = readBool(map, "CastStringParamsForInsert", false);
        s.m_castEmptyStringsForInsert = readBool(map, "CastEmptyStringsForInsert", false);
        s.m_cteQueryResultSet = readBool(map, "CteQueryResultSet", true);
        s.m_setKeyValueQueryResultSet = readBool(map, "SetKeyValueQueryResultSet", false);
        s.m_convertUnionToUnionAll = readBool(map, "ConvertUnionToUnionAll", false);
        s.m_unrecognizedStmtReturnsQueryResult = readBool(map, "UnrecognizedStmtReturnsQueryResult", true);
        s.m_upperCaseResultSetColName = readBool(map, "UpperCaseResultSetColName", false);
        // The default again comes from the platform utilities for the parsed server version.
        s.m_supportsDefaultOrderBy = readBool(map, "SupportsDefaultOrderBy",
            s.m_platformVersionUtils.hqlSupportsDefaultOrderBy(s.m_serverVersion));
        s.m_setFetchSizeTakesPrecedence = readBool(map, "SetFetchSizeTakesPrecedence", true);
        s.m_enableSetFetchSizeTesting = readBool(map, "EnableSetFetchSizeTesting", false);
        s.m_expectedFetchSize = readInt(map, "ExpectedFetchSize", 0, 0, HiveJDBCMessageKey.SET_FETCH_SIZE_ERR);
        // The default is the value the settings object starts with; -1 is accepted and makes
        // CoreUtils.redactQuery keep whole queries, while 20 cuts a query to its first 20
        // characters plus "...".
        s.m_errMsgAndLogQueryRedactIndex = readInt(map, "ErrMsgAndLogQueryRedactIndex",
            s.m_errMsgAndLogQueryRedactIndex, -1, HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
        // Keeps the settings object's own default unless a value of at least 1 is given.
        s.m_queryIDLimit = readInt(map, "QueryIDLimit", s.m_queryIDLimit, 1,
            HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
        s.m_hiveAsyncQueryTest = readBool(map, "HiveAsyncQueryTest", false);

        // Metadata.
        s.m_getTablesWithQuery = readBool(map, "GetTablesWithQuery", BrandingPreferences.disableCatalogCallsUsingQueries);
        s.m_getSchemasWithQuery = readBool(map, "GetSchemasWithQuery", BrandingPreferences.disableCatalogCallsUsingQueries);
        s.m_getColumnsWithQuery = readBool(map, "GetColumnsWithQuery", BrandingPreferences.disableCatalogCallsUsingQueries);
        s.m_convertCatlogRestrictionToUpperCase = readBool(map, "ConvertCatlogRestrictionToUpperCase", false);
        s.m_reportGetFunctionsApiCallSupport = readBool(map, "ReportGetFunctionsApiCallSupport", true);
        s.m_acceptEmptyStringAsCatalog = readBool(map, "AcceptEmptyStringAsCatalog", false);
        s.m_convertSyntheticCatalogToNullForCatalogFunc = readBool(map, "ConvertSyntheticCatalogToNullForCatalogFunc", false);
        s.m_convertSyntheticCatalogToCurrCatalogForQuery = readBool(map, "ConvertSyntheticCatalogToCurrCatalogForQuery", false);
        s.m_forceCurrentCatalogOnlyForCatalogFunc = readBool(map, "ForceCurrentCatalogOnlyForCatalogFunc", false);
        s.m_requestEnableMultiCatalog = readBool(map, "RequestEnableMultiCatalog", s.m_requestEnableMultiCatalog);
        s.m_executeSetQueryOnSetCatalogCall = readBool(map, "ExecuteSetQueryOnSetCatalogCall", false);
        s.m_executeSetQueryOnSetSchemaCall = readBool(map, "ExecuteSetQueryOnSetSchemaCall",
            s.m_executeSetQueryOnSetSchemaCall);
        s.m_trackCatalogFromQueries = readBool(map, "TrackCatalogFromQueries", false);
        s.m_globalTempCatalog = readString(map, "GlobalTempCatalog", s.m_globalTempCatalog);
        s.m_useLegacyCatalogRemovalLogic = readBool(map, "UseLegacyCatalogRemovalLogic", false);
        s.m_enableCatalogRemovalForTest = readBool(map, "EnableCatalogRemovalForTest", false);
        s.m_enablePKFK = readBool(map, "EnablePKFK", s.m_enablePKFK);
        s.m_AsyncExecPKFk = readBool(map, "AsyncExecPKFk", s.m_AsyncExecPKFk);
        s.m_enableAsyncModeForMetadataOperation = readBool(map, "EnableAsyncModeForMetadataOperation",
            s.m_enableAsyncModeForMetadataOperation);
        s.m_reportCharAndVarcharSupportForSpark = readBool(map, "ReportCharAndVarcharSupportForSpark", true);
        // Kept as a nullable Boolean, so an absent property (null) stays distinct from an explicit
        // 0 or false.
        s.m_isServerReturnsCorrectNullability = readOptionalBool(map, "IsServerReturnsCorrectNullability");
        s.m_isServerReturnsCorrectHasMoreRows = readOptionalBool(map, "IsServerReturnsCorrectHasMoreRows");

        // Session configuration (server-side properties).
        s.m_sspValues = new LinkedHashMap<String, String>();
        // Only stored here; the SSP collection below matches nothing but the SSP_ prefix.
        s.m_nonSSPs = Arrays.asList(HiveCommonJDBC.NON_SSP_DRIVER, HiveCommonJDBC.NON_SSP_URL);
        s.m_nonSSPPrefixes = Arrays.asList(HiveCommonJDBC.CUSTOM_HTTP_HEADER_PREFIX, HTTP_ERROR_EMULATION_PREFIX);
        for (String key : map.getKeys())
        {
            // The prefix is matched without case and a bare SSP_ key is skipped;
            // SSP_hive.exec.foo=1 stores hive.exec.foo with value 1, in the order the map yields
            // its keys.
            if (key.regionMatches(true, 0, SSP_PREFIX, 0, SSP_PREFIX.length()) && key.length() > SSP_PREFIX.length())
            {
                s.m_sspValues.put(key.substring(SSP_PREFIX.length()), map.getProperty(key).getString());
            }
        }
        s.m_applySSPWithQueries = readBool(map, "ApplySSPWithQueries", false);
        s.m_bypassChecksForSSPWithQueries = readBool(map, "BypassChecksForSSPWithQueries",
            BrandingPreferences.bypassCheckForApplySSPWithQueries);
        s.m_testSensitiveDataInSsp = readBool(map, "TestSensitiveDataInSsp", false);
        s.m_sensitiveKeysInSsp = readString(map, "SensitiveKeysInSsp", null);
        // With the test switch on, each comma-separated name in SensitiveKeysInSsp is trimmed and,
        // if it exactly matches a collected session key (case counts), connect fails with
        // SENSITIVE_DATA_IN_SSP_ERROR naming that key.
        if (s.m_testSensitiveDataInSsp && null != s.m_sensitiveKeysInSsp)
        {
            for (String key : s.m_sensitiveKeysInSsp.split(","))
            {
                if (s.m_sspValues.containsKey(key.trim()))
                {
                    throw error(HiveJDBCMessageKey.SENSITIVE_DATA_IN_SSP_ERROR, key.trim(), "");
                }
            }
        }
        s.m_databricksCatalogSSP = readString(map, "DatabricksCatalogSSP", null);
        s.m_testConfigExclusionFromSSP = readString(map, "TestConfigExclusionFromSSP", "");

        // Fetch.
        s.m_enableDoubleBuffering = readBool(map, "EnableDoubleBuffering", s.m_enableDoubleBuffering);
        s.m_isEnableMultiSocketFetch = readBool(map, "IsEnableMultiSocketFetch", false);
        // Handler and rowset counts for multi-socket fetch default to 4 and must be at least 1.
        s.m_maxNumMultiSocketFetchHandlers = readInt(map, "MaxNumMultiSocketFetchHandlers", 4, 1,
            HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
        s.m_maxNumMultiSocketFetchRowsetPerOperation = readInt(map, "MaxNumMultiSocketFetchRowsetPerOperation", 4, 1,
            HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
        s.m_multiSocketFetchRowsetSemaphoreTimeout = readInt(map, "MultiSocketFetchRowsetSemaphoreTimeout",
            s.m_multiSocketFetchRowsetSemaphoreTimeout, 0, HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
        s.m_multiSocketFetchHandlerIdleTimeout = readInt(map, "MultiSocketFetchHandlerIdleTimeout",
            (int) s.m_multiSocketFetchHandlerIdleTimeout, 0, HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
        s.m_multiSocketFetchIdleHandlerSemaphoreTimeout = readInt(map, "MultiSocketFetchIdleHandlerSemaphoreTimeout",
            (int) s.m_multiSocketFetchIdleHandlerSemaphoreTimeout, 0, HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
        s.m_numMultiSocketFetchConsumerAttemptsBeforeBackOff = readInt(map,
            "NumMultiSocketFetchConsumerAttemptsBeforeBackOff", s.m_numMultiSocketFetchConsumerAttemptsBeforeBackOff,
            0, HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
        // The consumer wait time must be at least 1, unlike the other timeouts here, which accept
        // 0.
        s.m_maxMultiSocketFetchConsumerWaitTimeMS = readInt(map, "MaxMultiSocketFetchConsumerWaitTimeMS",
            s.m_maxMultiSocketFetchConsumerWaitTimeMS, 1, HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
        s.m_isEnableDataWrapperMaterialization = readBool(map, "IsEnableDataWrapperMaterialization", false);
        s.m_isStoreIntegerAsLong = readBool(map, "IsStoreIntegerAsLong", s.m_isStoreIntegerAsLong);
        s.m_useCustomTimestampConverter = readBool(map, "UseCustomTimestampConverter", s.m_useCustomTimestampConverter);
        s.m_dataConversionInFetchThread = readBool(map, "DataConversionInFetchThread", false);
        s.m_useUTF8ForDecoding = readBool(map, "UseUTF8ForDecoding", s.m_useUTF8ForDecoding);
        s.m_enableDirectResults = readBool(map, "EnableDirectResults", false);
        s.m_enableArrow = readBool(map, "EnableArrow", false);
        s.m_arrowMaxBytesPerFetch = readInt(map, "ArrowMaxBytesPerFetch", 0, 0,
            HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
        s.m_arrowTimestampAsString = readBool(map, "ArrowTimestampAsString", false);
        s.m_isEnableQueryResultLZ4Compression = readBool(map, "IsEnableQueryResultLZ4Compression", false);
        s.m_isEnableHeartBeat = readBool(map, "IsEnableHeartBeat", false);
        // Seconds in the property; HeartBeatThread sleeps milliseconds.
        s.m_heartBeatInterval = 1000 * readInt(map, "HeartBeatInterval", 30, 1,
            HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
        s.m_isPassMaxProtocolVerInOpenSessionReq = readBool(map, "IsPassMaxProtocolVerInOpenSessionReq", false);
        // Not a property: DML result support comes only from the platform utilities.
        s.m_supportsDMLResults = s.m_platformVersionUtils.supportsDMLResults();
        s.m_supportsNumRowsModified = readBool(map, "SupportsNumRowsModified", false);
        s.m_isAutoReconnect = readBool(map, "IsAutoReconnect", false);
        s.m_enableServerLogs = readBool(map, "EnableServerLogs", false);
        s.m_serverLogsPollInterval = readInt(map, "ServerLogsPollInterval", s.m_serverLogsPollInterval, 1,
            HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
        s.m_isEnableLoggingInPerformanceCriticalPaths = readBool(map, "IsEnableLoggingInPerformanceCriticalPaths", false);
        s.m_suppressWarningsAsDebugLog = readBool(map, "SuppressWarningsAsDebugLog",
            BrandingPreferences.isSuppressWarningAsDebugLog);
        s.m_useSqlStateFromServer = readBool(map, "UseSqlStateFromServer", false);
        s.m_addApiCallToTTransportExceptionMessage = readBool(map, "AddApiCallToTTransportExceptionMessage",
            s.m_addApiCallToTTransportExceptionMessage);
        s.m_idleHttpConnectionExpiry = readInt(map, "IdleHttpConnectionExpiry", s.m_idleHttpConnectionExpiry, 0,
            HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
        s.m_enableIdleHttpConnectionExpiry = readBool(map, "EnableIdleHttpConnectionExpiry",
            s.m_enableIdleHttpConnectionExpiry);
        s.m_tokenCachePassphrase = readString(map, "TokenCachePassphrase", s.m_tokenCachePassphrase);
        s.m_enableTokenCache = readBool(map, "EnableTokenCache", s.m_enableTokenCache);
        // The default "429,503" becomes the list 429 and 503; a given value replaces it entirely.
        s.m_oAuthRetriableHttpCode = readList(map, "OAuthRetriableHttpCode", "429,503");
        s.m_oAuthHTTPRetryTimeout = readInt(map, "OAuthHTTPRetryTimeout", s.m_oAuthHTTPRetryTimeout, 0,
            HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
        // No default, so an absent StagingAllowedLocalPaths gives an empty list.
        s.m_stagingAllowedLocalPaths = readList(map, "StagingAllowedLocalPaths", null);
        s.m_ucIngestionRetriableHttpCode = readList(map, "UcIngestionRetriableHttpCode", "503");
        s.m_ucIngestionRetryTimeout = readInt(map, "UcIngestionRetryTimeout", s.m_ucIngestionRetryTimeout, 0,
            HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);

        // Testing switches.
        s.m_enableErrorEmulation = readBool(map, "EnableErrorEmulation", false);
        s.m_enableInvalidSessionIdErrorTesting = readBool(map, "EnableInvalidSessionIdErrorTesting", false);
        s.m_enableIsQualifierTypeReturnedTesting = readBool(map, "EnableIsQualifierTypeReturnedTesting", false);
        s.m_enableCloudFetchUrlLogging = readBool(map, "EnableCloudFetchUrlLogging", false);
        s.m_enableCloudFetchErrorTesting = readBool(map, "EnableCloudFetchErrorTesting", false);
        s.m_enableAdditionalHttpHeadersForCloudFetch = readBool(map, "EnableAdditionalHttpHeadersForCloudFetch", true);
        s.m_pkfkApiNotSupportedTest = readBool(map, "PkfkApiNotSupportedTest", false);
        s.m_enableTestGetOperationStatusOnRunAsyncPkFk = readBool(map, "EnableTestGetOperationStatusOnRunAsyncPkFk", false);
        s.m_enableTestSetAsyncPkFk = readBool(map, "EnableTestSetAsyncPkFk", false);
        s.m_enableTestGetDirectResultsPkFk = readBool(map, "EnableTestGetDirectResultsPkFk", false);
        s.m_enableTestOverrideAuthorizationUrl = readBool(map, "EnableTestOverrideAuthorizationUrl", false);
        s.m_enableThrowUnsupportedRestrictionexceptionPkFk = readBool(map,
            "EnableThrowUnsupportedRestrictionexceptionPkFk", false);
        s.m_enableTestGetOperationHandleCountHeartBeatThread = readBool(map,
            "EnableTestGetOperationHandleCountHeartBeatThread", false);
        s.m_emulateServerProtocolVersion = readInt(map, "EmulateServerProtocolVersion", -1, -1,
            HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
        s.m_enableUCIngestionHTTPErrorTesting = readBool(map, "EnableUCIngestionHTTPErrorTesting", false);
        s.m_expiredCachedAccessTokenTest = readString(map, "ExpiredCachedAccessTokenTest", "");
        s.m_expiredCachedRefreshTokenTest = readString(map, "ExpiredCachedRefreshTokenTest", "");
        s.m_enableOAuthHTTPErrorTesting = readBool(map, "EnableOAuthHTTPErrorTesting", false);
        // The zero-rows switch was read earlier in readHTTP; when any of the three is on, a
        // warning is logged and connect goes on, the ErrorException serving only as the message.
        if (s.m_enableErrorEmulation || s.m_enableInvalidSessionIdErrorTesting || s.m_thriftHTTPSettings.m_enableZeroRowsTesting)
        {
            LogUtilities.logWarning(error(HiveJDBCMessageKey.TESTING_SETTING_ENABLED, "", ""), m_log);
        }
        return s;
    }

    // AuthMech: a number of the AuthMech enumeration, refused when the platform or the build does not support it.
    private AuthMech readAuthMech(ConnSettingRequestMap map, String key, AuthMech defaultValue) throws ErrorException
    {
        // Absence is tested on the raw property; an empty AuthMech reaches readInt and fails the
        // number parse.
        if (null == map.getProperty(key))
        {
            return defaultValue;
        }
        int value = readInt(map, key, 0, 0, HiveJDBCMessageKey.CONN_INVALID_AUTH_MECH_ERROR);
        // The number is mapped to a constant; a null result means no constant has that value, and
        // the number is reported.
        AuthMech mech = AuthMech.getAuthMech(value);
        if (null == mech)
        {
            throw error(HiveJDBCMessageKey.CONN_INVALID_AUTH_MECH_ERROR, key, String.valueOf(value));
        }
        return mech;
    }

    // The checks of the authentication settings.
    private void checkAuthMech(AuthMech mech, HiveJDBCSettings s) throws ErrorException
    {
        // MAPRSASL also needs the branding flag; every mechanism must be accepted by the platform
        // utilities.
        if ((AuthMech.MAPRSASL == mech && !BrandingPreferences.enableMapRSasl)
            || !s.m_platformVersionUtils.supportsAuthMech(mech))
        {
            throw error(HiveJDBCMessageKey.UNSUPPORTED_AUTH_MECH_ERR, "AuthMech", String.valueOf(mech.getAuthMechValue()));
        }
        // Over HTTP the platform must also accept the mechanism for that transport.
        if (TransportMode.HTTP == s.m_transportMode && !s.m_platformVersionUtils.supportsHttp(mech))
        {
            throw error(HiveJDBCMessageKey.INVALID_TRANSPORT_MODE_FOR_AUTH_MECH, mech.getDisplayName(), "http");
        }
        // OAuth 2.0, SAML SSO and JWT run over HTTP only.
        if (TransportMode.HTTP != s.m_transportMode
            && (AuthMech.OAUTH_2 == mech || AuthMech.SAML_2_0 == mech || AuthMech.JWT == mech))
        {
            throw error(HiveJDBCMessageKey.INVALID_TRANSPORT_MODE_FOR_AUTH_MECH, mech.getDisplayName(),
                s.m_transportMode.name().toLowerCase(Locale.ENGLISH));
        }
        // UIDPWD needs UID and PWD, SASL_PLAIN_UID only UID; the values checked are those after
        // the user and password fallbacks, so user=b alone satisfies the UID check.
        if ((AuthMech.UIDPWD == mech || AuthMech.SASL_PLAIN_UID == mech) && null == s.m_username)
        {
            throw error(HiveJDBCMessageKey.CONN_UIDPWD_ERR, "UID", "");
        }
        if (AuthMech.UIDPWD == mech && null == s.m_password)
        {
            throw error(HiveJDBCMessageKey.CONN_UIDPWD_ERR, "PWD", "");
        }
        // Kerberos needs both names; the FQDN placeholder has already been replaced by Host, so it
        // counts as set.
        if (AuthMech.SASL_KERBEROS == mech && (null == s.m_krbServiceName || null == s.m_krbHostFQDN))
        {
            throw error(HiveJDBCMessageKey.CONN_PARAMETER_NOT_SET, "KrbServiceName, KrbHostFQDN", "");
        }
        // Only DELEGATION_TOKEN requires the DelegationToken property.
        if (AuthMech.DELEGATION_TOKEN == mech && null == s.m_delegationToken)
        {
            throw error(HiveJDBCMessageKey.CONN_PARAMETER_NOT_SET, "DelegationToken", "");
        }
    }

    // The TLS settings, under the given prefix.
    private SSLSettings readSSL(ConnSettingRequestMap map, String prefix, boolean enabled) throws ErrorException
    {
        // One set of key names serves three callers by prefix: "" reads EnableSSL, "AOSS_" reads
        // AOSS_EnableSSL and "TokenEndpoint" reads TokenEndpointEnableSSL; only the EnableSSL
        // default differs per caller.
        SSLSettings ssl = new SSLSettings();
        ssl.m_enableSSL = readBool(map, prefix + "EnableSSL", enabled);
        ssl.m_allowSelfSigned = readBool(map, prefix + "AllowSelfSigned", false);
        ssl.m_certNamesMismatch = readBool(map, prefix + "CertNamesMismatch", false);
        ssl.m_hostNameInSAN = readBool(map, prefix + "HostNameInSAN", false);
        ssl.m_sslKeyStore = readString(map, prefix + "SslKeyStore", null);
        ssl.m_sslKeyStorePwd = readString(map, prefix + "SslKeyStorePwd", null);
        ssl.m_sslKeyStoreType = readString(map, prefix + "SslKeyStoreType", null);
        ssl.m_sslKeyStoreProvider = readString(map, prefix + "SslKeyStoreProvider", null);
        ssl.m_sslTrustStore = readString(map, prefix + "SslTrustStore", null);
        ssl.m_sslTrustStorePwd = readString(map, prefix + "SslTrustStorePwd", null);
        ssl.m_sslTrustStoreType = readString(map, prefix + "SslTrustStoreType", null);
        ssl.m_sslTrustStoreProvider = readString(map, prefix + "SslTrustStoreProvider", null);
        // A key store without its password is refused, naming the prefixed password key; a trust
        // store may be given without one.
        if (null != ssl.m_sslKeyStore && null == ssl.m_sslKeyStorePwd)
        {
            throw error(HiveJDBCMessageKey.CONN_SSL_PARAMS_NOT_SET, prefix + "SslKeyStorePwd", "");
        }
        return ssl;
    }

    // The proxy settings; the server host is matched against the ignore list.
    private ProxySettings readProxy(ConnSettingRequestMap map, String host) throws ErrorException
    {
        ProxySettings proxy = new ProxySettings();
        proxy.m_useProxy = readBool(map, "UseProxy", false);
        // ProxyType and ProxyAuth are ordinals whose defaults are the values a new ProxySettings
        // starts with.
        proxy.m_proxyType = readEnum(map, "ProxyType", ProxySettings.ProxyType.values(), proxy.m_proxyType,
            HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
        proxy.m_proxyHost = readString(map, "ProxyHost", null);
        proxy.m_proxyPort = readInt(map, "ProxyPort", 0, 0, HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
        proxy.m_proxyAuth = readEnum(map, "ProxyAuth", ProxySettings.ProxyAuthentication.values(), proxy.m_proxyAuth,
            HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
        proxy.m_proxyUid = readString(map, "ProxyUid", null);
        proxy.m_proxyPwd = readString(map, "ProxyPwd", null);
        proxy.m_proxyIgnoreList = readString(map, "ProxyIgnoreList", null);
        proxy.m_disableProxyForCloudFetch = readBool(map, "DisableProxyForCloudFetch", false);
        // With UseProxy on, ProxyHost must be set and ProxyPort non-zero; readInt has already
        // refused negative ports.
        if (proxy.m_useProxy && (null == proxy.m_proxyHost || 0 == proxy.m_proxyPort))
        {
            throw error(HiveJDBCMessageKey.CONN_PARAMETER_NOT_SET, "ProxyHost, ProxyPort", "");
        }
        // Computed once, for the server host only, while the settings are read.
        proxy.m_isHostInProxyIgnoreList = CommonUtils.isHostInProxyIgnoreList(proxy.m_proxyIgnoreList, host);
        return proxy;
    }

    // The OAuth 2.0 settings.
    private OAuthSettings readOAuth(ConnSettingRequestMap map, HiveJDBCSettings s) throws ErrorException
    {
        OAuthSettings oauth = new OAuthSettings();
        OAuthFlow defaultFlow = s.m_platformVersionUtils.getDefaultOAuthFlow();
        // A platform default flow, when there is one, replaces the flow a new OAuthSettings starts
        // with; Auth_Flow given as an ordinal overrides both.
        oauth.m_authFlow = readEnum(map, "Auth_Flow", OAuthFlow.values(),
            (null == defaultFlow) ? oauth.m_authFlow : defaultFlow, HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
        oauth.m_authSource = readEnum(map, "AuthSource", OAuthSettings.OAuthSource.values(), oauth.m_authSource,
            HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
        oauth.m_accessToken = readString(map, "AccessToken", null);
        oauth.m_refreshToken = readString(map, "RefreshToken", null);
        oauth.m_tokenExpiryBuffer = readInt(map, "TokenExpiryBuffer", 0, 0,
            HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
        oauth.m_authClientID = readString(map, "AuthClientID", BrandingPreferences.defaultOAuth2ClientID);
        oauth.m_authClientSecret = readString(map, "AuthClientSecret", null);
        oauth.m_authScope = readString(map, "AuthScope", null);
        oauth.m_authAudience = readString(map, "AuthAudience", null);
        oauth.m_Oauth2AuthorizeEndpoint = readString(map, "Oauth2AuthorizeEndpoint", null);
        oauth.m_Oauth2TokenEndpoint = readString(map, "Oauth2TokenEndpoint", null);
        // AuthorizationUrl falls back to the token endpoint read just above, so these two reads
        // must stay in this order.
        oauth.m_authorizationUrl = readString(map, "AuthorizationUrl", oauth.m_Oauth2TokenEndpoint);
        oauth.m_EnableOIDCDiscovery = readBool(map, "EnableOIDCDiscovery", false);
        oauth.m_OIDCDiscoveryEndpoint = readString(map, "OIDCDiscoveryEndpoint", null);
        oauth.m_Oauth2ConfigValueTest = readBool(map, "Oauth2ConfigValueTest", false);
        oauth.m_OAuth2EnableAuthURLIPRange = readList(map, "OAuth2EnableAuthURLIPRange", null);
        oauth.m_OAuthUseJWTAssertion = readBool(map, "OAuthUseJWTAssertion", false);
        oauth.m_OAuthClientAssertion = readString(map, "OAuthClientAssertion", null);
        oauth.m_IdentityFederationClientId = readString(map, "IdentityFederationClientId", null);
        oauth.m_enableMandatoryTokenExchange = readBool(map, "EnableMandatoryTokenExchange", false);
        oauth.m_azureResourceId = readString(map, "AzureResourceId", null);
        // Token endpoint TLS defaults to on, unlike the AOSS set.
        oauth.m_tokenEndpointSSLSettings = readSSL(map, "TokenEndpoint", true);
        return oauth;
    }

    // The SAML single sign-on settings.
    private SSOSettings readSSO(ConnSettingRequestMap map) throws ErrorException
    {
        SSOSettings sso = new SSOSettings();
        sso.m_authFlow = readEnum(map, "AuthFlow", SSOSettings.SSO_AUTH_FLOW.values(), sso.m_authFlow,
            HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
        // Seconds in the property, milliseconds stored: SsoBrowserTimeout=120 gives 120000.
        sso.m_ssoBrowserTimeout = 1000 * readInt(map, "SsoBrowserTimeout", SSOSettings.SSO_BROWSER_DEFAULT_TIMEOUT_SECS,
            0, HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
        sso.m_ssoBrowserTimeoutPrecedence = readBool(map, "SsoBrowserTimeoutPrecedence", false);
        sso.m_ssoLocalPort = readInt(map, "SsoLocalPort", SSOSettings.SSO_BROWSER_DEFAULT_PORT, 0,
            HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
        sso.m_ssoLogSensitiveInfoForDebug = readBool(map, "SsoLogSensitiveInfoForDebug", false);
        sso.m_ssoMaxConsecutiveAuthTries = readInt(map, "SsoMaxConsecutiveAuthTries",
            SSOSettings.SSO_DEFAULT_MAX_CONSECUTIVE_AUTH_TRIES, 0, HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
        sso.m_ssoTestingAllowNonSSL = readBool(map, "SsoTestingAllowNonSSL", false);
        sso.m_ssoTestingUseDevHeaders = readBool(map, "SsoTestingUseDevHeaders", false);
        sso.m_ssoReauthUnsafeApiCalls = readBool(map, "SsoReauthUnsafeApiCalls", false);
        sso.m_browserCloseWaitTime = readInt(map, "BrowserCloseWaitTime", sso.m_browserCloseWaitTime, 0,
            HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
        return sso;
    }

    // The HTTP transport settings: user agent, session tag, custom headers, retry and error emulation.
    private TEHTTPSettings readHTTP(ConnSettingRequestMap map, HiveJDBCSettings s) throws ErrorException
    {
        TEHTTPSettings http = new TEHTTPSettings();
        http.m_enableSessionTag = readBool(map, "EnableSessionTag", BrandingPreferences.defaultThriftSessionTagging);
        Variant userAgent = map.getProperty("UserAgentEntry");
        // The raw Variant is handed over only when UserAgentEntry is present; otherwise the HTTP
        // settings keep their own entry.
        if (null != userAgent)
        {
            http.setUserAgentEntry(userAgent);
        }
        http.m_retrieveErrorFromBody = readBool(map, "RetrieveErrorFromBody", false);
        // Forced on for SAML_2_0 whatever the property says.
        http.m_throwDifferentExceptionOnRedirect = readBool(map, "ThrowDifferentExceptionOnRedirect", false)
            || AuthMech.SAML_2_0 == s.m_authMech;
        http.m_enableZeroRowsTesting = readBool(map, "EnableZeroRowsTesting", false);
        http.m_emulateZeroRowBlocks = readInt(map, "EmulateZeroRowBlocks", 0, 0,
            HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
        http.m_isOAuth = AuthMech.OAUTH_2 == s.m_authMech;

        // HTTP retry: HttpRetry (1 on, 0 off) and HttpRetry<postfix> for each of its settings.
        WholeNumberIntervalList codes = new WholeNumberIntervalList();
        // The default retriable status codes are 429 and 503.
        codes.InitializeIntervalList("429,503");
        // Exactly one retry type is registered, keyed HttpRetry; the loop reads each postfixed
        // property of it, falling back to the type's own defaults.
        HttpRetryType retryType = new HttpRetryType(HTTP_RETRY_KEY, -1, 1, 900, false, false, codes, null, null);
        s.m_supportedHttpRetryType = new ArrayList<HttpRetryType>();
        s.m_supportedHttpRetryType.add(retryType);
        for (HttpRetryType type : s.m_supportedHttpRetryType)
        {
            HttpRetrySettings retry = new HttpRetrySettings(type);
            String key = type.m_httpRetryTypeKey;
            // Retry is on unless HttpRetry is 0 or false.
            retry.m_enableRetry = readBool(map, key, true);
            // -1 is accepted for the timeout and the maximum retry time; the minimum interval must
            // be 0 or more.
            retry.m_timeout = readInt(map, key + HttpRetryType.TIMEOUT_KEY, type.m_defaultTimeout, -1,
                HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
            retry.m_maxRetryTime = readInt(map, key + HttpRetryType.MAX_RETRY_TIME_KEY, type.m_defaultMaxRetryTime, -1,
                HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
            retry.m_minRetryInterval = readInt(map, key + HttpRetryType.MIN_RETRY_INTEVAL_KEY,
                type.m_defaultMinRetryInterval, 0, HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
            retry.m_increaseRetryIntervalAfterEachRetry = readBool(map,
                key + HttpRetryType.INCREASE_RETRY_INTEVAL_AFTER_EACH_RETRY_KEY,
                type.m_defaultIncreaseRetryIntervalAfterEachRetry);
            retry.m_overrideRetryAfterTime = readBool(map, key + HttpRetryType.OVERRIDE_RETRY_AFTER_TIME_KEY,
                type.m_defaultOverrideRetryAfterTime);
            String ranges = readString(map, key + HttpRetryType.CODE_RANGES_KEY, null);
            if (null != ranges)
            {
                retry.m_codeRanges = new WholeNumberIntervalList();
                // A given range list is kept only if InitializeIntervalList accepts it; otherwise
                // connect fails naming the postfixed key and the raw text.
                if (!retry.m_codeRanges.InitializeIntervalList(ranges))
                {
                    throw error(HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR,
                        key + HttpRetryType.CODE_RANGES_KEY, ranges);
                }
            }
            http.m_httpRetrySettingsList.add(retry);
        }

        // Custom headers (http.header.Name=Value) and error emulation (HttpErrorEmulation.ApiCall=ranges:code[:message]).
        Map<String, String> headers = new HashMap<String, String>();
        for (String key : map.getKeys())
        {
            // The prefix is matched without case, but the header name keeps the text after it
            // exactly as written.
            if (key.regionMatches(true, 0, HiveCommonJDBC.CUSTOM_HTTP_HEADER_PREFIX, 0,
                HiveCommonJDBC.CUSTOM_HTTP_HEADER_PREFIX.length()))
            {
                headers.put(key.substring(HiveCommonJDBC.CUSTOM_HTTP_HEADER_PREFIX.length()),
                    map.getProperty(key).getString());
            }
            else if (key.regionMatches(true, 0, HTTP_ERROR_EMULATION_PREFIX, 0, HTTP_ERROR_EMULATION_PREFIX.length()))
            {
                String value = map.getProperty(key).getString();
                // The limit of 3 keeps later colons inside the message: "1-3:503:Busy: retry"
                // gives ranges 1-3, code 503 and message "Busy: retry"; "1-3:503" uses the call
                // without a message.
                String[] parts = value.split(":", 3);
                HttpErrorEmulationSettings emulation = new HttpErrorEmulationSettings();
                try
                {
                    if (3 == parts.length)
                    {
                        emulation.addHttpErrors(parts[0], Integer.parseInt(parts[1].trim()), parts[2]);
                    }
                    else
                    {
                        emulation.addHttpErrors(parts[0], Integer.parseInt(parts[parts.length - 1].trim()));
                    }
                }
                catch (NumberFormatException e)
                {
                    // A status code that is not a whole number fails connect, naming the key and
                    // the full value.
                    throw error(HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR, key, value);
                }
                // Keyed by the API call name after the prefix; a later property with the same name
                // replaces an earlier one.
                http.m_httpErrorEmulationSettingsMap.put(key.substring(HTTP_ERROR_EMULATION_PREFIX.length()), emulation);
            }
        }
        // Custom headers are handed over only when at least one was given.
        if (!headers.isEmpty())
        {
            http.setCustomHeaders(headers);
        }
        return http;
    }

    // The settings of downloadable (cloud) results, which the platform refuses; read for completeness.
    private DownloadableResultSettings readDownloadableResults(ConnSettingRequestMap map) throws ErrorException
    {
        DownloadableResultSettings d = new DownloadableResultSettings();
        d.m_isEnableQueryResultDownload = readBool(map, "IsEnableQueryResultDownload", d.m_isEnableQueryResultDownload);
        d.m_isSslRequiredForQueryResultDownload = readBool(map, "IsSslRequiredForQueryResultDownload",
            d.m_isSslRequiredForQueryResultDownload);
        // -1 is accepted, and the default is the not-set marker of DownloadableResultSettings.
        d.m_maxBytesPerFile = readInt(map, "MaxBytesPerFile", DownloadableResultSettings.MAX_BYTES_PER_FILE_IS_NOT_SET,
            -1, HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
        return d;
    }

    /**
     * An empty string is returned as it is; only a missing property or a null string gives the
     * default.
     */
    private String readString(ConnSettingRequestMap map, String key, String defaultValue)
    {
        Variant value = map.getProperty(key);
        return (null == value || null == value.getString()) ? defaultValue : value.getString();
    }

    /**
     * Splits on commas, trims and drops empty items: "429, ,503" gives 429 and 503; with no
     * property and a null default the result is an empty list, never null.
     */
    private List<String> readList(ConnSettingRequestMap map, String key, String defaultValue)
    {
        String value = readString(map, key, defaultValue);
        List<String> list = new ArrayList<String>();
        if (null != value)
        {
            for (String item : value.split(","))
            {
                if (!item.trim().isEmpty())
                {
                    list.add(item.trim());
                }
            }
        }
        return list;
    }

    private boolean readBool(ConnSettingRequestMap map, String key, boolean defaultValue) throws ErrorException
    {
        return readBool(map, key, defaultValue, HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
    }

    // A switch: 1 or true, 0 or false.
    private boolean readBool(ConnSettingRequestMap map, String key, boolean defaultValue, HiveJDBCMessageKey errorKey)
        throws ErrorException
    {
        // Absent gives the default; a present but unrecognised value throws rather than falling
        // back.
        Boolean value = readOptionalBool(map, key, errorKey);
        return (null == value) ? defaultValue : value;
    }

    private Boolean readOptionalBool(ConnSettingRequestMap map, String key) throws ErrorException
    {
        return readOptionalBool(map, key, HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
    }

    private Boolean readOptionalBool(ConnSettingRequestMap map, String key, HiveJDBCMessageKey errorKey)
        throws ErrorException
    {
        String value = readString(map, key, null);
        if (null == value)
        {
            return null;
        }
        // After trimming, 1 and true (any case) mean true, 0 and false mean false; anything else,
        // such as yes or 2, fails with the caller's message key.
        String v = value.trim();
        if ("1".equals(v) || "true".equalsIgnoreCase(v))
        {
            return Boolean.TRUE;
        }
        if ("0".equals(v) || "false".equalsIgnoreCase(v))
        {
            return Boolean.FALSE;
        }
        throw error(errorKey, key, value);
    }

    // A whole number of at least min.
    private int readInt(ConnSettingRequestMap map, String key, int defaultValue, int min, HiveJDBCMessageKey errorKey)
        throws ErrorException
    {
        String value = readString(map, key, null);
        if (null == value)
        {
            return defaultValue;
        }
        try
        {
            // " 5 " parses as 5; values below min and non-numbers end in the same error naming the
            // key and raw text, so LogLevel=-1 fails because its min is 0.
            int number = Integer.parseInt(value.trim());
            if (number >= min)
            {
                return number;
            }
        }
        catch (NumberFormatException e)
        {
            // Reported below.
        }
        throw error(errorKey, key, value);
    }

    // An enumeration value given by its number (ordinal).
    private <E> E readEnum(ConnSettingRequestMap map, String key, E[] values, E defaultValue,
        HiveJDBCMessageKey errorKey) throws ErrorException
    {
        // Absence is tested on the raw property so the default never passes through readInt.
        if (null == map.getProperty(key))
        {
            return defaultValue;
        }
        // The number is the constant's position: with three constants, 2 picks the third and 3 is
        // refused; readInt has already refused negatives.
        int number = readInt(map, key, 0, 0, errorKey);
        if (number >= values.length)
        {
            throw error(errorKey, key, String.valueOf(number));
        }
        return values[number];
    }

    /**
     * The property name and value become the message arguments; the caller decides whether to
     * throw the exception or only log it.
     */
    private ErrorException error(HiveJDBCMessageKey key, String property, String value)
    {
        return HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(key.name(), property, value);
    }
}
