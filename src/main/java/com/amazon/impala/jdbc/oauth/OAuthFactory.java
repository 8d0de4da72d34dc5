/*
 * Obtains OAuth access and refresh tokens over HTTP for a connection's settings and writes them,
 * with a computed expiry, back into the shared OAuthSettings object. The client-credentials,
 * authorization-code and refresh paths share one pattern. Each first validates its endpoint
 * through getServerURI and builds a form-encoded POST with redirects disabled. It then passes the
 * POST to executeRequestWithRetry, which owns the HTTP client, SSL, proxy, timeouts and retry
 * loop, and ends in checkResponse, which turns non-200 replies into exceptions. Reply JSON is read
 * either one field at a time by parseJsonResponse or all at once by parseTokenResponse. OIDC
 * discovery can fill in the endpoints beforehand, and cacheToken can store the results in caches
 * the caller supplies.
 */
package com.amazon.impala.jdbc.oauth;

import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.amazon.impala.hivecommon.utils.OAuthTokenCache;
import com.amazon.impala.jdbc.common.CommonUtils;
import com.amazon.impala.jdbc.common.OAuthFlow;
import com.amazon.impala.jdbc.common.OAuthSettings;
import com.amazon.impala.jdbc.common.ProxySettings;
import com.amazon.impala.jdbc.common.SSLSettings;
import com.amazon.impala.jdbc.core.DSDriver;
import com.amazon.impala.jdbc.exceptions.CommonJDBCMessageKey;
import com.amazon.impala.jdbc.utils.OSUtils;
import com.amazon.impala.jdbc42.internal.apache.commons.codec.binary.Base64;
import com.amazon.impala.jdbc42.internal.apache.http.Header;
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
import com.amazon.impala.jdbc42.internal.apache.http.conn.ssl.SSLSocketFactory;
import com.amazon.impala.jdbc42.internal.apache.http.impl.DefaultHttpResponseFactory;
import com.amazon.impala.jdbc42.internal.apache.http.impl.client.BasicCredentialsProvider;
import com.amazon.impala.jdbc42.internal.apache.http.impl.client.HttpClientBuilder;
import com.amazon.impala.jdbc42.internal.apache.http.impl.client.HttpClients;
import com.amazon.impala.jdbc42.internal.apache.http.message.BasicNameValuePair;
import com.amazon.impala.jdbc42.internal.apache.http.message.BasicStatusLine;
import com.amazon.impala.jdbc42.internal.apache.http.util.EntityUtils;
import com.amazon.impala.jdbc42.internal.fasterxml.jackson.databind.JsonNode;
import com.amazon.impala.jdbc42.internal.fasterxml.jackson.databind.ObjectMapper;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Class which provides OAuth access tokens and refresh
 * tokens using standard OAuth requests
 */
public class OAuthFactory {
  private static final String AUDIENCE_KEY = "audience";
  protected static final String JSON_ACCESS_TOKEN_KEY = "access_token";
  private static final String JSON_REFRESH_TOKEN_KEY = "refresh_token";
  private static final String EXPIRY_TIME_KEY = "expires_in";
  private static final String JSON_ERROR_KEY = "error";
  private static final String JSON_ERROR_DESCRIPTION_KEY = "error_description";
  private static final String GRANT_TYPE_KEY = "grant_type";
  private static final String CLIENT_ASSERTION_TYPE_KEY = "client_assertion_type";
  private static final String CLIENT_ASSERTION_KEY = "client_assertion";
  private static final String SCOPE_KEY = "scope";
  private static final String CLIENT_ID_KEY = "client_id";
  private static final String CLIENT_SECRET_KEY = "client_secret";
  private static final String CLIENT_CRED_GRANT = "client_credentials";
  private static final String UTF_8_CHARSET = "UTF-8";

  private static final String CODE = "code";
  private static final String REDIRECT_URI = "redirect_uri";
  private static final String CODE_VERIFIER = "code_verifier";
  private static final String BROWSER_CRED_GRANT = "authorization_code";

  /**
   * Compiled as a case-insensitive regular expression, so the bars are alternation. An
   * authorization URL that contains any of the three literals anywhere in its text is rejected,
   * unless the IP allow list matched first.
   */
  private static final String INVALID_AUTHORIZATION_URL_STRINGS = "metadata|fd00:ec2::254|169.254.169.254";
  /**
   * Sent as client_assertion_type whenever the client-credentials flow uses a JWT assertion in
   * place of a client secret.
   */
  private static final String CLIENT_ASSERTION_TYPE_DEFAULT = "urn:ietf:params:oauth:client-assertion-type:jwt-bearer";

  private final static String HTTPS_STRING = "https";

  private final static String HTTPS_ERROR_DESC= "HTTPS required";
  private final static String LOCAL_ADDRESS_ERROR_DESC= "Invalid local Address";
  private final static String URL_ERROR_DESC= "Invalid URL";
  private final static String IP_RANGE_PARSE_ERROR  = "Invalid IP range parsed";
  private final static String METADATA_ERROR_DESC= "Invalid metadata access";
  /**
   * Seconds of remaining lifetime used when the expiry buffer is at least the server's expires_in.
   * The expiry time is then set to the current moment, so the token counts as due for renewal at
   * once.
   */
  private static final int EXPIRED_TOKEN_SECONDS = 0;
  private static final String REFRESH_TOKEN_ERROR_DESC = "Refresh token is invalid";
  private static final String RETRY_AFTER_HEADER_IN_SECONDS = "Retry-After";
  /**
   * Starting wait before the first retry when no Retry-After header arrives. Each call copies it
   * into a local variable before doubling it, so the shared static value does not grow between
   * calls.
   */
  private static int m_retryAfterTimeSeconds = 30;
  private static final String JSON_AUTH_ENDPOINT_KEY = "authorization_endpoint";
  private static final String JSON_TOKEN_ENDPOINT_KEY = "token_endpoint";
  private static final String JSON_RESPONSE_TYPE_KEY = "response_types_supported";
  private static final String SUPPORTED_RESPONSE_TYPE  = "code";
  /**
   * Environment variable whose presence, on Linux, turns on the rejection of site-local token
   * endpoint addresses in checkInvalidAuthorizationUrl.
   */
  private static final String DATABRICKS_RUNTIME_ENV ="DATABRICKS_RUNTIME_VERSION";
  private static final String IP_LIST_SPLIT_KEY ="-";
  private static final String HTTP_PROTOCOL = "https://";
  /**
   * Together with MILLISECONDS, converts the retry timeout setting, given in minutes, into the
   * millisecond values that RequestConfig expects.
   */
  private static final int SECONDS = 60;
  private static final int MILLISECONDS = 1000;

  /**
   * Validate authorization URL to avoid SSRF.
   *
   * @param authorizationUrl URL to fetch token from.
   * @param ipRangeList list of IP addresses.
   * @throws ErrorException
   */
  public static void checkInvalidAuthorizationUrl(String authorizationUrl, List<String> ipRangeList) throws ErrorException {
    // The last failing check writes the message, so the metadata pattern check, which runs last,
    // decides the message when several checks fail.
    String invalidMessage = "";
    Boolean isUrlInvalid  = false;

    if(null == authorizationUrl){
      isUrlInvalid = true;
    }
    try {
      // A match in a non-empty allow list returns at once and skips the environment check and the
      // pattern check below. An empty or null list, or no match, falls through to them.
      if(ipRangeList!=null && ipRangeList.size()>0 && isAuthURLEnabled(authorizationUrl,ipRangeList)){
        return;
      }
    } catch (UnknownHostException | MalformedURLException e) {
      isUrlInvalid = true;
      invalidMessage = e.getMessage();
    }
    try {
      String runtimeDatabricks = System.getenv(DATABRICKS_RUNTIME_ENV);
      // The call is the static InetAddress.getByName, so IPv4 hosts resolve as well. A host name
      // is looked up through DNS here.
      InetAddress ip = Inet6Address.getByName(new URL(authorizationUrl).getHost());
      // On Linux with the runtime variable set, site-local addresses are refused. These are 10/8,
      // 172.16/12, 192.168/16 and the IPv6 site-local prefix.
      if (OSUtils.isLinux() && runtimeDatabricks != null && ip.isSiteLocalAddress()) {
        isUrlInvalid = true;
        invalidMessage = LOCAL_ADDRESS_ERROR_DESC;
      }
    } catch (UnknownHostException | MalformedURLException e) {
      isUrlInvalid = true;
      invalidMessage = URL_ERROR_DESC;
    }

    // Matches on the raw URL text rather than the resolved address, so it also catches a URL that
    // names one of these literals in its path or query.
    Pattern p = Pattern.compile(INVALID_AUTHORIZATION_URL_STRINGS, Pattern.CASE_INSENSITIVE);
    if (null != authorizationUrl && p.matcher(authorizationUrl).find()) {
      isUrlInvalid = true;
      invalidMessage = METADATA_ERROR_DESC;
    }
    if (isUrlInvalid) {
      throw DSDriver.s_CommonMessages.<ErrorException>createGeneralException(
          CommonJDBCMessageKey.AUTHORIZATIONN_URL_ERROR.name(), invalidMessage);
    }
  }

  /**
   * This function retrieves an access token using the refresh token.
   *
   * @param settings  Settings for the Hive JDBC connection.
   * @param logger Logger instance.
   */
  public static boolean getAccessTokenFromRefresh(HiveJDBCSettings settings, ILogger logger) throws ErrorException {
    LogUtilities.logFunctionEntrance(logger);
    boolean gotAccessToken = false;
    // Validates the token endpoint against the blocked addresses and the allow list before any
    // request is built. A rejected URL throws before anything is sent.
    URI tokenURI= getServerURI(settings.m_oAuthSettings.m_Oauth2TokenEndpoint, settings.m_oAuthSettings.m_OAuth2EnableAuthURLIPRange);
    HttpRequestBase oauthRequest = null;
    oauthRequest = new HttpPost(tokenURI);
    // Replaces the request body with the refresh-token grant form, which carries the stored
    // refresh token, the client ID, the optional secret and the optional scope.
    oauthRequest = setTokenRequestParams(settings.m_oAuthSettings, (HttpPost) oauthRequest);
    oauthRequest.setConfig(RequestConfig.custom()
            .setRedirectsEnabled(false)
            .build());

    // Only the refresh path insists on https. The comparison is exact and case-sensitive, so a
    // scheme such as "HTTPS" is rejected as well.
    if (!oauthRequest.getURI().getScheme().equals(HTTPS_STRING)) {
      throw DSDriver.s_CommonMessages.<ErrorException> createGeneralException(
          CommonJDBCMessageKey.AUTHORIZATIONN_URL_ERROR.name(), HTTPS_ERROR_DESC);
    }
    // Returns only after a 200 reply. Any other final status throws from checkResponse, and a 400
    // saying the refresh token is invalid throws RefreshTokenExpiredException.
    String responseData = executeRequestWithRetry(settings, tokenURI, oauthRequest, logger);
    if (responseData!= null && !responseData.isEmpty()) {
      // parseTokenResponse either returns true or throws, so in practice a normal return from this
      // method is always true.
      gotAccessToken = parseTokenResponse(responseData, settings.m_oAuthSettings, logger);
    } else {
      throw DSDriver.s_CommonMessages.<ErrorException>createGeneralException(
          CommonJDBCMessageKey.ERROR_PARSING_JSON_RESPONSE.name(), "No token response.");
    }
    return gotAccessToken;
  }

  /**
   * This function fetches the authorization endpoint check if its vaild.
   *
   * @param authURL endpoint url for fetching auth code.
   * @param allowedIPRangeList  IP range for which authURL can be accessed.
   */
  public static URI getServerURI(String authURL, List<String> allowedIPRangeList) throws ErrorException {
    URI serverURI = null;
    // Validation runs first, so a blocked or unresolvable URL throws AUTHORIZATIONN_URL_ERROR
    // before any parse error can arise.
    checkInvalidAuthorizationUrl(authURL, allowedIPRangeList);
    try {
      URL authorizationUrl = new URL(authURL);
      serverURI = authorizationUrl.toURI();
    } catch (Exception e) {
      // Any parse or URI conversion failure is reported under FAILURE_OAUTH_REQUEST, carrying the
      // message of the underlying exception.
      throw DSDriver.s_CommonMessages.createGeneralException(CommonJDBCMessageKey.FAILURE_OAUTH_REQUEST.name(),
          new String[] { e.getMessage() });
    }
    return serverURI;
  }


  /**
   * This function checks whether the access token has expired.
   *
   * @param oauthToken token to validate.
   * @param timeTorefresh  refresh time.
   */
  public static boolean isAccessTokenExpired(String oauthToken, int timeTorefresh){
    // A null token counts as not expired, which is the same answer as for a JWT payload that has
    // no exp claim.
    if (oauthToken==null){
      return false;
    }
    String[] chunks= oauthToken.split("\\.");
    // A token with no dot cannot hold a JWT payload, so it is treated as expired and will be
    // replaced.
    if (chunks.length<2){
      return true;
    }
    // Base64 from commons-codec built with the URL-safe flag. JWT segments use the URL-safe
    // alphabet without padding.
    Base64 decoder= new Base64(true);
    String header = chunks[0];
    String payload =chunks[1];
    String headerJson= new String(decoder.decode(header));
    String payloadJson= new String(decoder.decode(payload));
    String expClaim;

    try{
      expClaim= parseJsonResponse(payloadJson,"exp");
      if (expClaim == null) {
        return false;
      }
      // The refresh margin is added to the current epoch seconds, so a token counts as expired
      // that many seconds early. For example, with exp 1000, a margin of 60 and a current time of
      // 950, 1010 >= 1000 gives true.
      long timeNow= (System.currentTimeMillis()/1000)+timeTorefresh;
      if (Long.parseLong(expClaim) <= timeNow){
        return true;
      }
      return false;
    } catch(ErrorException e){
      return true;
    }
  }


  /**
   * Check if url is in allowed range list.
   *
   * @param urlString endpoint url.
   * @param ipRangeList IP range list.
   */
  public static boolean isAuthURLEnabled(String urlString, List<String> ipRangeList) throws UnknownHostException, ErrorException, MalformedURLException {
    // Resolves the URL's host to a numeric address once. It is then compared against every
    // allow-list entry in order, and the first entry that matches wins.
    BigInteger bigIntegerIP = ipToBigInt(fetchIPString(urlString));
    for (String range : ipRangeList) {
      if (range.contains(IP_LIST_SPLIT_KEY)) {
        String[] rangeList = range.split(IP_LIST_SPLIT_KEY);
        // Entries such as "a-b-c" split into three parts and raise an error rather than being
        // skipped.
        if (rangeList.length != 2) {
          throw DSDriver.s_CommonMessages
              .createGeneralException(CommonJDBCMessageKey.AUTHORIZATIONN_URL_ERROR.name(), IP_RANGE_PARSE_ERROR);
        }

        BigInteger biginteger1 = ipToBigInt(rangeList[0]);
        BigInteger biginteger2 = ipToBigInt(rangeList[1]);

        // Taking the min and max lets the range ends appear in either order. Both ends are
        // inclusive.
        BigInteger minRange = biginteger1.min(biginteger2);
        BigInteger maxRange = biginteger1.max(biginteger2);

        //if the address is in range return true
        if (minRange.compareTo(bigIntegerIP) == 1 || maxRange.compareTo(bigIntegerIP) == -1) {
          continue;
        }
        return true;
      }
      // if the address is the exact one return true
      if (ipToBigInt(range).compareTo(bigIntegerIP) == 0) {
        return true;
      }
    }
    return false;
  }

  public static BigInteger ipToBigInt(String address) throws UnknownHostException, ErrorException {
    InetAddress addressObject = Inet6Address.getByName(address);
    byte[] byteArray = addressObject.getAddress();
    // Signum 1 makes the bytes unsigned, so addresses whose top bit is set do not come out
    // negative.
    return new BigInteger(1, byteArray);
  }

  /**
   * Returns the resolved address literal of a URL's host. Input that is not a URL is returned
   * unchanged, to be resolved or rejected by ipToBigInt.
   */
  public static String fetchIPString(String urlString) throws UnknownHostException {
    String ip = urlString;
    try{
      URL url = new URL(urlString);
      ip = Inet6Address.getByName(url.getHost()).getHostAddress();
    }  catch (MalformedURLException e) {
      // do nothing. Assume that urlString is IP address. This will be validated in ipToBigInt()
    }

    return ip;
  }


  /**
   * This function attempts to fetch the various endpoints from the discovery endpoint.
   *
   * @param discoverUrl discovery endpoint url.
   * @param oAuthSettings Contains Output member variable which get filled with the endpoints if any are found.
   * @param logger Logger instance.
   */
  public static void OIDCDiscoverEndpoint(String discoverUrl, OAuthSettings oAuthSettings, ILogger logger)
      throws ErrorException {
    // Discovery failures before a reply arrives only log a warning and return, leaving the
    // endpoint settings unchanged. A non-200 reply, though, throws from checkResponse below.
    LogUtilities.logFunctionEntrance(logger, discoverUrl, logger);
    HttpGet getRequest = null;
    URI oidcURI = null;

    try {
      URL url = new URL(discoverUrl);
      oidcURI = url.toURI();
      getRequest = new HttpGet(oidcURI);
    } catch (MalformedURLException | URISyntaxException e) {
      LogUtilities.logWarning(DSDriver.s_CommonMessages.<ErrorException> createGeneralException(CommonJDBCMessageKey.AUTHORIZATIONN_URL_ERROR.name(), HTTPS_ERROR_DESC).getMessage(), logger);
      return;
    }

    HttpResponse response = null;
    HttpClient client = null;
    String responseBody = null;

    getRequest.setConfig(RequestConfig.custom()
        .setRedirectsEnabled(false)
        .build());

    // A plain default client is used here, with none of the SSL, proxy or timeout setup that
    // executeRequestWithRetry applies to token requests.
    client = HttpClients.custom().build();
    try {
      response = client.execute(getRequest);
      // The body is read inside the try, before the finally closes the client. Reading it after
      // closing could fail because the connection would already be released.
      responseBody = EntityUtils.toString(response.getEntity());
    } catch (Exception e) {
      LogUtilities.logWarning(DSDriver.s_CommonMessages.<ErrorException> createGeneralException(CommonJDBCMessageKey.FAILURE_OAUTH_REQUEST.name(), new String[] { e.getMessage() }).getMessage(), logger);
      return;
    } finally {
      closeClient(client, logger);
    }
    // Throws for any status other than 200, so the fields are parsed only from a successful
    // discovery reply.
    checkResponse(response, responseBody, logger);

    // check authorization endpoint
    String authEndPoint = parseJsonResponse(responseBody.toString(), JSON_AUTH_ENDPOINT_KEY);
    // check token endpoint
    String tokenEndPoint = parseJsonResponse(responseBody.toString(), JSON_TOKEN_ENDPOINT_KEY);
    // check auth code flow
    String respType = parseJsonResponse(responseBody.toString(), JSON_RESPONSE_TYPE_KEY);

    // Only the endpoints that are present overwrite the settings. A reply with no token_endpoint,
    // for example, keeps the configured one.
    if (null != authEndPoint) {
      oAuthSettings.m_Oauth2AuthorizeEndpoint = authEndPoint;
    }
    if (null != tokenEndPoint) {
      oAuthSettings.m_Oauth2TokenEndpoint = tokenEndPoint;
    }
    // parseJsonResponse returns an empty string for an array value, so the real check of the
    // response types is done by isResponseTypeSupported. A missing value only triggers a warning,
    // and the flow still goes on.
    if (null == respType || !isResponseTypeSupported(responseBody)) {
      LogUtilities.logWarning("code is not a supported response type, the authentication may fail. The driver will still try it", logger);
    }
  }

  /**
   * This function gets the token for M2M at endpoint
   *
   * @param settings HiveJDBCSettings containing oauth settings
   * @param sslSettings SSL settings.
   * @param logger Logger instance.
   */
  public static String clientCredentialOAuth(HiveJDBCSettings settings, SSLSettings sslSettings,ILogger logger)
      throws ErrorException {
    LogUtilities.logFunctionEntrance(logger, settings, sslSettings,logger);

    // The client-credentials request is posted to m_authorizationUrl, which is validated like the
    // other endpoints before use.
    URI authURIObj = getServerURI(settings.m_oAuthSettings.m_authorizationUrl, settings.m_oAuthSettings.m_OAuth2EnableAuthURLIPRange);
    HttpRequestBase oauthRequest = null;
    oauthRequest = new HttpPost(authURIObj);
    // set request params
    oauthRequest = setRequestParams(settings.m_oAuthSettings, (HttpPost) oauthRequest);
    oauthRequest.setConfig(RequestConfig.custom()
            .setRedirectsEnabled(false)
            .build());

    String responseData  = executeRequestWithRetry(settings, authURIObj, oauthRequest, logger);
    // parse the response and retrieve the Access Token
    String accessToken = parseJsonResponse(responseData.toString(), JSON_ACCESS_TOKEN_KEY);
    // Sets the expiry before the access-token check, so a reply with expires_in but no token still
    // updates m_expiryTime before the throw.
    setExpiryTime(responseData, settings.m_oAuthSettings, logger);
    if (null == accessToken) {
      throw DSDriver.s_CommonMessages.<ErrorException> createGeneralException(
          CommonJDBCMessageKey.FAILURE_OAUTH_REQUEST.name());
    }
    return accessToken;
  }

  /**
   *  make request to use auth code to get oauth token using browser authentication flow.
   *
   * @param logger Logger instance.
   * @param  settings Hive JDBC Settings
   * @param  refreshTokenCache refresh token cache instance.
   * @param refreshTokenKey  key to get refresh token.
   * @param accessTokenCache access token cache instance.
   * @param accessTokenKey  key to get access token.
   */
  public static void browerCredentialOauth(ILogger logger, HiveJDBCSettings settings, OAuthTokenCache refreshTokenCache, String refreshTokenKey, OAuthTokenCache accessTokenCache, String accessTokenKey)
      throws ErrorException{
    LogUtilities.logFunctionEntrance(logger, settings);

    OAuthSettings oAuthSettings = settings.m_oAuthSettings;
    URI authURIObj = getServerURI( oAuthSettings.m_authorizationUrl, oAuthSettings.m_OAuth2EnableAuthURLIPRange);

    HttpRequestBase oauthTokenRequest  = null;
    oauthTokenRequest = new HttpPost(authURIObj);
    // With the browser flow, the body is the authorization-code exchange: code, redirect URI and
    // PKCE code verifier, which must be filled into the settings before this call.
    oauthTokenRequest = setRequestParams(oAuthSettings, (HttpPost) oauthTokenRequest);
    oauthTokenRequest.setConfig(RequestConfig.custom()
            .setRedirectsEnabled(false)
            .build());

    String responseData = executeRequestWithRetry(settings, authURIObj, oauthTokenRequest,logger);
    // The return value is not needed here, because parseTokenResponse throws when no access token
    // is present.
    parseTokenResponse(responseData,  settings.m_oAuthSettings, logger);

    // Caching happens only for the browser flow with the token cache turned on. It uses the expiry
    // that parseTokenResponse has just set.
    if (settings.m_oAuthSettings.m_authFlow == OAuthFlow.BROWSER && settings.m_enableTokenCache) {
      // store the received tokens in cache
      cacheToken(settings.m_oAuthSettings, refreshTokenCache, refreshTokenKey, accessTokenCache, accessTokenKey, logger);
    }
  }

  /**
   * Set Expiry time
   *
   * @param  responseData token response JSON
   * @param  oAuthSettings OAuth settings
   * @param logger Logger instance.
   *
   */
  protected static void setExpiryTime(String responseData, OAuthSettings oAuthSettings, ILogger logger)
      throws ErrorException {
    LogUtilities.logFunctionEntrance(logger);

    String expiryTimeStr = parseJsonResponse(responseData.toString(), EXPIRY_TIME_KEY);
    if (null == expiryTimeStr) {
      return;
    }
    // Throws NumberFormatException for a non-integer expires_in, unlike parseTokenResponse, which
    // reads the same field with asInt.
    int expiryTimeLocal = Integer.valueOf(expiryTimeStr);

    int expiryTimeAvailable;
    // For example, expires_in 3600 with a buffer of 300 leaves 3300 seconds. A buffer of 3600 or
    // more leaves 0, so the expiry becomes the current time.
    if (oAuthSettings.m_tokenExpiryBuffer < expiryTimeLocal) {
      expiryTimeAvailable = expiryTimeLocal - oAuthSettings.m_tokenExpiryBuffer;
    }
    else {
      LogUtilities.logWarning("Token expiry buffer " + String.valueOf(oAuthSettings.m_tokenExpiryBuffer) +
          " is greater than the token expiry time " + expiryTimeLocal + ". A new token will be requested.", logger);
      expiryTimeAvailable = EXPIRED_TOKEN_SECONDS;
    }
    // The cast to long before multiplying avoids int overflow for lifetimes over about 24 days,
    // which is more than 2^31 milliseconds.
    long expiryTimeMillis = System.currentTimeMillis()+((long) expiryTimeAvailable * MILLISECONDS); // remove buffer time to make token expire early.
    oAuthSettings.m_expiryTime = expiryTimeMillis;
  }

  /**
   * Check if response is succesful.
   * @param response  http response
   * @param strResponse log response
   *
   */
  private static void checkResponse(HttpResponse response, String strResponse, ILogger logger)
      throws ErrorException {
    LogUtilities.logFunctionEntrance(logger);

    int statusCode = response.getStatusLine().getStatusCode();

    // Only 200 counts as success. The other 2xx codes that end the retry loop still reach this
    // check and throw.
    if (statusCode != HttpStatus.SC_OK) {
      if (statusCode == HttpStatus.SC_BAD_REQUEST) {
        String error = parseJsonResponse(strResponse, JSON_ERROR_KEY);
        String errorDescription = parseJsonResponse(strResponse, JSON_ERROR_DESCRIPTION_KEY);

        LogUtilities.logDebug("Got response code " + HttpStatus.SC_BAD_REQUEST + ". Error: " + error + " Error Description: " + errorDescription, logger);
        // A 400 whose error_description is "Refresh token is invalid", in any case, raises the
        // distinct RefreshTokenExpiredException, so callers can fall back to a fresh login rather
        // than just fail.
        if (REFRESH_TOKEN_ERROR_DESC.equalsIgnoreCase(errorDescription)) {
          throw new RefreshTokenExpiredException(CommonJDBCMessageKey.FAILURE_OAUTH_REQUEST.name(), 0, new String[]{error, errorDescription});
        } else {
          throw DSDriver.s_CommonMessages.<ErrorException> createGeneralException(
              CommonJDBCMessageKey.FAILURE_OAUTH_REQUEST.name(), new String[] { error, errorDescription });
        }
      }
      // Non-400 failures carry only the status code and reason phrase. The reply body is not
      // parsed for them.
      throw DSDriver.s_CommonMessages.<ErrorException> createGeneralException(
              CommonJDBCMessageKey.FAILURE_OAUTH_REQUEST.name(),
          new String[] { Integer.toString(statusCode), response.getStatusLine().getReasonPhrase() });
    }
  }

  /**
   * Parses the Json response to get the tokens/other values
   *
   * @param jsonString   Json data
   * @param  nodeValue node key
   * @return the data corresponding to nodeValue
   */
  protected static String parseJsonResponse(String jsonString, String nodeValue) throws ErrorException {
    ObjectMapper mapper = new ObjectMapper();
    String nodeData = null;
    JsonNode currentNode = null;

    try {
      // A body that is not JSON becomes ERROR_PARSING_JSON_RESPONSE, with the IOException kept as
      // the cause.
      currentNode = mapper.readTree(jsonString);
    } catch (IOException e) {
      ErrorException ex = DSDriver.s_CommonMessages.<ErrorException> createGeneralException(
          CommonJDBCMessageKey.ERROR_PARSING_JSON_RESPONSE.name(), e.getMessage());
      ex.initCause(e);
      throw ex;
    }

    // Looks only at top-level fields. A missing field gives null, while an object or array value
    // gives the text of asText, which is an empty string for containers.
    JsonNode requiredNode = currentNode.get(nodeValue);
    if (requiredNode != null) {
      nodeData = requiredNode.asText();
    }

    return nodeData;
  }

  /**
   * Create the HttpPost with the body including the requied parameters as per the OAuth flow
   *
   * @param oAuthSettings Settings for OAuth.
   * @param postRequest   HttpPost instance
   */
  protected static HttpPost setRequestParams(OAuthSettings oAuthSettings, HttpPost postRequest)
      throws ErrorException {
    // The 2 is only a starting capacity, and the list grows to hold as many as six entries.
    List<NameValuePair> params = new ArrayList(2);
    // Flows other than BROWSER and CLIENT_CREDENTIALS add no grant parameters, so their body holds
    // at most the scope.
    if (OAuthFlow.BROWSER == oAuthSettings.m_authFlow) {
      params.add(new BasicNameValuePair(GRANT_TYPE_KEY, BROWSER_CRED_GRANT));
      // The client ID needs to be the same value used in Auth Code Request parameter.
      params.add(new BasicNameValuePair(CLIENT_ID_KEY, oAuthSettings.m_authClientID));
      params.add(new BasicNameValuePair(CODE, oAuthSettings.m_code));
      params.add(new BasicNameValuePair(REDIRECT_URI, oAuthSettings.m_redirectUri));
      params.add(new BasicNameValuePair(CODE_VERIFIER, oAuthSettings.m_codeVerifier));
      if (null != oAuthSettings.m_authClientSecret) {
        params.add(new BasicNameValuePair(CLIENT_SECRET_KEY, oAuthSettings.m_authClientSecret));
      }
    } else if (OAuthFlow.CLIENT_CREDENTIALS == oAuthSettings.m_authFlow) {
      params.add(new BasicNameValuePair(GRANT_TYPE_KEY, CLIENT_CRED_GRANT));

      // A JWT assertion takes precedence over the auth source. When it is used, no client secret
      // is sent, whichever source is configured.
      if (oAuthSettings.m_OAuthUseJWTAssertion) {
        params.add(new BasicNameValuePair(CLIENT_ID_KEY, oAuthSettings.m_authClientID ));
        params.add(new BasicNameValuePair(CLIENT_ASSERTION_TYPE_KEY, CLIENT_ASSERTION_TYPE_DEFAULT));
        params.add(new BasicNameValuePair(CLIENT_ASSERTION_KEY, oAuthSettings.m_OAuthClientAssertion));
      } else if (oAuthSettings.m_authSource == OAuthSettings.OAuthSource.AZURE){
        params.add(new BasicNameValuePair(CLIENT_ID_KEY, oAuthSettings.m_authClientID));
        params.add(new BasicNameValuePair(CLIENT_SECRET_KEY, oAuthSettings.m_authClientSecret));
      }  else if (oAuthSettings.m_authSource == OAuthSettings.OAuthSource.AWS) {
        // For this source the credentials go in an HTTP Basic header, base64 of "id:secret",
        // rather than in the form body, so the body holds only the grant type and the optional
        // scope.
        String token = oAuthSettings.m_authClientID + ":" + oAuthSettings.m_authClientSecret;
        String encodedToken = new String(Base64.encodeBase64(token.getBytes()));
        postRequest.addHeader("Authorization", "Basic " + encodedToken);
      } else if (oAuthSettings.m_authSource == OAuthSettings.OAuthSource.STANDARD) {
        params.add(new BasicNameValuePair(CLIENT_ID_KEY, oAuthSettings.m_authClientID));
        params.add(new BasicNameValuePair(CLIENT_SECRET_KEY, oAuthSettings.m_authClientSecret));
        if (null != oAuthSettings.m_authAudience && !oAuthSettings.m_authAudience.isEmpty()) {
          params.add(new BasicNameValuePair(AUDIENCE_KEY, oAuthSettings.m_authAudience));
        }
      }
    }
    // The scope is appended for every flow whenever it is non-null, including an empty string.
    if (null != oAuthSettings.m_authScope) {
      params.add(new BasicNameValuePair(SCOPE_KEY, oAuthSettings.m_authScope));
    }
    try {
      postRequest.setEntity(new UrlEncodedFormEntity(params, UTF_8_CHARSET));
    } catch (Exception e) {
      throw DSDriver.s_CommonMessages.<ErrorException> createGeneralException(
          CommonJDBCMessageKey.FAILURE_OAUTH_REQUEST.name(),
          new String[] { e.getMessage(), e.getCause().toString() });
    }
    return postRequest;
  }

  /**
   * Execute an OAuth HTTP request. If server returns HTTP error retry based on error settings and OAuth settings.
   *
   * @param settings Settings for the Hive JDBC connection.
   * @param serverURI Server URI for OAuth request.
   * @param oauthRequest Http request use for making the call.
   * @param logger Logger instance.
   */
  public static String executeRequestWithRetry(HiveJDBCSettings settings, URI serverURI, HttpRequestBase oauthRequest , ILogger logger) throws ErrorException {
    LogUtilities.logFunctionEntrance(logger, serverURI, oauthRequest );
    OAuthSettings oAuthSettings = settings.m_oAuthSettings;
    SSLSettings sslSetttings = oAuthSettings.m_tokenEndpointSSLSettings;
    HttpResponse tokenResponse = null;
    String responseData = null;
    HttpClient client = null;
    // A local copy, so the doubling below stays inside this call.
    int retryTimeSeconds = m_retryAfterTimeSeconds;
    Instant startTime = Instant.now();
    // The SSL socket factory comes from the settings for the token endpoint and is tied to the
    // request host.
    SSLSocketFactory sslSocketFactory = CommonUtils.getSocketFactory(serverURI.getHost(), sslSetttings);
    // The setting is in minutes. For example, 5 gives 300000 milliseconds for each of the connect,
    // connection-request and socket timeouts.
    int timeoutLimit = settings.m_oAuthHTTPRetryTimeout * SECONDS * MILLISECONDS;
    LogUtilities.logDebug("Timeout for OAuth HTTP request is " + timeoutLimit + " minutes.", logger);


    RequestConfig.Builder builder = RequestConfig.custom().
            setConnectTimeout(timeoutLimit)
            .setConnectionRequestTimeout(timeoutLimit)
            .setSocketTimeout(timeoutLimit)
            .setCookieSpec(CookieSpecs.STANDARD);
    HttpClientBuilder httpClientBuilder = HttpClientBuilder.create().
            setSSLSocketFactory(sslSocketFactory);
    // The proxy is used only when it is enabled, the cloud-fetch proxy override is off, and the
    // request host is not in the bypass list.
    boolean useProxy = settings.m_proxySettings.m_useProxy  && !(settings.m_proxySettings.m_disableProxyForCloudFetch) && !(CommonUtils.isHostInProxyBypassList(settings.m_proxySettings, oauthRequest));
    if(useProxy){
      LogUtilities.logDebug("Proxy is enabled for OAuth HTTP request.", logger);
      ProxySettings proxySettings = settings.m_proxySettings;
      HttpHost httpProxy = new HttpHost(proxySettings.m_proxyHost, proxySettings.m_proxyPort);
      if (proxySettings.m_proxyAuth == ProxySettings.ProxyAuthentication.BASIC) {
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // The Basic credentials are scoped to the proxy host and port only, so they are not
        // offered to the token server.
        credentialsProvider.setCredentials(
                new AuthScope(proxySettings.m_proxyHost, proxySettings.m_proxyPort),
                new UsernamePasswordCredentials(proxySettings.m_proxyUid, proxySettings.m_proxyPwd));
        httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
      }
      builder.setProxy(httpProxy);
    }

    RequestConfig requestConfig = builder.build();

    client = httpClientBuilder.setDefaultRequestConfig(requestConfig)
            .build();
    try {
    do {
      try {
        if (!settings.m_enableOAuthHTTPErrorTesting) {
          RequestConfig callerConfig = oauthRequest.getConfig();
          // In HttpClient 4 a config on the request replaces the client default completely.
          // Copying the default keeps the timeouts and proxy, and carries over the caller's
          // redirect choice, where a null caller config means redirects stay enabled.
          oauthRequest.setConfig(RequestConfig.copy(requestConfig)
              .setRedirectsEnabled(callerConfig == null || callerConfig.isRedirectsEnabled()).build());
          tokenResponse = client.execute(oauthRequest);
          responseData = EntityUtils.toString(tokenResponse.getEntity());
        } else {
          LogUtilities.logWarning(
              "EnableOAuthHTTPErrorTesting is enabled. Dummy HTTP response for testing purposes.", logger);
          // Test mode never contacts the server. It produces a synthetic 502 with no body, so
          // responseData stays null and only the retry and error paths run.
          tokenResponse = new DefaultHttpResponseFactory().newHttpResponse(
              new BasicStatusLine(HttpVersion.HTTP_1_1, HttpStatus.SC_BAD_GATEWAY,
                  "Dummy HTTP response for testing purposes"),
              null);
        }
      } catch (Exception e) {
        // Transport failures such as timeouts or refused connections throw at once and are not
        // retried. Only HTTP status codes go through the retry logic.
        throw DSDriver.s_CommonMessages.<ErrorException> createGeneralException(
                  CommonJDBCMessageKey.FAILURE_OAUTH_REQUEST.name(),
                  new String[] { e.getMessage(), (e.getCause() == null) ? "": e.getCause().toString()  });
      }
      if (tokenResponse != null) {
        int httpResponseStatusCode = tokenResponse.getStatusLine().getStatusCode();
        LogUtilities.logWarning("Got response code " + httpResponseStatusCode, logger);

        // These four 2xx codes end the loop. The response is then handed to checkResponse.
        if (httpResponseStatusCode == HttpStatus.SC_OK ||
            httpResponseStatusCode == HttpStatus.SC_CREATED ||
            httpResponseStatusCode == HttpStatus.SC_ACCEPTED ||
            httpResponseStatusCode == HttpStatus.SC_NO_CONTENT ) {
          break;
        }

        // Membership is checked against the retriable-code setting as text, so the code is turned
        // into a string first. A code that is not listed stops retrying after one attempt.
        if (!settings.m_oAuthRetriableHttpCode.contains(String.valueOf(httpResponseStatusCode))) {
          LogUtilities.logWarning("OAuth HTTP request for token was unsuccessful. Received HTTP status code " + httpResponseStatusCode, logger);
          LogUtilities.logWarning("This HTTP status code is not listed in triable HTTP code setting. This request will not be retried", logger);
          if (settings.m_enableOAuthHTTPErrorTesting) {
            throw HiveJDBCCommonDriver.s_HiveMessages.<ErrorException> createGeneralException(
                CommonJDBCMessageKey.FAILURE_OAUTH_REQUEST.name(),
                "This HTTP status code is not listed in triable HTTP code setting. This request will not be retried");
          }
          break;
        }

        LogUtilities.logWarning("OAuth HTTP request for token was unsuccessful. Received HTTP status code " + httpResponseStatusCode +
            " Retrying HTTP request.", logger);
        // Wait as long as the Retry-After header says, otherwise back off from the default delay.
        Header retryAfter = tokenResponse.getFirstHeader(RETRY_AFTER_HEADER_IN_SECONDS);
        try {
          if (retryAfter == null) {
            LogUtilities.logWarning("Got Http Retry-After header null when executing OAuth HTTP request for token . ", logger);
            LogUtilities.logWarning("Retrying HTTP request after " + retryTimeSeconds + " seconds for OAuth token  ", logger);
            // With no header, the wait doubles after each attempt: 30, 60, 120 seconds and so on,
            // starting from m_retryAfterTimeSeconds.
            Thread.sleep(retryTimeSeconds * 1000);
            retryTimeSeconds = retryTimeSeconds * 2;
          } else {
            LogUtilities.logWarning("Received succesfully Http Retry-After header  when executing OAuth HTTP request for token . ", logger);
            int retryTimeInSeconds;
            try {
              // Only an integer number of seconds is understood. An HTTP-date or other text falls
              // back to the current backoff value, which is then not doubled.
              retryTimeInSeconds = Integer.valueOf(retryAfter.getValue());
            } catch (NumberFormatException numberFormatException) {
              retryTimeInSeconds = retryTimeSeconds;
            }
            LogUtilities.logWarning("Retrying HTTP request after " + retryTimeInSeconds+ " seconds for OAuth HTTP request for token  ", logger);
            Thread.sleep(retryTimeInSeconds * MILLISECONDS);
          }
        } catch (InterruptedException interruptedException) {
          LogUtilities.logWarning("Thread interrupted while waiting for http retry: " + interruptedException.getMessage(), logger);
          // Restores the interrupt flag so that callers can still see the interruption. The last
          // response then goes to checkResponse.
          Thread.currentThread().interrupt();
          break;
        }
      }
      // If m_oAuthHTTPRetryTimeout is 0 then it retries forever until server send 200 response.
    } while (0 == settings.m_oAuthHTTPRetryTimeout || timeLapsed(startTime, logger) <= settings.m_oAuthHTTPRetryTimeout);
    } finally {
      // The client is always closed here, whether the loop ends by break, by timeout or by an
      // exception.
      closeClient(client, logger);
    }
    // After a timeout the last non-success response is checked, so the caller gets that status as
    // an error.
    checkResponse(tokenResponse,responseData,logger);
    return responseData;
  }

  private static HttpPost setTokenRequestParams(OAuthSettings oAuthSettings, HttpPost postRequest) throws ErrorException {
    List<NameValuePair> params = new ArrayList(2);
    // The grant type value is also the form field name that carries the refresh token.
    String grantType = "refresh_token";
    params.add(new BasicNameValuePair(GRANT_TYPE_KEY, grantType));
    params.add(new BasicNameValuePair(grantType, oAuthSettings.m_refreshToken));
    params.add(new BasicNameValuePair(CLIENT_ID_KEY, oAuthSettings.m_authClientID));
    // The secret is optional here, so public clients can refresh with only a client ID.
    if (oAuthSettings.m_authClientSecret!= null) {
      params.add(new BasicNameValuePair(CLIENT_SECRET_KEY, oAuthSettings.m_authClientSecret));
    }

    if (null != oAuthSettings.m_authScope) {
      params.add(new BasicNameValuePair(SCOPE_KEY, oAuthSettings.m_authScope));
    }
    try {
      postRequest.setEntity(new UrlEncodedFormEntity(params, UTF_8_CHARSET));
    } catch (Exception e) {
      throw DSDriver.s_CommonMessages.<ErrorException> createGeneralException(
          CommonJDBCMessageKey.FAILURE_OAUTH_REQUEST.name(),
          new String[] { e.getMessage(), e.getCause().toString() });
    }
    return postRequest;
  }

  /**
   * Caches the access and refresh tokens in the cache.
   * @param oAuthSettings Settings for OAuth.
   * @param refreshTokenCache refreshTokenCache
   * @param refreshTokenCacheKey  refreshTokenCacheKey
   * @param accessTokenCache accessTokenCache
   * @param accessTokenCacheKey accessTokenCacheKey
   * @param logger Logger instance.
   */
  public static void cacheToken(OAuthSettings oAuthSettings, OAuthTokenCache refreshTokenCache, String refreshTokenCacheKey,
                                OAuthTokenCache accessTokenCache, String accessTokenCacheKey, ILogger logger) throws ErrorException {
    String accessToken = oAuthSettings.m_accessToken;
    String refreshToken = oAuthSettings.m_refreshToken;
    // Seconds left until m_expiryTime, clamped to zero. For example, 90.5 seconds ahead gives 90,
    // and a past expiry gives 0.
    long timeToExpirySeconds = (oAuthSettings.m_expiryTime - System.currentTimeMillis())/1000 > 0 ? (oAuthSettings.m_expiryTime - System.currentTimeMillis())/1000 : 0;
    LogUtilities.logFunctionEntrance(logger);
    // An access token that has already expired, or has no remaining whole second, is not cached.
    if (accessToken != null && !accessToken.isEmpty() && timeToExpirySeconds != 0) {
      LogUtilities.logDebug("Caching the access token.", logger);
      accessTokenCache.getTokenCache().setValue(accessTokenCacheKey, accessToken, timeToExpirySeconds);
    }

    // The refresh token is cached whenever it is non-empty, whatever the access token's state.
    if (refreshToken != null && !refreshToken.isEmpty()) {
      LogUtilities.logDebug("Caching  the refresh token.", logger);
      long refreshTokenExpirySeconds    = Instant.now().getEpochSecond() * 2;
      refreshTokenCache.getTokenCache().setValue(refreshTokenCacheKey, refreshToken, refreshTokenExpirySeconds);
    }
  }

  /**
   * Parses the token response. Populates the corresponding OAuth settings values.
   * @param tokenResponse Response from the OAuth server.
   * @param oAuthSettings Settings for OAuth.
   * @param logger Logger instance.
   * @return <code>true</code> if an access token was found; otherwise an
   * exception is thrown.
   */
  public static boolean parseTokenResponse(String tokenResponse,  OAuthSettings oAuthSettings, ILogger logger)
      throws ErrorException {
    ObjectMapper mapper = new ObjectMapper();
    JsonNode currentNode = null;
    try {
      // Convert the token response to JsonNode.
      currentNode = mapper.readTree(tokenResponse);
    } catch (IOException e) {
      ErrorException ex = DSDriver.s_CommonMessages.<ErrorException> createGeneralException(
          CommonJDBCMessageKey.ERROR_PARSING_JSON_RESPONSE.name(), e.getMessage());
      ex.initCause(e);
      throw ex;
    }

    // Only the access token is required. The other fields are optional and update the settings
    // only when they are present.
    JsonNode currentToken = currentNode.get(JSON_ACCESS_TOKEN_KEY);
    if (currentToken != null) {
      // Access token found.
      oAuthSettings.m_accessToken = currentToken.asText();

      // When the reply has no refresh_token, the refresh token already in the settings is kept
      // rather than cleared.
      JsonNode refreshToken = currentNode.get(JSON_REFRESH_TOKEN_KEY);
      if (refreshToken != null) {
        // Refresh token present use it.
        oAuthSettings.m_refreshToken = refreshToken.asText();
      }
      JsonNode expiryNode = currentNode.get(EXPIRY_TIME_KEY);
      int expiryTimeLocal;
      int expiryTimeAvailable;
      if (expiryNode!= null) {
        // asInt gives 0 for a value that is not numeric, which then falls into the expired branch
        // below.
        expiryTimeLocal = expiryNode.asInt();
        if (oAuthSettings.m_tokenExpiryBuffer < expiryTimeLocal) {
          expiryTimeAvailable = expiryTimeLocal - oAuthSettings.m_tokenExpiryBuffer;
        } else {
          expiryTimeAvailable = EXPIRED_TOKEN_SECONDS;
        }
        // This warning fires only when the remaining lifetime is zero, so it prints 0 as the token
        // expiry time rather than the server's value.
        if (expiryTimeAvailable == EXPIRED_TOKEN_SECONDS) {
          LogUtilities.logWarning("Token expiry buffer " + String.valueOf(oAuthSettings.m_tokenExpiryBuffer) +
              " is greater than the token expiry time " + expiryTimeAvailable + ". A new token will be requested. ", logger);
        }
        long expiryTimeMillis = System.currentTimeMillis() + ((long) expiryTimeAvailable * MILLISECONDS);
        // When expires_in is absent, this line is skipped and the previous m_expiryTime stays in
        // place.
        oAuthSettings.m_expiryTime = expiryTimeMillis;
      }
      return true;
    } else {
      throw DSDriver.s_CommonMessages.<ErrorException> createGeneralException(
          CommonJDBCMessageKey.ERROR_PARSING_JSON_RESPONSE.name(),
          "No access token found in response.");
    }
  }
  private static int timeLapsed(Instant startTime, ILogger logger) {
    Instant endTime = Instant.now();
   // Calculate the time taken in minutes
    Duration timeTaken = Duration.between(startTime, endTime);
    // Truncates to whole minutes, so with a 2-minute timeout the loop keeps retrying until a full
    // 3 minutes have passed.
    int timeInMintues = (int)timeTaken.toMinutes();
    LogUtilities.logWarning("Time lapsed for this http request is " + timeInMintues + " minutes.", logger);
    return timeInMintues;
  }

  static void closeClient(HttpClient client, ILogger logger) {
    try {
      // Only clients that implement Closeable are closed. A failure to close is logged at debug
      // level and not thrown.
      if (client instanceof Closeable) {
        ((Closeable) client).close();
      }
    } catch (IOException e) {
      LogUtilities.logDebug("Failed to close HTTP client: " + e.getMessage(), logger);
    }
  }

  static boolean isResponseTypeSupported(String jsonString) {
    try {
      JsonNode types = new ObjectMapper().readTree(jsonString).get(JSON_RESPONSE_TYPE_KEY);
      // Handles both a JSON array, checking each element for "code", and a single string value.
      if (types != null && types.isArray()) {
        for (JsonNode type : types) {
          if (SUPPORTED_RESPONSE_TYPE.equals(type.asText())) {
            return true;
          }
        }
      }
      return types != null && SUPPORTED_RESPONSE_TYPE.equals(types.asText());
    } catch (IOException e) {
      // A discovery body that is not JSON counts as not supporting the code response type.
      return false;
    }
  }

}
