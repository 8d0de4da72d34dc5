package com.amazon.impala.hivecommon.api;

import com.amazon.impala.dsi.core.impl.DSIDriverSingleton;
import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.amazon.impala.hivecommon.exceptions.TEHttpRetryException;
import com.amazon.impala.hivecommon.exceptions.TEHttpSSORedirectException;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCancelDelegationTokenReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCancelDelegationTokenResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseImpalaOperationReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseImpalaOperationResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseOperationReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseOperationResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseSessionReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseSessionResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TExecuteStatementReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TExecuteStatementResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchResultsReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchResultsResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetCatalogsReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetCatalogsResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetColumnsReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetColumnsResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetDelegationTokenReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetDelegationTokenResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetFunctionsReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetFunctionsResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetInfoReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetInfoResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetOperationStatusReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetOperationStatusResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetResultSetMetadataReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetResultSetMetadataResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetSchemasReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetSchemasResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetTableTypesReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetTableTypesResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetTablesReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetTablesResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetTypeInfoReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetTypeInfoResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TOpenSessionReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TOpenSessionResp;
import com.amazon.impala.jdbc42.internal.apache.thrift.TException;
import com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TProtocol;
import com.amazon.impala.jdbc42.internal.apache.thrift.transport.TTransport;
import com.amazon.impala.jdbc42.internal.apache.thrift.transport.TTransportException;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A concrete instance of a client wrapper for supporting the Browser based SAML
 * Standard SSO flow. This client wrapper is used to add SAML based SSO support
 * to the base client wrapper, inheriting from HS2ClientWrapper.
 *
 */
public class HS2SSOSAMLClientWrapper extends HS2ClientWrapper
{
    /**
     * Key for the HTTP header that contains the SSO authorization token.
     */
    public static final String AUTHORIZATION_KEY = "Authorization";
    /**
     * Prefix for SSO SAML authorization tokens.
     */
    public static final String BEARER = "Bearer ";
    /**
     * HTTP cookie name for HiveServer2.
     */
    public static final String COOKIE_HEADER_HIVE = "hive.server2.auth";
    /**
     * HTTP cookie name for Impala.
     */
    public static final String COOKIE_HEADER_IMPALA = "impala.auth";
    /**
     * Token type prefix for SSO SAML authorization tokens.
     */
    public static final String TOKEN_TYPE_BEARER = "Bearer ";

    /**
     * Development HTTP header for specifying the port on which to receive the
     * authorization token in a browser authentication workflow.
     */
    public static final String SSO_DEV_TOKEN_RESPONSE_PORT = "X-Token-Response-Port";
    /**
     * HTTP header for specifying the port on which to receive the authorization
     * token in a browser authentication workflow.
     */
    public static final String SSO_TOKEN_RESPONSE_PORT = "X-Hive-Token-Response-Port";
    /**
     * For converting from Nano Seconds to Milliseconds.
     */
    private static final int MILLIS_PER_NANO = 1000000;
    
    private WebBrowserSSOSAMLClient m_browserClient = null;
    /**
     * Reference to the logger
     */
    private ILogger m_logger;
    /**
     * Reference to the settings
     */
    private HiveJDBCSettings m_settings;
    /**
     * Value used in the SSO client identifier header to identify this client to the server
     */
    private String m_clientIdentifier;
    /**
     * Whether to authenticate on next call, always true at start.
     */
    private boolean m_authOnNextCall = true;
    /**
     * Number of times an authentication attempt has been made without successful authentication.
     * Successful authentication sets this back to 0.
     */
    private int m_authTryConsecutiveCount = 0;
    /**
     * Whether or not this is the first (Open Session) authentication
     */
    private boolean m_isFirstAuthCall = true;

    /**
     * Initializes the instance of the class with the specified parameters.
     *
     * @param protocol the Thrift protocol used for communication between the Impala client
     *                 and the Impala server.
     * @param logger the application logger to use for logging.
     * @param settings the context under which requests should be made.
     * @throws ErrorException if initialization fails.
     */
    public HS2SSOSAMLClientWrapper(
        TProtocol protocol,
        ILogger logger,
        HiveJDBCSettings settings)
        throws ErrorException
    {
        super(protocol, logger, settings);

        LogUtilities.logFunctionEntrance(logger, protocol, logger, settings);
        m_logger = logger;
        m_settings = settings;
        m_browserClient = new WebBrowserSSOSAMLClient(m_settings, m_logger);
    }

    /**
     * Cancels delegation token.
     *
     * @param req the <code>TCancelDelegationTokenReq</code> request object.
     * @throws TException if there is failure cancelling delegation token.
     * @return the <code>TCancelDelegationTokenResp</code> response object.
     */
    @Override
    public TCancelDelegationTokenResp CancelDelegationToken(TCancelDelegationTokenReq req) throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger, req);
        TCancelDelegationTokenResp res = null;

        synchronized (this)
        {
            if (m_authOnNextCall)
            {
                doAuthentication();
            }

            updateHeaders();

            res = super.CancelDelegationToken(req);
        }

        return res;
    }

    /**
     * Cancels ImpalaOperation.
     *
     * @param req the <code>TCloseImpalaOperationReq</code> request object.
     * @throws TException if there is failure canceling ImpalaOperation.
     * @return the <code>TCloseImpalaOperationResp</code> response object.
     */
    @Override
    public TCloseImpalaOperationResp CloseImpalaOperation(TCloseImpalaOperationReq req) throws TException 
    {
        LogUtilities.logFunctionEntrance(m_logger, req);
        TCloseImpalaOperationResp res = null;

        synchronized (this)
        {
            if (m_authOnNextCall)
            {
                doAuthentication();
            }

            updateHeaders();

            res = super.CloseImpalaOperation(req);
        }

        return res;
    }

    /**
     * Closes operation.
     *
     * @param req the <code>TCloseOperationReq</code> request object.
     * @throws TException if there is failure closing operation.
     * @return the <code>TCloseOperationResp</code> response object.
     */
    @Override
    public TCloseOperationResp CloseOperation(TCloseOperationReq req) throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger, req);
        TCloseOperationResp res = null;

        synchronized (this)
        {
            if (m_authOnNextCall)
            {
                doAuthentication();
            }

            updateHeaders();

            res = super.CloseOperation(req);
        }

        return res;
    }
    

    /**
     * Closes session.
     *
     * @param req the <code>TCloseSessionReq</code> request object.
     * @throws TException if there is failure closing session.
     * @return the <code>TCloseSessionResp</code> response object.
     */
    @Override
    public TCloseSessionResp CloseSession(TCloseSessionReq req) throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger, req);
        TCloseSessionResp res = null;

        synchronized (this)
        {
            if (m_authOnNextCall)
            {
                doAuthentication();
            }

            updateHeaders();

            res = super.CloseSession(req);
        }

        return res;
    }

    /**
     * Executes statement.
     *
     * @param req the <code>TExecuteStatementReq</code> request object.
     * @throws TException if there is failure executing statement.
     * @return the <code>TExecuteStatementResp</code> response object.
     */
    @Override
    public TExecuteStatementResp ExecuteStatement(TExecuteStatementReq req) throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger, req);
        TExecuteStatementResp res = null;

        synchronized (this)
        {
            if (m_authOnNextCall)
            {
                doAuthentication();
            }

            updateHeaders();

            res = super.ExecuteStatement(req);
        }

        return res;
    }

    /**
     * fetches results.
     *
     * @param req the <code>TFetchResultsReq</code> request object.
     * @throws TException if there is failure fetching results.
     * @return the <code>TFetchResultsResp</code> response object.
     */
    @Override
    public TFetchResultsResp FetchResults(TFetchResultsReq req) throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger, req);
        TFetchResultsResp res = null;

        synchronized (this)
        {
            if (m_authOnNextCall)
            {
                doAuthentication();
            }

            updateHeaders();

            res = super.FetchResults(req);
        }

        return res;
    }

    /**
     * Get catalogs.
     *
     * @param req the <code>TGetCatalogsReq</code> request object.
     * @throws TException if there is failure getting catalogs.
     * @return the <code>TGetCatalogsResp</code> response object.
     */
    @Override
    public TGetCatalogsResp GetCatalogs(TGetCatalogsReq req) throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger, req);
        TGetCatalogsResp res = null;

        synchronized (this)
        {
            if (m_authOnNextCall)
            {
                doAuthentication();
            }

            updateHeaders();

            res = super.GetCatalogs(req);
        }

        return res;
    }

    /**
     * Get columns.
     *
     * @param req the <code>TGetColumnsReq</code> request object.
     * @throws TException if there is failure getting columns.
     * @return the <code>TGetColumnsResp</code> response object.
     */
    @Override
    public TGetColumnsResp GetColumns(TGetColumnsReq req) throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger, req);
        TGetColumnsResp res = null;

        synchronized (this)
        {
            if (m_authOnNextCall)
            {
                doAuthentication();
            }

            updateHeaders();

            res = super.GetColumns(req);
        }

        return res;
    }

    /**
     * Get Delegation token.
     *
     * @param req the <code>TGetDelegationTokenReq</code> request object.
     * @throws TException if there is failure getting delegation token.
     * @return the <code>TGetDelegationTokenResp</code> response object.
     */
    @Override
    public TGetDelegationTokenResp GetDelegationToken(TGetDelegationTokenReq req) throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger, req);
        TGetDelegationTokenResp res = null;

        synchronized (this)
        {
            if (m_authOnNextCall)
            {
                doAuthentication();
            }

            updateHeaders();

            res = super.GetDelegationToken(req);
        }

        return res;
    }

    /**
     * Get functions.
     *
     * @param req the <code>TGetFunctionsReq</code> request object.
     * @throws TException if there is failure getting functions.
     * @return the <code>TGetFunctionsResp</code> response object.
     */
    @Override
    public TGetFunctionsResp GetFunctions(TGetFunctionsReq req) throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger, req);
        TGetFunctionsResp res = null;

        synchronized (this)
        {
            if (m_authOnNextCall)
            {
                doAuthentication();
            }

            updateHeaders();

            res = super.GetFunctions(req);
        }

        return res;
    }

    /**
     * Get information.
     *
     * @param req the <code>TGetInfoReq</code> request object.
     * @throws TException if there is failure getting information.
     * @return the <code>TGetInfoResp</code> response object.
     */
    @Override
    public TGetInfoResp GetInfo(TGetInfoReq req) throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger, req);
        TGetInfoResp res = null;

        synchronized (this)
        {
            if (m_authOnNextCall)
            {
                doAuthentication();
            }

            updateHeaders();

            res = super.GetInfo(req);
        }

        return res;
    }

    /**
     * Get operation status.
     *
     * @param req the <code>TGetOperationStatusReq</code> request object.
     * @throws TException if there is failure getting operation status.
     * @return the <code>TGetOperationStatusResp</code> response object.
     */
    @Override
    public TGetOperationStatusResp GetOperationStatus(TGetOperationStatusReq req) throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger, req);
        TGetOperationStatusResp res = null;

        synchronized (this)
        {
            if (m_authOnNextCall)
            {
                doAuthentication();
            }

            updateHeaders();

            res = super.GetOperationStatus(req);
        }

        return res;
    }

    /**
     * Get result set metadata.
     *
     * @param req the <code>TGetResultSetMetadataReq</code> request object.
     * @throws TException if there is failure getting result set metadata.
     * @return the <code>TGetResultSetMetadataResp</code> response object.
     */
    @Override
    public TGetResultSetMetadataResp GetResultSetMetadata(TGetResultSetMetadataReq req) throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger, req);
        TGetResultSetMetadataResp res = null;

        synchronized (this)
        {
            if (m_authOnNextCall)
            {
                doAuthentication();
            }

            updateHeaders();

            res = super.GetResultSetMetadata(req);
        }

        return res;
    }

    /**
     * Get schemas.
     *
     * @param req the <code>TGetSchemasReq</code> request object.
     * @throws TException if there is failure getting schemas.
     * @return the <code>TGetSchemasResp</code> response object.
     */
    @Override
    public TGetSchemasResp GetSchemas(TGetSchemasReq req) throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger, req);
        TGetSchemasResp res = null;

        synchronized (this)
        {
            if (m_authOnNextCall)
            {
                doAuthentication();
            }

            updateHeaders();

            res = super.GetSchemas(req);
        }

        return res;
    }

    /**
     * Get table types.
     *
     * @param req the <code>TGetTableTypesReq</code> request object.
     * @throws TException if there is failure getting table types.
     * @return the <code>TGetTableTypesResp</code> response object.
     */
    @Override
    public TGetTableTypesResp GetTableTypes(TGetTableTypesReq req) throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger, req);
        TGetTableTypesResp res = null;

        synchronized (this)
        {
            if (m_authOnNextCall)
            {
                doAuthentication();
            }

            updateHeaders();

            res = super.GetTableTypes(req);
        }

        return res;
    }

    /**
     * Get tables.
     *
     * @param req the <code>TGetTablesReq</code> request object.
     * @throws TException if there is failure getting tables.
     * @return the <code>TGetTablesResp</code> response object.
     */
    @Override
    public TGetTablesResp GetTables(TGetTablesReq req) throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger, req);
        TGetTablesResp res = null;

        synchronized (this)
        {
            if (m_authOnNextCall)
            {
                doAuthentication();
            }

            updateHeaders();

            res = super.GetTables(req);
        }

        return res;
    }

    /**
     * Get type information.
     *
     * @param req the <code>TGetTypeInfoReq</code> request object.
     * @throws TException if there is failure getting type information.
     * @return the <code>GetTypeInfoResp</code> response object.
     */
    @Override
    public TGetTypeInfoResp GetTypeInfo(TGetTypeInfoReq req) throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger, req);
        TGetTypeInfoResp res = null;

        synchronized (this)
        {
            if (m_authOnNextCall)
            {
                doAuthentication();
            }

            updateHeaders();

            res = super.GetTypeInfo(req);
        }

        return res;
    }
    
    /**
     * Open session.
     *
     * @param req the <code>TOpenSessionReq</code> request object.
     * @throws TException if there is failure opening session.
     * @return the <code>TOpenSessionResp</code> response object.
     */
    @Override
    public TOpenSessionResp OpenSession(TOpenSessionReq req) throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger, req);
        TOpenSessionResp res = null;

        synchronized (this)
        {
            if (m_authOnNextCall)
            {
                doAuthentication();
            }

            updateHeaders();

            res = super.OpenSession(req);
        }

        return res;
    }

    /**
     * Determines whether a call should be re-executed, based on an exception
     * from this call. Also sets whether or not to authenticate on next call based
     * on this.
     * @param e the exception thrown from this call. If null, means there was no exception.
     * @return true if the call should be re-executed and false if not.
     * @throws TException if a 401 was received and the call is not re-executed, or if
     * re-authentication fails.
     */
    @Override
    protected boolean shouldReexecuteRequest(TEHttpRetryException e) throws TException {
        if (null == e || null == m_teHttpSettings)
        {
            return false;
        }

        boolean shouldReexecute = super.shouldReexecuteRequest(e);
        // 401 Unauthorized.
        if (401 == e.errorCode)
        {
            if (shouldReexecute)
            {
                LogUtilities.logDebug("Retrying authentication due to 401 received.", m_logger);
                doAuthentication();
            }
            else
            {
                m_authOnNextCall = true;
                throw e;
            }
        }
        return shouldReexecute;
    }

    /**
     * Performs a browser authentication workflow.
     * @throws TException if authentication fails.
     */
    private void doAuthentication() throws TException {
        m_authTryConsecutiveCount += 1;
        if (m_authTryConsecutiveCount > m_settings.m_ssoSettings.m_ssoMaxConsecutiveAuthTries &&
                0 != m_settings.m_ssoSettings.m_ssoMaxConsecutiveAuthTries) {
            throw new TTransportException("Maximum number of consecutive authentication tries exceeded.");
        }

        // Remove old custom header.
        setTokenHeaders(null);


        TOpenSessionReq openSessionReq = new TOpenSessionReq();
        long openSessionStartTime = System.nanoTime();
        try {
            super.OpenSession(openSessionReq);
        } catch (TEHttpSSORedirectException e) {
            // Get how much time elapsed from sending the open session request to now.
            long elapsed = (System.nanoTime() - openSessionStartTime) / MILLIS_PER_NANO;
            // If there is still time to run the browser and all settings are okay, do so.
            if (setBrowserTimeout(elapsed)) {
                doBrowserAuthWorkflow(e);
                // Authentication has succeeded.
                m_authTryConsecutiveCount = 0;
                m_authOnNextCall = false;
                m_isFirstAuthCall = false;
            }
            else {
                // Throw error.
                ErrorException ee = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.SSO_RESPONSE_TIMEOUT.name());
                ee.loadMessage(DSIDriverSingleton.getInstance().getMessageSource(),
                        DSIDriverSingleton.getInstance().getLocale());
                throw new TTransportException(ee);
            }
        }

    }

    private void doBrowserAuthWorkflow(TEHttpSSORedirectException e) throws TTransportException {
        String token = null;
        try {
            parseSSORedirectException(e);
            // Use client to do browser based authentication.
            m_browserClient.doBrowserSSO();

            // Check if successful.
            if (!m_browserClient.isSuccess()) {
                if (m_browserClient.hasResponse()) {
                    throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.SSO_BROWSER_AUTH_FAILED_WITH_MSG.name(), m_browserClient.getMessage());
                } else {
                    throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.SSO_RESPONSE_TIMEOUT.name());
                }
            }
            token = getToken();
            LogUtilities.logDebug("Token retrieved from web client.", m_logger);

        } catch (ErrorException e1) {
            e1.loadMessage(DSIDriverSingleton.getInstance().getMessageSource(),
                    DSIDriverSingleton.getInstance().getLocale());
            throw new TTransportException(e1);
        } finally {
            setTokenHeaders(token);
        }
    }

    /**
     * Returns port for SSO browser.
     *
     * @return the port used for SSO.
     */
    private int getPort()
    {
        return m_browserClient.getPort();
    }

    private void parseSSORedirectException(TEHttpSSORedirectException e) throws ErrorException {
        // Get info from exception.
        m_clientIdentifier = e.m_clientId;
        try {
            m_browserClient.setSSOUri(new URI(e.m_uri));
        } catch (URISyntaxException e1) {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.SSO_INVALID_URL_RECEIVED.name());
        }
    }

    /**
     * Get identifier header.
     * @return client identifier header contents.
     */
    private String getClientIdentifierHeader() {
        return SSOSAMLTHttpClient.getClientIdentifierHeaderKey(m_settings.m_ssoSettings);
    }

    /**
     * Get token from SSO web client.
     * @return the token.
     */
    private String getToken() {
        return m_browserClient.getToken();
    }

    private String getTokenResponsePortHeader() {
        return m_settings.m_ssoSettings.m_ssoTestingUseDevHeaders ? SSO_DEV_TOKEN_RESPONSE_PORT : SSO_TOKEN_RESPONSE_PORT;
    }

    /**
     * Adjust the given timeout according to the elapsed amount of time.
     * @param elapsed The amount of time that has elapsed.
     * @return true if the timeout is still positive, or if there is no timeout, and false otherwise.
     */
    private boolean setBrowserTimeout(long elapsed) {
        int configuredTimeout = m_settings.m_ssoSettings.m_ssoBrowserTimeout;
        int timeout = configuredTimeout;
        // Timeout is adjusted if and only if:
        //  - There is actually a browser timeout specified.
        //  - This is the first authentication.
        //  - Browser timeout does NOT take precendence.
        if (configuredTimeout != 0 && m_isFirstAuthCall && !m_settings.m_ssoSettings.m_ssoBrowserTimeoutPrecedence) {
            // No time left in the waiting period - no sense running browser.
            if (elapsed > configuredTimeout) {
                return false;
            }
            else {
                // Adjust the timeout accordingly.
                timeout = (int) (configuredTimeout - elapsed);
            }
        }

        m_browserClient.setTimeout(timeout);
        return true;
    }

    private void setTokenHeaders(String token) {
        TTransport rawTransport = this.getOutputProtocol().getTransport();
        if (rawTransport instanceof TETHttpClient) {
            TETHttpClient transport = (TETHttpClient) rawTransport;
            if (token != null && !token.isEmpty()) {
                LogUtilities.logTrace("Setting authorization token in header.", m_logger);
                if (m_settings.m_ssoSettings.m_ssoLogSensitiveInfoForDebug) {
                    LogUtilities.logTrace("Setting token: " + token, m_logger);
                }
                transport.setCustomHeader(AUTHORIZATION_KEY, TOKEN_TYPE_BEARER + token);
                // Set client identifier header to previous value
                transport.setCustomHeader(getClientIdentifierHeader(), m_clientIdentifier);
                // Remove port header.
                transport.removeCustomHeader(getTokenResponsePortHeader());
                transport.removeCookie(COOKIE_HEADER_HIVE);
                transport.removeCookie(COOKIE_HEADER_IMPALA);
            }
            else {
                LogUtilities.logTrace("Setting token response in header.", m_logger);
                // Remove old header.
                transport.removeCustomHeader(AUTHORIZATION_KEY);
                // Remove old identifiers.
                transport.removeCustomHeader(getClientIdentifierHeader());
                // Set port header.
                transport.setCustomHeader(getTokenResponsePortHeader(), String.valueOf(getPort()));
            }
        }
    }

    private void updateHeaders() {
        TTransport rawTransport = this.getOutputProtocol().getTransport();
        if (rawTransport instanceof TETHttpClient) {
            TETHttpClient transport = (TETHttpClient) rawTransport;
            if (null != transport.getCookie(COOKIE_HEADER_HIVE) || null != transport.getCookie(COOKIE_HEADER_IMPALA)) {
                LogUtilities.logDebug("Removing unnecessary token headers since a cookie was acquired.", m_logger);
                transport.removeCustomHeader(AUTHORIZATION_KEY);
                transport.removeCustomHeader(getClientIdentifierHeader());
            }
        }
    }
}
