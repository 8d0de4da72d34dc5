/*
 * Static helpers for the OAuth flow: classifying workspace URLs by host suffix, vetting an
 * authorization URL before a token request, and reading tokens and their lifetimes. getServerURI
 * runs checkInvalidAuthorizationUrl first. That check accepts a URL early when its resolved
 * address is in a trusted IP list, found through isAuthURLEnabled, fetchIPString and ipToBigInt.
 * Otherwise it rejects site-local addresses on Linux when a runtime variable is set, and it
 * rejects metadata-like strings. parseJsonResponse reads top-level JSON fields, and setExpiryTime
 * and isAccessTokenExpired build on it to record or test token expiry.
 */
package com.amazon.impala.jdbc.oauth;

import com.amazon.impala.jdbc.common.OAuthSettings;
import com.amazon.impala.jdbc.core.DSDriver;
import com.amazon.impala.jdbc.exceptions.CommonJDBCMessageKey;
import com.amazon.impala.jdbc.utils.OSUtils;
import com.amazon.impala.jdbc42.internal.apache.commons.codec.binary.Base64;
import com.amazon.impala.jdbc42.internal.fasterxml.jackson.databind.JsonNode;
import com.amazon.impala.jdbc42.internal.fasterxml.jackson.databind.ObjectMapper;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;

import java.io.IOException;
import java.math.BigInteger;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.regex.Pattern;

public class OAuthUtil {
  private static final String IP_LIST_SPLIT_KEY = "-";
  private static final String METADATA_ERROR_DESC ="Invalid metadata access";
  private static final String LOCAL_ADDRESS_ERROR_DESC = "Invalid local Address";
  private static final String IP_RANGE_PARSE_ERROR = "Invalid IP range parsed";

  /**
   * This function tells if the given URL is for Azure, this is done by checking the suffix of the
   * URL
   *
   * @param url
   * @return true if the URL ends with one of the Azure Databricks host suffixes
   */
  public static boolean IsUrlAzureCloud(String url) {
    if (url != null && (url.endsWith(OAuthAPIConstants.DATABRICKS_AZURE_NET_HOSTSUFFIX)
        || url.endsWith(OAuthAPIConstants.DATABRICKS_AZURE_CN_HOSTSUFFIX)
        || url.endsWith(OAuthAPIConstants.DATABRICKS_AZURE_US_HOSTSUFFIX))) {
      return true;
    }
    return false;
  }

  /**
   * This function tells if the given URL is for AWS or GCP, this is done by checking the suffix of
   * the URL
   *
   * @param url
   * @return true if the URL ends with .databricks.com, .cloud.databricks.us,
   * .cloud.databricks.mil or .gcp.databricks.com
   */
  public static boolean IsUrlAWS_GCP(String url) {
    if (url != null && (url.endsWith(OAuthAPIConstants.DATABRICKS_AWS_HOSTSUFFIX)
        || url.endsWith(OAuthAPIConstants.DATABRICKS_AWS_GOV_HOSTSUFFIX)
        || url.endsWith(OAuthAPIConstants.DATABRICKS_AWS_GOV_DOD_HOSTSUFFIX)
        || url.endsWith(OAuthAPIConstants.DATABRICKS_GCP_HOSTSUFFIX))) {
      return true;
    }
    return false;
  }

  /**
   * Validates the URL first, then converts it. Any URL or URI syntax error becomes
   * FAILURE_OAUTH_REQUEST carrying the exception message.
   */
  public static URI getServerURI(String authorizationUrl, List<String> ipList)
      throws ErrorException {
    URL urlObj = null ;
    checkInvalidAuthorizationUrl(authorizationUrl, ipList);

    try {
      urlObj = new URL(authorizationUrl);
      return urlObj.toURI();
    } catch (Exception ex) {
      throw DSDriver.s_CommonMessages.createGeneralException(
          CommonJDBCMessageKey.FAILURE_OAUTH_REQUEST.name(), new String[] {ex.getMessage()});
    }
  }

  /**
   * Failures are collected instead of stopping at the first one: each check may set isError, and
   * later failures overwrite errorDescr. The thrown message therefore holds the description of the
   * last failing check. Only a match in the trusted list ends the checks early.
   */
  public static void checkInvalidAuthorizationUrl(String authorizationUrl,List<String> ipList) throws ErrorException {
    String errorDescr = "";
    Boolean isError = false;
    if (null == authorizationUrl) {
      isError = true;
    }

    /**
     * If the URL's IP address is in the configured list of trusted IPs or IP ranges, the URL is
     * accepted without further checks.
     */
    try {
      boolean validIP = false;
      if (null != ipList && ipList.size() > 0) {
        validIP = isAuthURLEnabled(authorizationUrl, ipList);
      }
      // An address in the trusted list skips both the site-local check and the metadata check
      // below.
      if (validIP) {
        return;
      }
    }
    catch (UnknownHostException | MalformedURLException ex) {
      // A resolution or parse failure here flags an error, but the remaining checks still run.
      errorDescr = ex.getMessage();
      isError = true;
    }

    /**
     *  On Linux inside a Databricks runtime, URLs that resolve to a site-local address
     *  are rejected.
     */
    try {
     String env = System.getenv(OAuthAPIConstants.DATABRICKS_RUNTIME_ENV);
      InetAddress inet = Inet6Address.getByName(new URL(authorizationUrl).getHost());
      if (OSUtils.isLinux() && env != null && inet.isSiteLocalAddress()) {
        errorDescr = LOCAL_ADDRESS_ERROR_DESC;
        isError = true;
      }
    } catch (UnknownHostException | MalformedURLException ex) {
      isError = true;
      errorDescr = OAuthAPIConstants.URL_ERROR_DESC;
    }

    // wildcard match for invalid urls
    Pattern pattern = Pattern.compile(OAuthAPIConstants.INVALID_AUTHORIZATION_URL_STRINGS, Pattern.CASE_INSENSITIVE);
    // find() matches anywhere in the URL and ignores case, so a host or path containing METADATA
    // is rejected too.
    if (authorizationUrl != null && pattern.matcher(authorizationUrl).find()) {
      errorDescr = METADATA_ERROR_DESC;
      isError = true;
    }

    if (isError) {
      throw DSDriver.s_CommonMessages
              .createGeneralException(CommonJDBCMessageKey.AUTHORIZATIONN_URL_ERROR.name(), errorDescr);
    }
  }

  public static boolean isAuthURLEnabled(String authorizationUrl, List<String> ipList) throws UnknownHostException, ErrorException, MalformedURLException {
    String ipAddress = fetchIPString(authorizationUrl);
    BigInteger ip = ipToBigInt(ipAddress);

    for(String rangeEntry: ipList){
      if (rangeEntry.contains(IP_LIST_SPLIT_KEY)){
        String[] rangeStrings = rangeEntry.split(IP_LIST_SPLIT_KEY);
        // An entry that does not split into exactly two parts, such as one with two dashes, fails
        // the whole check with IP_RANGE_PARSE_ERROR.
        if(rangeStrings.length != 2){
          throw DSDriver.s_CommonMessages
                  .createGeneralException(CommonJDBCMessageKey.AUTHORIZATIONN_URL_ERROR.name(), IP_RANGE_PARSE_ERROR);
        }
        BigInteger startIP = ipToBigInt(rangeStrings[0]);
        BigInteger endIP = ipToBigInt(rangeStrings[1]);
        BigInteger startRangeID = startIP.min(endIP);
        BigInteger endRangeID = startIP.max(endIP);
        // compareTo != 1 means start <= ip and != -1 means end >= ip, so both ends of the range
        // are inclusive.
        if(startRangeID.compareTo(ip) !=1 && endRangeID.compareTo(ip)!=-1){
          return true;
        }
      }else {
        if(ipToBigInt(rangeEntry).compareTo(ip) == 0){
          return true;
        }
      }

    }
    return false;
  }
  public static String fetchIPString(String authorizationUrl) throws UnknownHostException {
    try{
      authorizationUrl = Inet6Address.getByName(new URL(authorizationUrl).getHost()).getHostAddress();
    }catch(MalformedURLException ex){
      return authorizationUrl;
    }
    return authorizationUrl;
  }
  public static BigInteger ipToBigInt(String ip) throws UnknownHostException, ErrorException {
    byte[] source = Inet6Address.getByName(ip).getAddress();
    return new BigInteger(1,source);
  }

  /**
   * Sets the absolute time in milliseconds when the access token expires.
   *
   * @param jsonResponse JSON string response containing the expires_in field.
   */
  public static void setExpiryTime(String jsonResponse, OAuthSettings oauthSettings, ILogger m_logger)
      throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger);
    // A reply without expires_in leaves the previously stored expiry unchanged.
    String expiresIn = parseJsonResponse(jsonResponse.toString(), OAuthAPIConstants.EXPIRY_TIME_KEY);
    if (null == expiresIn) {
      return;
    }
    // A non-integer value throws NumberFormatException, which is not caught here.
    int expirationTime = Integer.valueOf(expiresIn);

    int expiryTimeInSecond;
    // For example, expires_in 3600 with a 300 second buffer stores now plus 3,300,000 ms. A buffer
    // of 3600 or more stores the current time, so the token is treated as already due.
    if (oauthSettings.m_tokenExpiryBuffer < expirationTime) {
      expiryTimeInSecond = expirationTime - oauthSettings.m_tokenExpiryBuffer;
    } else {
      LogUtilities.logWarning(
          "Token expiry buffer "
              + String.valueOf(oauthSettings.m_tokenExpiryBuffer)
              + " is greater than the token expiry time "
              + expirationTime
              + ". A new token will be requested.",
          m_logger);
      expiryTimeInSecond = OAuthAPIConstants.EXPIRED_TOKEN_SECONDS;
    }

    // Current timestamp in milliseconds + expiry timestamp less buffer in milliseconds
    oauthSettings.m_expiryTime = System.currentTimeMillis() + (expiryTimeInSecond * 1000L);
  }

  /**
   * Returns the text of a top-level field, or null when the field is absent; a number comes back
   * as its text, so 3600 becomes "3600". Malformed JSON raises ERROR_PARSING_JSON_RESPONSE with
   * the parse error as its cause.
   */
  protected static String parseJsonResponse(String response, String paramName)
      throws ErrorException {
    ObjectMapper mapper = new ObjectMapper();
    JsonNode rootNode = null;
    try {
      rootNode = mapper.readTree(response);
    } catch (IOException e) {
      ErrorException ex =
          DSDriver.s_CommonMessages.createGeneralException(
              CommonJDBCMessageKey.ERROR_PARSING_JSON_RESPONSE.name(), e.getMessage());
      ex.initCause(e);
      throw ex;
    }
    JsonNode objNode = rootNode.get(paramName);
    if (objNode != null) {
      return objNode.asText();
    }
    return null;
  }

  /**
   * Decodes the JWT payload, which is the second dot-separated part, and compares its exp claim in
   * epoch seconds with now plus the buffer. For example, exp 1000, now 900 and buffer 120 give
   * 1020, so the token counts as expired. A null token, fewer than two parts, bad JSON, or a
   * missing or non-numeric exp all return true.
   */
  public static boolean isAccessTokenExpired(String jwtToken, int bufferTimeInSeconds) {
    if (jwtToken == null) {
      return true;
    }
    String[] parts = jwtToken.split("\\.");
    if (parts.length < 2) {
      return true;
    }
    String encodedHeader = parts[0];
    String encodedBody = parts[1];
    Base64 base64Url = new Base64(true);
    String header = new String(base64Url.decode(encodedHeader));
    String body = new String(base64Url.decode(encodedBody));
    try {
      String expValue = parseJsonResponse(body, "exp");
      long currentTime = System.currentTimeMillis() / 1000 + bufferTimeInSeconds;
      long expTimeLong = Long.parseLong(expValue);
      if (expTimeLong <= currentTime) {
        return true;
      } else {
        return false;
      }
    } catch (ErrorException | NumberFormatException e) {
      return true;
    }
  }
}
