package com.amazon.impala.jdbc.common;

/**
 * The OAuth 2.0 flows, in the order of their numbers in the Auth_Flow property (0, 1, 2, 3).
 */
public enum OAuthFlow
{
    /** An access token is passed in the connection properties. */
    TOKEN_PASSTHROUGH,

    /** The client credentials grant. */
    CLIENT_CREDENTIALS,

    /** The authorization code grant through a browser. */
    BROWSER,

    /** An Azure managed identity. */
    AZURE_Managed_Identity
}
