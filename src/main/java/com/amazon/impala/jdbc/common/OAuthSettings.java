package com.amazon.impala.jdbc.common;

import java.util.List;

/**
 * Holds the OAuth 2.0 settings of a connection and the tokens obtained with them.
 */
public class OAuthSettings
{
    /**
     * The kind of identity provider, which decides how client credentials are sent.
     */
    public enum OAuthSource
    {
        /** Client ID and secret as form parameters, with an optional audience. */
        STANDARD,

        /** Client ID and secret as form parameters. */
        AZURE,

        /** Client ID and secret in a Basic authorization header. */
        AWS
    }

    /** The OAuth flow. */
    public OAuthFlow m_authFlow = OAuthFlow.TOKEN_PASSTHROUGH;

    /** The identity provider kind. */
    public OAuthSource m_authSource = OAuthSource.STANDARD;

    /** The access token. */
    public String m_accessToken = null;

    /** The refresh token. */
    public String m_refreshToken = null;

    /** Time the access token expires, in milliseconds since the epoch. */
    public long m_expiryTime = 0L;

    /** Seconds before the real expiry at which a token is treated as expired. */
    public int m_tokenExpiryBuffer = 0;

    /** Client ID. */
    public String m_authClientID = null;

    /** Client secret. */
    public String m_authClientSecret = null;

    /** Scope requested. */
    public String m_authScope = null;

    /** Audience requested. */
    public String m_authAudience = null;

    /** URL that token requests are posted to. */
    public String m_authorizationUrl = null;

    /** Authorization endpoint of the browser flow. */
    public String m_Oauth2AuthorizeEndpoint = null;

    /** Token endpoint. */
    public String m_Oauth2TokenEndpoint = null;

    /** Whether the endpoints are discovered through m_OIDCDiscoveryEndpoint. */
    public boolean m_EnableOIDCDiscovery = false;

    /** OpenID Connect discovery URL. */
    public String m_OIDCDiscoveryEndpoint = null;

    /** Whether the configured endpoint values are only tested. */
    public boolean m_Oauth2ConfigValueTest = false;

    /** IP ranges that the authorization URL may resolve to. */
    public List<String> m_OAuth2EnableAuthURLIPRange = null;

    /** Whether a JWT client assertion is sent instead of the client secret. */
    public boolean m_OAuthUseJWTAssertion = false;

    /** The JWT client assertion. */
    public String m_OAuthClientAssertion = null;

    /** Client ID used in identity federation token exchange. */
    public String m_IdentityFederationClientId = null;

    /** Whether the access token is always exchanged. */
    public boolean m_enableMandatoryTokenExchange = false;

    /** Azure resource ID of a managed identity. */
    public String m_azureResourceId = null;

    /** Authorization code of the browser flow. */
    public String m_code = null;

    /** PKCE code verifier of the browser flow. */
    public String m_codeVerifier = null;

    /** Redirect URI of the browser flow. */
    public String m_redirectUri = null;

    /** TLS settings of the token endpoint. */
    public SSLSettings m_tokenEndpointSSLSettings = new SSLSettings();
}
