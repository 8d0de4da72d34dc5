package com.amazon.impala.hivecommon.api;

import com.amazon.impala.hivecommon.exceptions.TEHttpSSORedirectException;
import com.amazon.impala.jdbc42.internal.apache.http.HttpResponse;
import com.amazon.impala.jdbc42.internal.apache.http.client.CookieStore;
import com.amazon.impala.jdbc42.internal.apache.http.client.HttpClient;
import com.amazon.impala.jdbc42.internal.apache.thrift.transport.TTransportException;
import com.amazon.impala.support.ILogger;

/**
 * TETHttpClient variant used to support SAML SSO.
 */
public class SSOSAMLTHttpClient extends TETHttpClient
{
    /** HTTP Header used to indicate client name to the proxy services for SSO **/
    public static final String SSO_CLIENT_IDENTIFIER = "X-Hive-Client-Identifier";
    /** Dev HTTP Header used to indicate client name to the proxy services for SSO **/
    public static final String SSO_DEV_CLIENT_IDENTIFIER = "X-Client-Identifier";
    private SSOSettings m_ssoSettings;

    /**
     * Creates a SSOSAMLTHttpClient that communicates on the provided URL using |client| as the HTTP
     * API client.
     * @param url the url to contact
     * @param client the HttpClient to communicate with
     * @param settings the TEHTTPSettings to use
     * @param ssoSettings the SSOSettings to use
     * @param cookieStore a persistent storage of cookies between calls
     * @param logger the logger to log with
     * @throws TTransportException if remote URL is null
     */
    public SSOSAMLTHttpClient(
        String url,
        HttpClient client,
        TEHTTPSettings settings,
        SSOSettings ssoSettings,
        CookieStore cookieStore,
        ILogger logger)
        throws TTransportException
    {
        super(url, client, settings, cookieStore, logger);
        m_ssoSettings = ssoSettings;
    }

    /**
     * Utility function for getting just the client identifier header key as string.
     * @param ssoSettings the SSOSettings to use
     * @return client key identifier header
     */
    public static String getClientIdentifierHeaderKey(SSOSettings ssoSettings)
    {
        return (ssoSettings.m_ssoTestingUseDevHeaders ? SSO_DEV_CLIENT_IDENTIFIER : SSO_CLIENT_IDENTIFIER);
    }

    /**
     * Handles an invalid server response code.  In the case where a redirect was intercepted, a TEHttpSSORedirectException
     * is generated and thrown back to a higher level that is expected to catch it.  Otherwise, just calls
     * super.handleErrorResponse(response).
     * @param response the invalid API call response
     * @throws TTransportException if there's a transport error
     */
    @Override
    protected void handleErrorResponse(HttpResponse response) throws TTransportException
    {
        int responseCode = response.getStatusLine().getStatusCode();

        // 302: moved temporarily
        if (m_settings.m_throwDifferentExceptionOnRedirect && (302 == responseCode))
        {
            throw new TEHttpSSORedirectException(response, extractThriftHeaderError(response), getClientIdentifierHeaderKey(m_ssoSettings));
        }
        else
        {
            super.handleErrorResponse(response);
        }
    }
}
