/*
 * Gets the bearer token a connection sends, using the OAuth authorization code flow with PKCE.
 * obtainAccessToken does nothing new when the inherited check finds a valid token. Otherwise it
 * may load a cached refresh token and try a refresh first. Only if that fails does it run the
 * browser sign-in, which writes the code, verifier and redirect URI into the shared
 * m_oAuthSettings before OAuthFactory.browerCredentialOauth is called with those settings and the
 * caches. Every path ends by adding the Authorization header, and ErrorExceptions reach the caller
 * as TException.
 */
package com.amazon.impala.jdbc.oauth;

import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.api.HiveJDBCBrowserServerResponse;
import com.amazon.impala.hivecommon.api.HiveJDBCOAuthBrowserServerResponse;
import com.amazon.impala.hivecommon.api.OAuthWebConnection;
import com.amazon.impala.hivecommon.api.SetValueFunction;
import com.amazon.impala.hivecommon.api.WebConnection;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.amazon.impala.hivecommon.utils.OAuthTokenCache;
import com.amazon.impala.jdbc42.internal.apache.commons.codec.binary.Base64;
import com.amazon.impala.jdbc42.internal.apache.thrift.TException;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;

import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * OAuth 2.0 authorization code flow with PKCE: the user signs in through the browser, which is redirected to a
 * local listener with the code; the code is exchanged for tokens. The refresh token may be cached between
 * connections.
 */
public class AuthorizationCodeOAuthProvider extends OauthProvider {

    /**
     * These type names also end the cache keys built in obtainAccessToken.
     */
    private static final String REFRESH_TOKEN_CACHE_TYPE = "refresh";
    private static final String ACCESS_TOKEN_CACHE_TYPE = "access";

    /**
     * Constructor.
     */
    public AuthorizationCodeOAuthProvider(HiveJDBCSettings settings, ILogger logger) throws ErrorException {
        super(settings, logger);
        LogUtilities.logFunctionEntrance(m_logger);
    }

    @Override
    public void obtainAccessToken() throws TException {
        LogUtilities.logFunctionEntrance(m_logger);
        try {
            if (!hasValidDatabricksToken()) {
                OAuthTokenCache refreshCache = null;
                OAuthTokenCache accessCache = null;
                // Host "h1" and client ID "c1" give the keys "h1_c1_refresh" and "h1_c1_access".
                String key = m_settings.m_host + "_" + m_oAuthSettings.m_authClientID;
                String refreshKey = key + "_" + REFRESH_TOKEN_CACHE_TYPE;
                String accessKey = key + "_" + ACCESS_TOKEN_CACHE_TYPE;
                if (m_settings.m_enableTokenCache) {
                    refreshCache = new OAuthTokenCache(m_logger, m_settings, REFRESH_TOKEN_CACHE_TYPE);
                    accessCache = new OAuthTokenCache(m_logger, m_settings, ACCESS_TOKEN_CACHE_TYPE);
                    // A refresh token already in the settings wins over the cached one.
                    if (null == m_oAuthSettings.m_refreshToken) {
                        m_oAuthSettings.m_refreshToken = refreshCache.getTokenCache().getValue(refreshKey);
                    }
                }
                // The browser is opened only when there is no refresh token or the refresh was
                // refused.
                if (!refreshAccessToken(refreshCache, refreshKey, accessCache, accessKey)) {
                    signInWithBrowser();
                    OAuthFactory.browerCredentialOauth(m_logger, m_settings, refreshCache, refreshKey, accessCache,
                        accessKey);
                }
            }
            // The header is added whether the token was just obtained or was already valid.
            addCustomOAuthHeader(OAuthAPIConstants.AUTHORIZATION_KEY,
                OAuthAPIConstants.TOKEN_TYPE_BEARER + m_oAuthSettings.m_accessToken);
        } catch (ErrorException ex) {
            throw new TException(getDetailedErrorExceptionMessage(ex), ex);
        }
    }

    // Gets a new access token with the refresh token, if there is one; false if that is not possible.
    private boolean refreshAccessToken(OAuthTokenCache refreshCache, String refreshKey, OAuthTokenCache accessCache,
        String accessKey) {
        // With no refresh token, the method returns false before making any request.
        if (null == m_oAuthSettings.m_refreshToken) {
            return false;
        }
        try {
            getAccessTokenFromRefresh();
            // refreshCache is null unless token caching is enabled, so nothing is cached then.
            if (null != refreshCache) {
                OAuthFactory.cacheToken(m_oAuthSettings, refreshCache, refreshKey, accessCache, accessKey, m_logger);
            }
            return true;
        } catch (ErrorException e) {
            LogUtilities.logWarning("The refresh token was refused; signing in through the browser.", m_logger);
            // The refused token is cleared, so a later call does not retry it.
            m_oAuthSettings.m_refreshToken = null;
            return false;
        }
    }

    // Runs the browser sign-in and keeps the code, verifier and redirect URI for the token request.
    private void signInWithBrowser() throws ErrorException {
        SecureRandom random = new SecureRandom();
        // Line length 0 turns off line breaks, and the URL-safe alphabet is unpadded, so 32 random
        // bytes encode to 43 characters.
        Base64 base64Url = new Base64(0, null, true);
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        final String verifier = base64Url.encodeToString(bytes);
        // The buffer is refilled before encoding the state, so the state does not depend on the
        // verifier.
        random.nextBytes(bytes);
        final String state = base64Url.encodeToString(bytes);
        // A one-element array lets the anonymous callback below hand the code back.
        final String[] code = new String[1];

        // A port of 0 in the settings selects the default redirect port.
        int port = (0 != m_settings.m_ssoSettings.m_ssoLocalPort)
            ? m_settings.m_ssoSettings.m_ssoLocalPort : OAuthAPIConstants.DEFAULT_OAUTH2_REDIRECT_PORT;
        ServerSocket server = WebConnection.bindLocalServer(port);
        try {
            // The actually bound port is used, so the redirect URI matches the listener.
            String redirectUri = "http://localhost:" + server.getLocalPort();
            // The challenge is the SHA-256 digest of the ASCII verifier, URL-safe encoded. The
            // verifier itself is sent only in the token request.
            String challenge = base64Url.encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verifier.getBytes("US-ASCII")));
            String endpoint = m_oAuthSettings.m_Oauth2AuthorizeEndpoint;
            String scope = (null == m_oAuthSettings.m_authScope)
                ? OAuthAPIConstants.DEFAULT_OAUTH2_AUTH_SCOPE : m_oAuthSettings.m_authScope;
            URI authorizeUri = new URI(endpoint + (endpoint.contains("?") ? "&" : "?")
                + "response_type=code"
                + "&client_id=" + encode(m_oAuthSettings.m_authClientID)
                + "&redirect_uri=" + encode(redirectUri)
                + "&scope=" + encode(scope)
                + "&state=" + encode(state)
                + "&code_challenge=" + encode(challenge)
                + "&code_challenge_method=" + OAuthAPIConstants.DEFAULT_OAUTH2_CODE_CHALLENGE_METHOD);

            WebConnection.openBrowser(authorizeUri, m_logger);
            final SetValueFunction takeCode = new SetValueFunction() {
                @Override
                public void setValue(HiveJDBCBrowserServerResponse response) throws ErrorException {
                    HiveJDBCOAuthBrowserServerResponse oauth = (HiveJDBCOAuthBrowserServerResponse) response;
                    // A response whose state differs from the one generated here is rejected
                    // before any code is kept.
                    if (!state.equals(oauth.getState())) {
                        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                            HiveJDBCMessageKey.OAUTH_FAILED_CODE_CHALLENGE.name(), "state mismatch");
                    }
                    code[0] = oauth.getCode();
                }
            };
            boolean answered = WebConnection.awaitResponse(server, m_settings.m_ssoSettings.m_ssoBrowserTimeout,
                socket -> new OAuthWebConnection(socket, takeCode, m_logger, m_settings.m_ssoSettings));
            // A timeout and an answer that carries no code both end in the timeout error.
            if (!answered || null == code[0]) {
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.OAUTH_2_BROWSER_TIMEOUT.name());
            }
            m_oAuthSettings.m_code = code[0];
            m_oAuthSettings.m_codeVerifier = verifier;
            m_oAuthSettings.m_redirectUri = redirectUri;
            // The token endpoint replaces the authorization URL, so the next request goes there.
            m_oAuthSettings.m_authorizationUrl = m_oAuthSettings.m_Oauth2TokenEndpoint;
        } catch (ErrorException e) {
            // ErrorExceptions pass through unchanged, so only other failures are wrapped with
            // their cause.
            throw e;
        } catch (Exception e) {
            ErrorException err = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.OAUTH_TOKEN_FETCH_ERROR.name(), String.valueOf(e.getMessage()));
            err.initCause(e);
            throw err;
        } finally {
            // The listener is closed on every path. A failed close is only logged, so it cannot
            // hide the real error.
            try {
                server.close();
            } catch (Exception e) {
                LogUtilities.logWarning(e, m_logger);
            }
        }
    }

    private static String encode(String value) throws Exception {
        // A null value becomes an empty parameter instead of failing.
        return URLEncoder.encode(null == value ? "" : value, "UTF-8");
    }
}
