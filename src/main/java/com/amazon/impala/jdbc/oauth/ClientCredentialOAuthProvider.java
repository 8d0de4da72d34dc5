/*
 * Requests an OAuth access token with the client credentials grant and installs it as a bearer
 * Authorization header. obtainAccessToken does nothing when hasValidDatabricksToken reports true.
 * Otherwise it calls clientCredentialOAuth, which checks the authorization URL through
 * OAuthUtil.getServerURI, posts a form built by setRequestParams and reads access_token and
 * expires_in from the JSON reply. The token is stored in the OAuth settings and passed through
 * decodeAndExchangeAccessToken before the header is added, so the header carries the token as it
 * stands after that step.
 */
package com.amazon.impala.jdbc.oauth;

import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.jdbc.common.OAuthSettings;
import com.amazon.impala.jdbc.common.SSLSettings;
import com.amazon.impala.jdbc.core.DSDriver;
import com.amazon.impala.jdbc.exceptions.CommonJDBCMessageKey;
import com.amazon.impala.jdbc42.internal.apache.commons.codec.binary.Base64;
import com.amazon.impala.jdbc42.internal.apache.http.NameValuePair;
import com.amazon.impala.jdbc42.internal.apache.http.client.config.RequestConfig;
import com.amazon.impala.jdbc42.internal.apache.http.client.entity.UrlEncodedFormEntity;
import com.amazon.impala.jdbc42.internal.apache.http.client.methods.HttpPost;
import com.amazon.impala.jdbc42.internal.apache.http.message.BasicNameValuePair;
import com.amazon.impala.jdbc42.internal.apache.thrift.TException;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class ClientCredentialOAuthProvider extends OauthProvider {

  /**
   * Form field names and the grant value for the token POST; the two assertion keys are sent only
   * when JWT assertion is enabled.
   */
  private final String CLIENT_ASSERTION_TYPE_KEY = "client_assertion_type";
  private final String CLIENT_ASSERTION_KEY = "client_assertion";
  private final String CLIENT_CRED_GRANT = "client_credentials";

  public ClientCredentialOAuthProvider(HiveJDBCSettings settings, ILogger logger)
      throws ErrorException {
    super(settings, logger);
    LogUtilities.logFunctionEntrance(m_logger);
  }

  @Override
  public void obtainAccessToken() throws TException {
    LogUtilities.logFunctionEntrance(m_logger);
    try {
      if (hasValidDatabricksToken()) {
        // If the cached value has not expired, no need to do anything.
        return;
      }
      // Without the test override flag, the token endpoint overwrites the authorization URL in
      // m_settings.m_oAuthSettings; with the flag set, the configured authorization URL is left as
      // it is.
      if (!m_settings.m_enableTestOverrideAuthorizationUrl) {
        // Set the Authentication url as the Token URL for AWS/AZURE OAuth
        m_settings.m_oAuthSettings.m_authorizationUrl =
            m_settings.m_oAuthSettings.m_Oauth2TokenEndpoint;
      }
      m_settings.m_oAuthSettings.m_accessToken = clientCredentialOAuth();
      decodeAndExchangeAccessToken(m_oAuthSettings.m_enableMandatoryTokenExchange);
      // TOKEN_TYPE_BEARER ends with a space, so a token abc gives the header value "Bearer abc".
      addCustomOAuthHeader(OAuthAPIConstants.AUTHORIZATION_KEY,
          OAuthAPIConstants.TOKEN_TYPE_BEARER + m_oAuthSettings.m_accessToken);
    } catch (ErrorException ex) {
      String detailedErrorExceptionMessage = getDetailedErrorExceptionMessage(ex);
      // The TException keeps the ErrorException's cause, not the ErrorException itself.
      throw new TException(detailedErrorExceptionMessage, ex.getCause());
    }
  }
  /**
   * Builds the token form. grant_type always comes first, and the first matching case decides the
   * credentials. JWT assertion takes precedence over any OAuth source. AZURE and STANDARD send
   * client_id and client_secret as form fields. AWS sends them only as a Basic header, so id abc
   * and secret xyz give "Basic YWJjOnh5eg==". Any other source sends no credentials. scope is
   * added whenever it is non-null, even if it is empty.
   */
  private HttpPost setRequestParams(HttpPost request) throws ErrorException {
    List<NameValuePair> params = new ArrayList<NameValuePair>(2);
    params.add(new BasicNameValuePair(OAuthAPIConstants.GRANT_TYPE_KEY, CLIENT_CRED_GRANT));

    if (m_oAuthSettings.m_OAuthUseJWTAssertion) {
      params.add(new BasicNameValuePair(
          OAuthAPIConstants.CLIENT_ID_KEY, m_oAuthSettings.m_authClientID));
      params.add(new BasicNameValuePair(CLIENT_ASSERTION_TYPE_KEY,
          OAuthAPIConstants.CLIENT_ASSERTION_TYPE_DEFAULT));
      params.add(new BasicNameValuePair(
          CLIENT_ASSERTION_KEY, m_oAuthSettings.m_OAuthClientAssertion));
    } else if (m_oAuthSettings.m_authSource == OAuthSettings.OAuthSource.AZURE) {
      // on Azure
      params.add(new BasicNameValuePair(
          OAuthAPIConstants.CLIENT_ID_KEY, m_oAuthSettings.m_authClientID));
      params.add(new BasicNameValuePair(
          OAuthAPIConstants.CLIENT_SECRET_KEY, m_oAuthSettings.m_authClientSecret));
    } else if (m_oAuthSettings.m_authSource == OAuthSettings.OAuthSource.AWS) {
      // On AWS
      request.addHeader(OAuthAPIConstants.AUTHORIZATION_KEY,
          "Basic " + new String(Base64.encodeBase64(
              (m_oAuthSettings.m_authClientID + ":" + m_oAuthSettings.m_authClientSecret)
                  .getBytes())));
    } else if (m_oAuthSettings.m_authSource == OAuthSettings.OAuthSource.STANDARD) {
      params.add(new BasicNameValuePair(
          OAuthAPIConstants.CLIENT_ID_KEY, m_oAuthSettings.m_authClientID));
      params.add(new BasicNameValuePair(
          OAuthAPIConstants.CLIENT_SECRET_KEY, m_oAuthSettings.m_authClientSecret));
      // add audience parameter if present
      if ( null != m_oAuthSettings.m_authAudience && !m_oAuthSettings.m_authAudience.isEmpty()) {
        // audience is sent only for the STANDARD source, and only when it is non-empty.
        params.add(new BasicNameValuePair(OAuthAPIConstants.AUDIENCE_KEY, m_oAuthSettings.m_authAudience));
      }
    }

    if(null != m_oAuthSettings.m_authScope) {
      params.add(new BasicNameValuePair(OAuthAPIConstants.SCOPE_KEY, m_oAuthSettings.m_authScope));
    }

    try {
      // Encodes the pairs as a UTF-8 urlencoded body, e.g.
      // grant_type=client_credentials&client_id=abc&client_secret=xyz&scope=sql.
      request.setEntity(
          new UrlEncodedFormEntity(params, OAuthAPIConstants.UTF_8_CHARSET));
    } catch (Exception ex) {
      throw DSDriver.s_CommonMessages.createGeneralException(
          CommonJDBCMessageKey.FAILURE_OAUTH_REQUEST.name(), new String[] {
            ex.getMessage(), ex.getCause().toString()
          });
    }
    return request;
  }
  /**
   * Posts the token request and returns its access_token. getServerURI rejects an unacceptable
   * authorization URL with ErrorException before the request object is built.
   */
  private String clientCredentialOAuth() throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger);
    SSLSettings tokenSSLSettings = m_settings.m_oAuthSettings.m_tokenEndpointSSLSettings;
    URI serverURI =
        OAuthUtil.getServerURI(m_oAuthSettings.m_authorizationUrl, m_oAuthSettings.m_OAuth2EnableAuthURLIPRange);

    String response = null;
    HttpPost request = new HttpPost(serverURI);
    request = setRequestParams(request);

    // With redirects disabled, a 3xx reply from the endpoint is returned as is and is not followed
    // to another location.
    request.setConfig(
        RequestConfig.custom()
            .setRedirectsEnabled(false)
            .build());
      response = executeRequestWithRetry(serverURI, request);

      String accessToken =
          OAuthUtil.parseJsonResponse(response, OAuthAPIConstants.ACCESS_TOKEN_KEY);
      // The expiry is recorded from the same reply before the null check below.
      OAuthUtil.setExpiryTime(response, m_oAuthSettings, m_logger);

      // A reply without access_token fails with FAILURE_OAUTH_REQUEST instead of returning null.
      if (null == accessToken) {
        throw DSDriver.s_CommonMessages.createGeneralException(
            CommonJDBCMessageKey.FAILURE_OAUTH_REQUEST.name());
    }

    return accessToken;
  }
}
