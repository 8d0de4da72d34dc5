/*
 * Holds the string and number constants shared by the OAuth code: HTTP header and form field
 * names, JSON keys read from token and metadata replies, default endpoint paths and scopes, host
 * suffixes for classifying workspace URLs, and values used when checking authorization URLs.
 */
package com.amazon.impala.jdbc.oauth;

public final class OAuthAPIConstants {
  public static final String AUTHORIZATION_KEY = "Authorization";
  /**
   * Ends with a space so it can be joined straight to the token, giving "Bearer abc".
   */
  public static final String TOKEN_TYPE_BEARER = "Bearer ";
  public static final String ACCESS_TOKEN_KEY = "access_token";
  public static final String REFRESH_TOKEN_KEY = "refresh_token";
  public static final String CLIENT_ID_KEY = "client_id";
  public static final String CLIENT_SECRET_KEY = "client_secret";
  public static final String EXPIRES_ON = "expires_on";
  /**
   * Lifetime field of a token reply, in seconds; OAuthUtil.setExpiryTime turns it into an absolute
   * expiry in milliseconds.
   */
  public static final String EXPIRY_TIME_KEY = "expires_in";
  public static final String AZURE_MI_RESOURCE_ID = "X-Databricks-Azure-Workspace-Resource-Id";
  public static final String AZURE_MI_MANAGMENT_TOKEN = "X-Databricks-Azure-SP-Management-Token";

  public static final String OAUTH2_SCOPE_STR = "scope";
  public static final String OAUTH2_IDP_FEDERATION_CLIENT_ID = "identity_federation_client_id";

  /** Default oauth2 related values starts here. */
  public static final String DEFAULT_OAUTH2_TOKEN_ENDPOINT = "/oidc/oauth2/v2.0/token";

  /**
   * Scope values hold space-separated scopes, so this one asks for two: sql and offline_access.
   */
  public static final String DEFAULT_OAUTH2_AUTH_SCOPE = "sql offline_access";

  public static final String DEFAULT_OAUTH2_AUTH_SCOPE_AWS_M2M = "sql";
  public static final String DEFAULT_OAUTH2_AUTH_SCOPE_AZURE =
      "<AZURE_DATABRICKS_APP_ID>/user_impersonation offline_access";
  public static final String DEFAULT_OAUTH2_AUTH_SCOPE_AZURE_M2M =
      "<AZURE_DATABRICKS_APP_ID>/.default";
  public static final String DEFAULT_OAUTH2_AUTHORIZE_ENDPOINT_JWT = "/v1/token";
  public static final String DEFAULT_OAUTH2_AUTHORIZE_ENDPOINT =
      "/oidc/oauth2/v2.0/authorize";
  /**
   * PKCE code challenge method, where S256 means the challenge is derived from a SHA-256 hash of
   * the verifier.
   */
  public static final String DEFAULT_OAUTH2_CODE_CHALLENGE_METHOD = "S256";
  /**
   * These suffixes are matched with endsWith by OAuthUtil.IsUrlAzureCloud and IsUrlAWS_GCP. A URL
   * that has a trailing slash, port or path after the host matches none of them.
   */
  public static final String DATABRICKS_AWS_HOSTSUFFIX = ".databricks.com";
  public static final String DATABRICKS_AWS_GOV_HOSTSUFFIX = ".cloud.databricks.us";
  public static final String DATABRICKS_AWS_GOV_DOD_HOSTSUFFIX = ".cloud.databricks.mil";
  public static final String DATABRICKS_GCP_HOSTSUFFIX = ".gcp.databricks.com";
  public static final String DATABRICKS_AZURE_NET_HOSTSUFFIX = ".azuredatabricks.net";
  public static final String DATABRICKS_AZURE_CN_HOSTSUFFIX = ".databricks.azure.cn";
  public static final String DATABRICKS_AZURE_US_HOSTSUFFIX = ".databricks.azure.us";
  public static final int DEFAULT_OAUTH2_REDIRECT_PORT = 8020;

  public static final String HTTPS_PREFIX = "https://";
  /** Default oauth2 related values end here. */

  public static final String GRANT_TYPE_KEY = "grant_type";
  public static final String RETRY_AFTER_HEADER_IN_SECONDS = "Retry-After";
  public static final String JSON_ERROR_KEY = "error";
  public static final String SCOPE_KEY = "scope";
  /**
   * Charset passed to UrlEncodedFormEntity for the token form body.
   */
  public static final String UTF_8_CHARSET = "UTF-8";
  public static final String DATABRICKS_RUNTIME_ENV = "DATABRICKS_RUNTIME_VERSION";
  /**
   * Compiled as a case-insensitive regex whose alternatives are separated by "|".
   * checkInvalidAuthorizationUrl rejects any URL containing one of them anywhere, including a path
   * segment named metadata.
   */
  public static final String INVALID_AUTHORIZATION_URL_STRINGS = "metadata|fd00:ec2::254|169.254.169.254";
  /**
   * Used when the expiry buffer is not smaller than the token lifetime, so the stored expiry
   * equals the current time.
   */
  public static final int EXPIRED_TOKEN_SECONDS = 0;

  // OAuth Settings
  public static final String HTTPS_ERROR_DESC = "HTTPS required";
  public static final String HTTPS_STRING = "https";
  public static final String URL_ERROR_DESC = "Invalid URL";

  // CLIENT ASSERTION PARAMS
  public static final String CLIENT_ASSERTION_TYPE_DEFAULT =
      "urn:ietf:params:oauth:client-assertion-type:jwt-bearer";
  public static final String JSON_ERROR_DESCRIPTION_KEY = "error_description";
  public static final String REFRESH_TOKEN_ERROR_DESC = "Refresh token is invalid";

  /* OAuth 2.0 Authorization Server Metadata endpoints */
  public static final String JSON_AUTH_ENDPOINT_KEY = "authorization_endpoint";
  public static final String JSON_TOKEN_ENDPOINT_KEY = "token_endpoint";
  public static final String JSON_RESPONSE_TYPE_KEY = "response_types_supported";
  public static final String SUPPORTED_RESPONSE_TYPE = "code";

  public static final String ASSERTION_KEY = "assertion";
  public static final String AUDIENCE_KEY = "audience";
}
