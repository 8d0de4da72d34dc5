/*
 * Base class for the OAuth flows that picks a concrete provider from the configured flow and
 * supplies the token machinery those providers share. Token calls go through
 * executeRequestWithRetry, which retries within a time budget, then checkResponse, then
 * parseTokenResponse, which writes the access token, refresh token and expiry into the
 * OAuthSettings object shared with the connection settings. A received JWT can be decoded for its
 * exp claim and, if its issuer is not the connection host, swapped for a token from the host's own
 * token endpoint. The constructor may first rewrite the default endpoints from an OIDC discovery
 * document, and this runs before any subclass constructor body.
 */
package com.amazon.impala.jdbc.oauth;

import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.amazon.impala.jdbc.common.CommonUtils;
import com.amazon.impala.jdbc.common.OAuthFlow;
import com.amazon.impala.jdbc.common.OAuthSettings;
import com.amazon.impala.jdbc.common.ProxySettings;
import com.amazon.impala.jdbc.common.SSLSettings;
import com.amazon.impala.jdbc.core.DSDriver;
import com.amazon.impala.jdbc.exceptions.CommonJDBCMessageKey;
import com.amazon.impala.jdbc42.internal.apache.commons.codec.binary.Base64;
import com.amazon.impala.jdbc42.internal.apache.http.Header;
import com.amazon.impala.jdbc42.internal.apache.http.HttpHeaders;
import com.amazon.impala.jdbc42.internal.apache.http.HttpHost;
import com.amazon.impala.jdbc42.internal.apache.http.HttpResponse;
import com.amazon.impala.jdbc42.internal.apache.http.HttpStatus;
import com.amazon.impala.jdbc42.internal.apache.http.HttpVersion;
import com.amazon.impala.jdbc42.internal.apache.http.NameValuePair;
import com.amazon.impala.jdbc42.internal.apache.http.auth.AuthScope;
import com.amazon.impala.jdbc42.internal.apache.http.auth.UsernamePasswordCredentials;
import com.amazon.impala.jdbc42.internal.apache.http.client.CredentialsProvider;
import com.amazon.impala.jdbc42.internal.apache.http.client.HttpClient;
import com.amazon.impala.jdbc42.internal.apache.http.client.config.CookieSpecs;
import com.amazon.impala.jdbc42.internal.apache.http.client.config.RequestConfig;
import com.amazon.impala.jdbc42.internal.apache.http.client.entity.UrlEncodedFormEntity;
import com.amazon.impala.jdbc42.internal.apache.http.client.methods.HttpGet;
import com.amazon.impala.jdbc42.internal.apache.http.client.methods.HttpPost;
import com.amazon.impala.jdbc42.internal.apache.http.client.methods.HttpRequestBase;
import com.amazon.impala.jdbc42.internal.apache.http.conn.ssl.SSLConnectionSocketFactory;
import com.amazon.impala.jdbc42.internal.apache.http.impl.DefaultHttpResponseFactory;
import com.amazon.impala.jdbc42.internal.apache.http.impl.client.BasicCredentialsProvider;
import com.amazon.impala.jdbc42.internal.apache.http.impl.client.HttpClientBuilder;
import com.amazon.impala.jdbc42.internal.apache.http.message.BasicNameValuePair;
import com.amazon.impala.jdbc42.internal.apache.http.message.BasicStatusLine;
import com.amazon.impala.jdbc42.internal.apache.http.util.EntityUtils;
import com.amazon.impala.jdbc42.internal.apache.thrift.TException;
import com.amazon.impala.jdbc42.internal.fasterxml.jackson.databind.JsonNode;
import com.amazon.impala.jdbc42.internal.fasterxml.jackson.databind.ObjectMapper;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract Class for OAuth Authentication Providers.
 * 
 */
public abstract class OauthProvider {
    /**
     * Holds the same object as m_settings.m_oAuthSettings, so tokens written through this field
     * are read back through m_settings elsewhere in this class, and the reverse.
     */
    protected OAuthSettings m_oAuthSettings;
    protected ILogger m_logger;
    protected HiveJDBCSettings m_settings;
    /**
     * Filled by subclasses through addCustomOAuthHeader; exchangeIDPFederationToken copies two
     * named entries from it onto its request.
     */
    protected HashMap<String, String> m_customOAuthHeaders;
    /**
     * The JWT exp claim in epoch seconds, set by decodeAndExchangeAccessToken; the value 0 means
     * no expiry was decoded, and hasValidAccessTokenJwtExpiry then reports the token as invalid.
     */
    protected long m_accessTokenExpireVal = 0;
    /**
     * Starting wait used when a retriable response has no Retry-After header;
     * executeRequestWithRetry doubles a local copy, so each call starts again at 30.
     */
    private final int m_retryAfterTimeSeconds = 30;

    /**
     * Runs before the subclass constructor body, so any endpoints rewritten by discovery are
     * already in place when the subclass reads them.
     */
    public OauthProvider(HiveJDBCSettings settings, ILogger logger) throws ErrorException {
        LogUtilities.logFunctionEntrance(logger);
        this.m_settings = settings;
        this.m_oAuthSettings = this.m_settings.m_oAuthSettings;
        this.m_logger = logger;
        this.m_customOAuthHeaders = new HashMap<>();
        // Discovery runs only when it is enabled and an endpoint is given; an empty endpoint
        // string skips it just as null does.
        if (m_oAuthSettings.m_EnableOIDCDiscovery && m_oAuthSettings.m_OIDCDiscoveryEndpoint != null
                && !m_oAuthSettings.m_OIDCDiscoveryEndpoint.isEmpty()) {
            OIDCDiscoveryEndpoint();
        }

        // The test switch aborts construction after discovery, so the exception reports the
        // endpoints actually in effect, along with the scope and client id.
        if (m_oAuthSettings.m_Oauth2ConfigValueTest) {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.OAUTH2_CONFIG_VALUE_TEST,
                    new String[] {m_oAuthSettings.m_Oauth2AuthorizeEndpoint, m_oAuthSettings.m_Oauth2TokenEndpoint,
                            m_oAuthSettings.m_authScope, m_oAuthSettings.m_authClientID });
        }

    }

    /**
     * @param settings
     * @return Instance of specified OAuth provider.
     * @throws ErrorException
     */
    public static OauthProvider createOAuthProvider(HiveJDBCSettings settings, ILogger logger) throws ErrorException {
        LogUtilities.logFunctionEntrance(logger);
        // Only these three flows have a provider; any other OAuthFlow value reaches the default
        // branch and fails with SQL state 08006.
        switch (settings.m_oAuthSettings.m_authFlow) {
            case TOKEN_PASSTHROUGH:
                return new TokenPassThroughOAuthProvider(settings, logger);
            case CLIENT_CREDENTIALS:
                return new ClientCredentialOAuthProvider(settings, logger);
            case BROWSER:
                return new AuthorizationCodeOAuthProvider(settings, logger);
            default:
                throw new ErrorException(
                    "08006",
                    105,
                    CommonJDBCMessageKey.UNSUPPORTED_OPERATION_ERR.name(),
                    new String[] { String.format(
                            "Auth_Flow %s is not valid,",
                            settings.m_oAuthSettings.m_authFlow) });
        }
    }

    /**
     * @return Access token
     */
    public String getAccessToken() {
        // Reads the shared settings, so this is null until a token has been set or obtained, and
        // it changes whenever a later grant or exchange stores a new token.
        return this.m_oAuthSettings.m_accessToken;
    }

    /*
     * OAuth subclasses must implement obtainAccessToken().
     */
    public abstract void obtainAccessToken() throws TException;
    
    /**
     * Returns the map held by this object, not a copy, so changes made by a caller are seen by
     * this provider.
     */
    public HashMap<String, String> getCustomOAuthHeaders() {
        return this.m_customOAuthHeaders;
    }

    protected void addCustomOAuthHeader(String key, String value) {
        this.m_customOAuthHeaders.put(key, value);
    }

    /**
     * Joins the message parameters, each followed by a space; for example, {"a", "b"} gives "a b
     * ", and an exception without parameters gives an empty string.
     */
    protected String getDetailedErrorExceptionMessage(ErrorException e) {
        StringBuilder exceptionMessage = new StringBuilder();
        if (e.hasMessageParams() && e.getMessageParams().length > 0) {
            String[] params = e.getMessageParams();
            for (String p : params) {
                exceptionMessage.append(p + " ");
            }
        }
        return exceptionMessage.toString();
    }

    protected boolean hasValidDatabricksToken() {
        // m_expiryTime is an epoch-millisecond time that parseTokenResponse has already moved
        // earlier by the expiry buffer, so a true result leaves at least that buffer before the
        // server's own expiry.
        return m_oAuthSettings.m_accessToken != null && System.currentTimeMillis() <= m_oAuthSettings.m_expiryTime;
    }

    /**
     * Decodes the JWT payload of the current token to record its exp claim and, when asked and the
     * issuer is not the connection host, replaces the token with an exchanged one and records that
     * token's exp instead. Every failure is logged and swallowed, so the caller keeps the token it
     * had and m_accessTokenExpireVal may keep its earlier value.
     */
    protected void decodeAndExchangeAccessToken(boolean exchangeAccessToken) {
        LogUtilities.logFunctionEntrance(this.m_logger);
        if (m_settings.m_oAuthSettings.m_accessToken == null) {
            return;
        }
        try {
            ObjectMapper mapper = new ObjectMapper();
            // The split pattern is a regex, so the dot is escaped; a JWT has the form
            // header.payload.signature, and only the payload at index 1 is needed.
            String[] jwtSplit = m_settings.m_oAuthSettings.m_accessToken.split("\\.");
            int exp_index = 1; // Index of exp is in the second elem of decoded jwt. [header, body, signature]
            if (jwtSplit.length < 2) {
                throw new TException("access token is not a well-formed JWT.");
            }

            // The true argument selects the URL-safe Base64 alphabet used by JWT segments.
            Base64 base64Url = new Base64(true);
            String body = new String(base64Url.decode(jwtSplit[exp_index]));

            JsonNode rootNode = mapper.readTree(body);
            JsonNode exp = rootNode.get("exp");
            // A payload without an exp claim makes get return null, and the resulting exception
            // lands in the catch below, leaving the token unchanged.
            m_accessTokenExpireVal = exp.asLong();
            JsonNode issuer = rootNode.get("iss");
            boolean issuerMatchesHost = issuer.asText().replaceFirst("https://", "").trim()
                    .startsWith(m_settings.m_host.trim());
            if (exchangeAccessToken && !issuerMatchesHost) {
                LogUtilities.logDebug("Access token issuer is not same as the host. exchanging access token.", m_logger);
                // This overwrites m_accessToken through parseTokenResponse, so the new token's
                // payload is decoded again below to refresh m_accessTokenExpireVal.
                exchangeIDPFederationToken();
                String[] newJwtSplit = m_settings.m_oAuthSettings.m_accessToken.split("\\.");
                if (newJwtSplit.length < 2) {
                    throw new TException("exchanged access token is not a well-formed JWT.");
                }
                base64Url = new Base64(true);
                body = new String(base64Url.decode(newJwtSplit[exp_index]));

                rootNode = mapper.readTree(body);
                exp = rootNode.get("exp");
                m_accessTokenExpireVal = exp.asLong();
            }
        } catch (Exception ex) {
            // Exchange and decode errors are not passed up, so the connection goes on with the
            // token it already had.
            LogUtilities.logError("Error in exchanging access token to dbr in-house access token.", this.m_logger);
            LogUtilities.logError(ex, this.m_logger);
            LogUtilities.logError("This Error will be ignored and driver use the original access token.", this.m_logger);
        }
    }

    /**
     * Sends the current token as a JWT-bearer assertion to the connection host's token endpoint
     * and stores whatever token comes back through parseTokenResponse.
     */
    private void exchangeIDPFederationToken() throws ErrorException {

        LogUtilities.logFunctionEntrance(this.m_logger);
        // The endpoint is built from the connection host, not from the configured token endpoint,
        // so this exchange always targets the host that issued the mismatch check.
        String tokenEndpoint = "https://" + m_settings.m_host + "/oidc/oauth2/v2.0/token";
        URI serverURI = OAuthUtil.getServerURI(tokenEndpoint, m_oAuthSettings.m_OAuth2EnableAuthURLIPRange);

        HttpPost tokenRequest = null;
        tokenRequest = new HttpPost(serverURI);

        List<NameValuePair> oauthParams = new ArrayList<NameValuePair>(2);
        oauthParams.add(new BasicNameValuePair("grant_type", "urn:ietf:params:oauth:grant-type:jwt-bearer"));
        oauthParams.add(new BasicNameValuePair("assertion", m_oAuthSettings.m_accessToken));
        oauthParams.add(new BasicNameValuePair("scope", "sql"));
        // With a federation client id the server is told which federation policy applies; without
        // one, the request asks the server to hand back the original token when it already accepts
        // it.
        if (m_oAuthSettings.m_IdentityFederationClientId != null
                && !m_oAuthSettings.m_IdentityFederationClientId.isEmpty()) {
            oauthParams.add(new BasicNameValuePair("identity_federation_client_id",
                    m_oAuthSettings.m_IdentityFederationClientId));
        }
        else {
            oauthParams.add(new BasicNameValuePair("return_original_token_if_authenticated", "true"));
        }

        try {
            tokenRequest.setEntity(new UrlEncodedFormEntity(oauthParams, "UTF-8"));
        } catch (Exception e) {
            throw DSDriver.s_CommonMessages
                    .createGeneralException(CommonJDBCMessageKey.FAILURE_OAUTH_REQUEST.name(), new String[] {
                            e.getMessage(), e.getCause().toString() });
        }

        // The two workspace headers are forwarded only for the managed identity flow with a
        // resource id set; other custom headers are not sent on this request.
        if (
            m_oAuthSettings.m_authFlow == OAuthFlow.AZURE_Managed_Identity
            && m_oAuthSettings.m_azureResourceId != null
            && !m_oAuthSettings.m_azureResourceId.isEmpty()
            && this.m_customOAuthHeaders  != null
        ) {
            for (Map.Entry<String, String> entry : this.m_customOAuthHeaders.entrySet()) {
                if (
                    entry.getKey() == "X-Databricks-Azure-Workspace-Resource-Id" ||
                    entry.getKey() == "X-Databricks-Azure-SP-Management-Token"
                )
                {
                    tokenRequest.setHeader(entry.getKey(), entry.getValue());
                }
            }
        }
        // Redirects are turned off here, and executeRequestWithRetry keeps that choice because it
        // copies the caller's redirect flag into each attempt.
        tokenRequest.setConfig(RequestConfig.custom().setRedirectsEnabled(false).build());
        // The scheme is checked on the final URI, so a plain http endpoint fails before any
        // request is sent.
        if (!tokenRequest.getURI().getScheme().equals("https")) {
            throw DSDriver.s_CommonMessages.createGeneralException(
                    CommonJDBCMessageKey.AUTHORIZATIONN_URL_ERROR.name(), "HTTPS required");
        }

        String responseContent = executeRequestWithRetry(serverURI, tokenRequest);

        // checkResponse has already accepted only status 200, so this catches a 200 response with
        // an empty body.
        if (responseContent == null || responseContent.isEmpty()) {
            throw DSDriver.s_CommonMessages.createGeneralException(
                    CommonJDBCMessageKey.ERROR_PARSING_JSON_RESPONSE.name(), "No token response.");
        }

        parseTokenResponse(responseContent);
    }

    /**
     * Compares the decoded exp, in seconds, with now plus the buffer; for example, exp 1000, now
     * 900 and buffer 60 gives 1000 > 960, valid, while a buffer of 120 gives 1000 > 1020, false,
     * so expired.
     */
    protected boolean hasValidAccessTokenJwtExpiry() {
        long now = System.currentTimeMillis() / 1000;
        // if no token return false
        if (m_settings.m_oAuthSettings.m_accessToken == null || m_accessTokenExpireVal == 0) {
            return false;
        }
        if (m_accessTokenExpireVal > (now + m_settings.m_oAuthSettings.m_tokenExpiryBuffer)) {
            // Token has not expired. 
            return true;
        } else {
            // Token has expired.
            return false;
        }
    }

    /**
     * Builds one client per call from the token endpoint SSL settings, the timeout and the proxy
     * settings, repeats the request while the status is retriable and the time budget lasts,
     * closes the client, and then lets checkResponse decide whether the final response is usable.
     */
    protected String executeRequestWithRetry(URI serverUri, HttpRequestBase request) throws ErrorException {
        LogUtilities.logFunctionEntrance(this.m_logger, serverUri, request);
        SSLSettings tokenEndpointSSLSettings = m_oAuthSettings.m_tokenEndpointSSLSettings;
        // Wait before a retry when no Retry-After header is received
        int retryAfterTimeSeconds = m_retryAfterTimeSeconds;
        HttpResponse response = null;
        String responseContent = null;
        Instant start = Instant.now();
        SSLConnectionSocketFactory sslConnectionSocketFactory = null;
        sslConnectionSocketFactory = CommonUtils.getSSLConnectionSocketFactory(serverUri.getHost(), tokenEndpointSSLSettings);
        // The setting is in minutes and serves as the connect, connection-request and socket
        // timeout in milliseconds; for example, 5 gives 300000 ms, and 0 gives a zero timeout,
        // which this HTTP client treats as no limit.
        int timeout = m_settings.m_oAuthHTTPRetryTimeout * 60 * 1000;
        LogUtilities.logDebug("Timeout for OAuth HTTP request is " + m_settings.m_oAuthHTTPRetryTimeout + " minutes.", m_logger);
        RequestConfig.Builder requestBuilder = RequestConfig.custom().setConnectTimeout(timeout)
                .setConnectionRequestTimeout(timeout).setSocketTimeout(timeout).setCookieSpec(CookieSpecs.STANDARD);
        HttpClientBuilder clientBuilder = HttpClientBuilder.create()
                .setSSLSocketFactory(sslConnectionSocketFactory);

        // The proxy is used only when it is enabled, not turned off by the cloud fetch flag, and
        // the request host is not on the bypass list.
        if (m_settings.m_proxySettings.m_useProxy && !m_settings.m_proxySettings.m_disableProxyForCloudFetch && !CommonUtils.isHostInProxyBypassList(m_settings.m_proxySettings, request)) {
            LogUtilities.logDebug("Proxy is enabled for OAuth HTTP request.", m_logger);
            ProxySettings proxySettings = m_settings.m_proxySettings;
            HttpHost proxy = new HttpHost(proxySettings.m_proxyHost, proxySettings.m_proxyPort);
            // BASIC proxy credentials are scoped to the proxy's host and port, so they are offered
            // only to the proxy.
            if (proxySettings.m_proxyAuth == ProxySettings.ProxyAuthentication.BASIC) {
                CredentialsProvider credsProvider = new BasicCredentialsProvider();
                credsProvider.setCredentials(
                        new AuthScope(proxySettings.m_proxyHost, proxySettings.m_proxyPort),
                        new UsernamePasswordCredentials(proxySettings.m_proxyUid, proxySettings.m_proxyPwd));
                clientBuilder.setDefaultCredentialsProvider(credsProvider);
            }
            requestBuilder.setProxy(proxy);
        }
        RequestConfig requestConfig = requestBuilder.build();
        HttpClient httpClient = clientBuilder.setDefaultRequestConfig(requestConfig).build();
        try {
        // The loop condition is checked after each attempt: with a budget of 0 it repeats until a
        // success or a non-retriable code, otherwise it continues while the whole minutes elapsed
        // are at most the budget; for example, a budget of 1 keeps retrying until just under 2
        // minutes have passed.
        do {
            try {
                // The testing switch fakes a 502 response without any network call, so
                // responseContent stays null and the status alone decides what happens next.
                if (m_settings.m_enableOAuthHTTPErrorTesting) {
                    LogUtilities.logWarning("EnableOAuthHTTPErrorTesting is enabled. Dummy HTTP response for testing purposes.", m_logger);
                    DefaultHttpResponseFactory factory = new DefaultHttpResponseFactory();
                    response = factory.newHttpResponse(new BasicStatusLine(HttpVersion.HTTP_1_1,
                        HttpStatus.SC_BAD_GATEWAY, "Dummy HTTP response for testing purposes"), null);
                }else{
                    // Each attempt takes the timeouts and proxy from requestConfig but keeps the
                    // caller's redirect flag; when the caller set no config, redirects stay
                    // enabled.
                    RequestConfig callerConfig = request.getConfig();
                    request.setConfig(RequestConfig.copy(requestConfig)
                        .setRedirectsEnabled(null == callerConfig || callerConfig.isRedirectsEnabled()).build());
                    response = httpClient.execute(request);
                    responseContent = EntityUtils.toString(response.getEntity());
                }
            } catch (Exception e) {
                // Any exception here, network failures included, ends the loop at once with no
                // retry, wrapped as an OAuth request failure.
                String cause = e.getCause() == null ? "" : e.getCause().toString();
                throw DSDriver.s_CommonMessages.createGeneralException(
                        CommonJDBCMessageKey.FAILURE_OAUTH_REQUEST.name(),
                        new String[] { e.getMessage(), cause });
            }
            if (response != null) {
                int rc = response.getStatusLine().getStatusCode();
                LogUtilities.logWarning("Got response code " + rc, m_logger);
                // These four 2xx codes stop retrying, but checkResponse afterwards accepts only
                // 200, so 201, 202 and 204 are still reported as failures.
                if (rc == HttpStatus.SC_OK || rc == HttpStatus.SC_CREATED || rc == HttpStatus.SC_ACCEPTED
                        || rc == HttpStatus.SC_NO_CONTENT) {
                    break;
                }
                else if (m_settings.m_oAuthRetriableHttpCode.contains(String.valueOf(rc))) {
                    LogUtilities.logWarning("OAuth HTTP request for token was unsuccessful. Received HTTP status code " + rc + " Retrying HTTP request.", m_logger);
                    Header retryAfter = response.getFirstHeader(HttpHeaders.RETRY_AFTER);
                    try {
                        // Without a Retry-After header the wait grows 30, 60, 120 seconds and so
                        // on across successive retries in this call.
                        if (retryAfter == null) {
                            LogUtilities.logWarning("Got Http Retry-After header " + retryAfter + " when executing OAuth HTTP request for token . ", m_logger);
                            LogUtilities.logWarning("Retrying HTTP request after " + retryAfterTimeSeconds + " seconds for OAuth token  ", m_logger);
                            Thread.sleep(retryAfterTimeSeconds * 1000);
                            // Exponential backoff
                            retryAfterTimeSeconds *= 2;
                        } else {
                            LogUtilities.logWarning("Received succesfully Http Retry-After header  when executing OAuth HTTP request for token . ", m_logger);
                            int retryValue;
                            try {
                                // The header is read as whole seconds; a value that is not an
                                // integer falls back to the current backoff, which this branch
                                // does not double.
                                retryValue = Integer.valueOf(retryAfter.getValue().trim());
                            } catch (NumberFormatException nfe) {
                                retryValue = retryAfterTimeSeconds;
                            }
                            LogUtilities.logWarning("Retrying HTTP request after " + retryValue + " seconds for OAuth HTTP request for token  ", m_logger);
                            Thread.sleep(retryValue * 1000);
                        }

                    } catch (InterruptedException ex) {
                        LogUtilities.logWarning("Thread interrupted while waiting for http retry: " + ex.getMessage(), m_logger);
                        // The interrupt flag is set again before failing, so code further up the
                        // stack can still see the interruption.
                        Thread.currentThread().interrupt();
                        throw DSDriver.s_CommonMessages.createGeneralException(
                                CommonJDBCMessageKey.FAILURE_OAUTH_REQUEST.name(),
                                new String[] { "Thread interrupted while waiting for http retry", "" });
                    }
                }
                else {
                    LogUtilities.logWarning("OAuth HTTP request for token was unsuccessful. Received HTTP status code " + rc, m_logger);
                    LogUtilities.logWarning("This HTTP status code is not listed in triable HTTP code setting. This request will not be retried", m_logger);
                    // In testing mode a non-retriable code fails here; otherwise the loop ends and
                    // checkResponse reports the status.
                    if(m_settings.m_enableOAuthHTTPErrorTesting) {
                        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                            CommonJDBCMessageKey.FAILURE_OAUTH_REQUEST.name(),
                            "This HTTP status code is not listed in triable HTTP code setting. This request will not be retried");
                    }
                    else break;
                }
            }
            // oAuthHTTPRetryTimeout=0 means infinite retry.
        } while(0 == m_settings.m_oAuthHTTPRetryTimeout || timeLapsed(start) <= m_settings.m_oAuthHTTPRetryTimeout);
        } finally {
            // The client is closed on every exit from the loop, including the exceptions thrown
            // inside it.
            OAuthFactory.closeClient(httpClient, m_logger);
        }
        // When the budget runs out, response holds the last retriable failure, so checkResponse
        // raises an error with that status.
        checkResponse(response, responseContent);
        return responseContent;
    }

    /**
     * Only 200 passes. A 400 is turned into an error built from the JSON error and
     * error_description fields, with an invalid refresh token given its own exception type so
     * callers can tell it apart, and any other status is reported with its code and reason phrase.
     */
    private void checkResponse(HttpResponse response, String responseContent) throws ErrorException {
        LogUtilities.logFunctionEntrance(this.m_logger);
        int statusCode = response.getStatusLine().getStatusCode();
        switch (statusCode) {
            case HttpStatus.SC_OK:
                break;
            case HttpStatus.SC_BAD_REQUEST:
                String errorCode = OAuthUtil.parseJsonResponse(responseContent, "error");
                String errorDescription = OAuthUtil.parseJsonResponse(responseContent, "error_description");
                LogUtilities.logDebug("Got response code " + statusCode + ". Error: " + errorCode + " Error Description: " + errorDescription, m_logger);
                if ("Refresh token is invalid".equalsIgnoreCase(errorDescription)) {
                    throw new RefreshTokenExpiredException(
                            CommonJDBCMessageKey.FAILURE_OAUTH_REQUEST.name(),
                            0,
                            new String[] { errorCode, errorDescription });
                }
                throw DSDriver.s_CommonMessages.createGeneralException(
                        CommonJDBCMessageKey.FAILURE_OAUTH_REQUEST.name(),
                        new String[] { errorCode, errorDescription });
            default:
                throw DSDriver.s_CommonMessages.createGeneralException(
                        CommonJDBCMessageKey.FAILURE_OAUTH_REQUEST.name(),
                        new String[] { Integer.toString(statusCode), 
                                response.getStatusLine().getReasonPhrase() });
        }
    }

    /**
     * Duration.toMinutes truncates, so for example 119 seconds counts as 1 minute in the retry
     * loop test.
     */
    private int timeLapsed(Instant start) {
        Instant end = Instant.now();
        int time = (int)Duration.between(start, end).toMinutes();
        LogUtilities.logWarning("Time lapsed for this http request is " + time + " minutes.", m_logger);
        return time;
    }

    /**
     * Runs the refresh-token grant against the configured token endpoint, so m_refreshToken must
     * already hold a refresh token from an earlier response; on success the new tokens replace the
     * old ones in the shared settings.
     */
    protected void getAccessTokenFromRefresh() throws ErrorException {
        LogUtilities.logFunctionEntrance(this.m_logger);
        URI serverURI = OAuthUtil.getServerURI(m_oAuthSettings.m_Oauth2TokenEndpoint,
                m_oAuthSettings.m_OAuth2EnableAuthURLIPRange);

        HttpPost tokenRequest = null;
        tokenRequest = new HttpPost(serverURI);

        tokenRequest = setTokenRequestParams(tokenRequest);
        tokenRequest.setConfig(RequestConfig.custom().setRedirectsEnabled(false).build());
        if (!tokenRequest.getURI().getScheme().equals("https")) {
            throw DSDriver.s_CommonMessages.createGeneralException(
                CommonJDBCMessageKey.AUTHORIZATIONN_URL_ERROR.name(), "HTTPS required");
        }

        String responseContent = executeRequestWithRetry(serverURI, tokenRequest);

        if (responseContent == null || responseContent.isEmpty()) {
            throw DSDriver.s_CommonMessages.createGeneralException(
                    CommonJDBCMessageKey.ERROR_PARSING_JSON_RESPONSE.name(), "No token response.");
        }

        parseTokenResponse(responseContent);
    }

    /**
     * A missing access_token is an error, while refresh_token and expires_in are optional. When
     * present, they replace the stored refresh token and set an absolute expiry of now plus
     * expires_in minus the buffer; for example, 3600 with a buffer of 300 gives now + 3300000 ms.
     */
    protected void parseTokenResponse(String responseContent) throws ErrorException {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode jsonNode = null;

        try {
            jsonNode = mapper.readTree(responseContent);
        } catch (IOException e) {
            ErrorException exception = DSDriver.s_CommonMessages
                    .createGeneralException(CommonJDBCMessageKey.ERROR_PARSING_JSON_RESPONSE.name(),
                            e.getMessage());
            exception.initCause(e);
            throw exception;
        }

        JsonNode accessTokenNode = jsonNode.get("access_token");
        if (accessTokenNode == null) {
            throw DSDriver.s_CommonMessages.createGeneralException(
                    CommonJDBCMessageKey.ERROR_PARSING_JSON_RESPONSE.name(), "No access token found in response.");
        }

        m_oAuthSettings.m_accessToken = accessTokenNode.asText();
        JsonNode refreshTokenNode = jsonNode.get("refresh_token");
        if (refreshTokenNode != null) {
            m_oAuthSettings.m_refreshToken = refreshTokenNode.asText();
        }
        JsonNode expireTimeNode = jsonNode.get("expires_in");
        if (expireTimeNode != null) {
            int expireTime = expireTimeNode.asInt();
            // When the buffer is equal to or greater than expires_in, the lifetime becomes 0, so
            // the stored expiry is the current moment and hasValidDatabricksToken stops reporting
            // the token as valid almost at once.
            int expiryTimeInSeconds = m_oAuthSettings.m_tokenExpiryBuffer < expireTime
                    ? expireTime - m_oAuthSettings.m_tokenExpiryBuffer
                    : 0;
            if (expiryTimeInSeconds  == 0) {
                LogUtilities.logWarning("Token expiry buffer "
                        + String.valueOf(m_oAuthSettings.m_tokenExpiryBuffer)
                        + " is greater than the token expiry time " + expiryTimeInSeconds
                        + ". A new token will be requested. ", m_logger);
            }
            m_oAuthSettings.m_expiryTime = System.currentTimeMillis() + (expiryTimeInSeconds) * 1000L;
        }
    }
    /**
     * Adds a form-encoded refresh grant body to the given request and returns that same request
     * object; the client secret is sent only when one is set.
     */
    private HttpPost setTokenRequestParams(HttpPost tokenRequest) throws ErrorException {
        List<NameValuePair> oauthParams = new ArrayList<NameValuePair>(2);
        oauthParams.add(new BasicNameValuePair("grant_type", "refresh_token"));
        oauthParams.add(new BasicNameValuePair("refresh_token", m_oAuthSettings.m_refreshToken));
        oauthParams.add(new BasicNameValuePair("client_id", m_oAuthSettings.m_authClientID));

        if (m_oAuthSettings.m_authClientSecret != null) {
            oauthParams.add(new BasicNameValuePair("client_secret", m_oAuthSettings.m_authClientSecret));
        }

        try {
            tokenRequest.setEntity(new UrlEncodedFormEntity(oauthParams, "UTF-8"));
        } catch (Exception e) {
            throw DSDriver.s_CommonMessages
                    .createGeneralException(CommonJDBCMessageKey.FAILURE_OAUTH_REQUEST.name(), new String[] {
                            e.getMessage(), e.getCause().toString() });
        }
        return tokenRequest;
    }
    /*
     * Replaces the default token and authorize endpoints with the ones published
     * by the OIDC discovery endpoint.
     */
    private void OIDCDiscoveryEndpoint() {
        // Only an endpoint still equal to its host-derived default is replaced, so endpoints set
        // explicitly in the connection string are kept. Every failure ends in a warning and a
        // return, never an exception, so connecting continues with whatever endpoints are in
        // place.
        LogUtilities.logFunctionEntrance(this.m_logger);
        String tokenEndpoint = "https://" + m_settings.m_host + "/oidc/oauth2/v2.0/token";
        String authorizationEndpoint = "https://" + m_settings.m_host + "/oidc/oauth2/v2.0/authorize";
        URI serverURI = null;
        StringBuilder msg = new StringBuilder();
        boolean update_token = false;
        boolean update_authorize = false;
        // Both endpoint settings must be non-null here, because equals is called on them outside
        // any try block.
        if (m_oAuthSettings.m_Oauth2AuthorizeEndpoint.equals(authorizationEndpoint)) {
            update_authorize = true;
        }
        if (m_oAuthSettings.m_Oauth2TokenEndpoint.equals(tokenEndpoint)) {
            update_token = true;
        }
        if (!(update_token || update_authorize)) {
            LogUtilities.logWarning("OIDC discovery was not used since there are setting for token and authorize end points in connection string.", m_logger);
            return;
        }
        HttpRequestBase request = null;

        try {
            // The string is parsed as a URL before being turned into a URI, so a malformed value
            // is logged and discovery is skipped.
            serverURI = new URL(m_oAuthSettings.m_OIDCDiscoveryEndpoint).toURI();
            request = new HttpGet(serverURI);
        } catch (MalformedURLException | URISyntaxException ex) {
            msg.append(
                    DSDriver.s_CommonMessages
                            .createGeneralException(CommonJDBCMessageKey.AUTHORIZATIONN_URL_ERROR.name(),
                                    "HTTPS required")
                            .getMessage());
            LogUtilities.logWarning(msg.toString(), m_logger);
            return;
        }
        request.setConfig(RequestConfig.custom().setRedirectsEnabled(false).build());
        try {
            // The discovery host is reached with the same retry loop, timeouts, proxy and token
            // endpoint SSL settings used for token requests.
            String responseContent = executeRequestWithRetry(serverURI, request);
            String discoveredAuthorizeEndpoint = null;
            String discoveredTokenEndpoint = null;
            String responseType = null;
            // parse the authorization and token endpoints from the response
            discoveredAuthorizeEndpoint = OAuthUtil.parseJsonResponse(responseContent.toString(), "authorization_endpoint");
            discoveredTokenEndpoint = OAuthUtil.parseJsonResponse(responseContent.toString(), "token_endpoint");
            responseType = OAuthUtil.parseJsonResponse(responseContent.toString(), "response_types_supported");
            // A field missing from the discovery document leaves the current endpoint as it is.
            if (null != discoveredAuthorizeEndpoint && update_authorize) {
                m_oAuthSettings.m_Oauth2AuthorizeEndpoint = discoveredAuthorizeEndpoint;
            }

            if (null != discoveredTokenEndpoint && update_token) {
                m_oAuthSettings.m_Oauth2TokenEndpoint = discoveredTokenEndpoint;
            }
            // Checking if the "code" response type is supported
            if (null == responseType || !OAuthFactory.isResponseTypeSupported(responseContent)) {
                LogUtilities.logWarning("code is not a supported response type, the authentication may fail. The driver will still try it", m_logger);
            }

        } catch (Exception ex) {
            // This includes non-200 responses raised by checkResponse, so a failed discovery falls
            // back to the existing endpoints.
            msg.append(
                    DSDriver.s_CommonMessages.createGeneralException(CommonJDBCMessageKey.FAILURE_OAUTH_REQUEST.name(),
                            new String[] { ex.getMessage() }).getMessage());
            LogUtilities.logWarning(msg.toString(), m_logger);
            return;
        }
        return;
    }
}
