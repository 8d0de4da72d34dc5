/*
 * Thrift transport that carries each Thrift message as an HTTP POST. write only buffers bytes.
 * flush sends the buffer through the supplied HttpClient or, when there is none, through an
 * HttpURLConnection, and then leaves the response body in m_inputStream, which read serves until
 * the next flush. Request headers, the User-Agent, retry rules, error emulation and the OAuth flag
 * all come from the shared TEHTTPSettings. A non-200 status becomes an exception: a retry
 * exception when a retry rule matches, a token-expiration exception for an expired OAuth token, or
 * otherwise a TTransportException whose text is built from server error headers and, optionally,
 * the response body.
 */
package com.amazon.impala.hivecommon.api;

import com.amazon.impala.hivecommon.HttpRetrySettings;
import com.amazon.impala.hivecommon.exceptions.TEHttpRetryException;
import com.amazon.impala.hivecommon.exceptions.TETokenExpirationException;
import com.amazon.impala.jdbc.http.extention.ExtendedHttpClient;
import com.amazon.impala.jdbc42.internal.apache.http.Header;
import com.amazon.impala.jdbc42.internal.apache.http.HeaderIterator;
import com.amazon.impala.jdbc42.internal.apache.http.HttpEntity;
import com.amazon.impala.jdbc42.internal.apache.http.HttpHost;
import com.amazon.impala.jdbc42.internal.apache.http.HttpResponse;
import com.amazon.impala.jdbc42.internal.apache.http.HttpStatus;
import com.amazon.impala.jdbc42.internal.apache.http.client.CookieStore;
import com.amazon.impala.jdbc42.internal.apache.http.client.HttpClient;
import com.amazon.impala.jdbc42.internal.apache.http.client.methods.HttpPost;
import com.amazon.impala.jdbc42.internal.apache.http.cookie.Cookie;
import com.amazon.impala.jdbc42.internal.apache.http.entity.ByteArrayEntity;
import com.amazon.impala.jdbc42.internal.apache.http.impl.cookie.BasicClientCookie;
import com.amazon.impala.jdbc42.internal.apache.http.util.EntityUtils;
import com.amazon.impala.jdbc42.internal.apache.thrift.transport.THttpClient;
import com.amazon.impala.jdbc42.internal.apache.thrift.transport.TTransportException;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class TETHttpClient extends THttpClient
{
	private static final int HTTP_THRIFT_ERR_CODE_UPPER_BOUND         = 600;
	private static final String THRIFT_SERVER_ERROR_HEADER            = "X-ThriftServer-Error-Message";
	private static final String DATABRICKS_SERVER_ERROR_HEADER        = "x-databricks-reason-phrase";
	private static final String TOKEN_ERR_STR                         = "token";
	private static final String TOKEN_EXP_HEADER_MISSING_MSG          = "Authorization related error response returned, but no token expired message received";
	private static final String TOKEN_EXPIRE_ERR_STR                  = "expire";
	private static final String UNKNOWN_HEADER_ERR_MSG                = "Unknown";
	private static final String JWT_ERR_STR = "JWT";

    private URL m_url = null;
    /**
     * Collects bytes from write until flush sends and resets it, so one flush carries exactly what
     * was written since the previous flush.
     */
    private final ByteArrayOutputStream m_requestBuffer = new ByteArrayOutputStream();
    /**
     * Body of the last successful response; read consumes from it, and flush and close replace or
     * close it.
     */
    private InputStream m_inputStream = null;

	// Connect & read timeouts of 0 mean "none".
	private int m_connectTimeout = 0;
	/**
	 * Applied only on the HttpURLConnection path in flush; values of zero or less leave the
	 * connection defaults in place.
	 */
	private int m_readTimeout = 0;

    /**
     * Target handed to HttpClient.execute; it is null when the URL-only constructor is used, and
     * that constructor also leaves m_client null.
     */
    private final HttpHost m_host;
    private final HttpClient m_client;

    protected TEHTTPSettings m_settings;
    private ILogger m_logger;
    private CookieStore m_cookieStore;

    public TETHttpClient(String url) throws TTransportException
    {
        super(url);
        try
        {
            m_url = new URL(url);
            // A null client makes flush take the HttpURLConnection path; this constructor also
            // leaves m_logger and m_cookieStore null.
            m_client = null;
            m_host = null;
            m_settings = new TEHTTPSettings();
        }
        catch (IOException iox)
        {
            throw new TTransportException(iox);
        }
    }

    public TETHttpClient(String url, HttpClient client,
            TEHTTPSettings settings, ILogger logger)
            throws TTransportException
    {
        super(url, client);
        try
        {
            m_logger = logger;
            m_url = new URL(url);
            m_client = client;
            int port = -1 == m_url.getPort() ? m_url.getDefaultPort()
                    : m_url.getPort();
            m_host = new HttpHost(
                    m_url.getHost(),
                    port,
                    m_url.getProtocol());

            m_settings = settings;

        }
        catch (IOException iox)
        {
            throw new TTransportException(iox);
        }
    }

    public TETHttpClient(String url, HttpClient client,
            TEHTTPSettings settings, CookieStore cookieStore, ILogger logger)
            throws TTransportException
    {
        this(url, client, settings, logger);
        // The cookie store is optional; without one, getCookie always returns null and
        // removeCookie does nothing.
        m_cookieStore = cookieStore;
    }

    @Override
    public void close()
    {
        try
        {
            if (null != m_inputStream)
            {
                m_inputStream.close();
                m_inputStream = null;
            }
            // Only an ExtendedHttpClient is closed here and other clients are left open; an
            // IOException is logged rather than thrown.
            if (m_client instanceof ExtendedHttpClient)
            {
                ExtendedHttpClient client = (ExtendedHttpClient) m_client;
                client.close();
            }
        }
        catch (IOException e)
        {
            LogUtilities.logWarning(e, m_logger);
        }
    }

    public String extractThriftHeaderError(HttpResponse response)
    {
        return extractThriftHeaderError(response, false);
    }

    public String extractThriftHeaderError(HttpResponse response, boolean isOAuthError)
    {
        String errMsg = null;
        Header header = response.getFirstHeader(THRIFT_SERVER_ERROR_HEADER);

        if (null == header)
        {
            // The Thrift server error header takes precedence, and this second header is read only
            // when the first is absent.
            header = response.getFirstHeader(DATABRICKS_SERVER_ERROR_HEADER);
        }

        if (null != header)
        {
            errMsg = header.getValue();
        }
        else if (isOAuthError)
        {
            // Only return when this is auth related error
            errMsg = TOKEN_EXP_HEADER_MISSING_MSG;
        }
        else
        {
            // With no error header at all, OAuth errors report that no token-expiry message
            // arrived, and other errors report "Unknown", which createResponseErrorMessage may
            // replace with the body.
            errMsg = UNKNOWN_HEADER_ERR_MSG;
        }

        return createResponseErrorMessage(response, errMsg);
    }

    /**
     * Override the flush() method to send data over plain HTTP
     *
     * @see THttpClient#flush()
     */
    @Override
    public void flush() throws TTransportException
    {
        // With a client, flushUsingHttpClient handles the whole exchange; the code below is the
        // HttpURLConnection path.
        if (null != m_client)
        {
            flushUsingHttpClient();
            return;
        }
        byte[] data = m_requestBuffer.toByteArray();
        // The buffer is reset before sending, so a failed request does not leave its bytes in
        // front of the next message.
        m_requestBuffer.reset();
        try
        {
            // The previous response is closed before the new request and stays null if this
            // request fails, so a later read reports that there is no response.
            if (null != m_inputStream)
            {
                m_inputStream.close();
                m_inputStream = null;
            }
            HttpURLConnection connection = (HttpURLConnection) m_url
                    .openConnection();
            if (m_connectTimeout > 0)
            {
            	connection.setConnectTimeout(m_connectTimeout);
            }
            if (m_readTimeout > 0)
            {
            	connection.setReadTimeout(m_readTimeout);
            }
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type",
                    "application/x-thrift");

            connection.setRequestProperty("Accept", "application/x-thrift");
            connection.setRequestProperty("User-Agent",
                    this.m_settings.m_userAgentEntry);

            Map<String, String> customHeaders = m_settings.getCustomHeaders();
            if (null != customHeaders)
            {
            	// Custom headers are set after the fixed ones and setRequestProperty replaces
            	// existing values, so a custom header can override Content-Type, Accept or
            	// User-Agent.
            	Iterator<Map.Entry<String, String>> headerIter = customHeaders.entrySet().iterator();
            	while (headerIter.hasNext())
            	{
            		Map.Entry<String, String> headerEntry = headerIter.next();
            		connection.setRequestProperty(headerEntry.getKey(), headerEntry.getValue());
            	}
            }

            connection.setDoOutput(true);

            connection.connect();
            connection.getOutputStream().write(data);

            int responseCode = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes, throws with only the code;
            // this path does not consult retry settings or error headers.
            if (responseCode != HttpURLConnection.HTTP_OK)
            {
                throw new TTransportException("HTTP Response code: "
                        + responseCode);
            }
            // The stream is kept open and read lazily through read until the next flush or close.
            m_inputStream = connection.getInputStream();
        }
        catch (IOException iox)
        {
            throw new TTransportException(iox);
        }
    }

    public Cookie getCookie(String cookieName)
    {
        Cookie cookie = null;
        if (m_cookieStore != null)
        {
            for (Cookie cookieIter : m_cookieStore.getCookies())
            {
                // Names match case-insensitively and the first match wins; the result is null when
                // there is no store or no match.
                if (cookieName.equalsIgnoreCase(cookieIter.getName()))
                {
                    cookie = cookieIter;
                    break;
                }
            }
        }
        return cookie;
    }

    public CookieStore getCookieStore()
    {
        return m_cookieStore;
    }

    /**
     * Override the read() method to read data sent over plain HTTP
     * <p>
     * Reads up to len bytes into buffer <code>buf</code>, starting at offset
     * <code>off</code>.
     * </p>
     *
     * @param buf
     *            Array to read into.
     * @param off
     *            Index to start reading at.
     * @param len
     *            Maximum number of bytes to read.
     * @return The number of bytes actually read.
     *
     * @see THttpClient#read(byte[], int, int)
     */
    @Override
    public int read(byte[] buf, int off, int len) throws TTransportException
    {
        if (m_inputStream == null)
        {
            throw new TTransportException("Response buffer is empty, no request.");
        }
        try
        {
            int ret = m_inputStream.read(buf, off, len);
            // End of stream is raised as an exception rather than returned as -1, so callers must
            // not read past the response they expect.
            if (ret == -1)
            {
                throw new TTransportException("No more data available.");
            }
            return ret;
        }
        catch (IOException iox)
        {
            throw new TTransportException(iox);
        }
    }

    /*
     * Remove the named cookie from the cookie store.
     */
    public void removeCookie(String cookieName)
    {
        Cookie cookie = getCookie(cookieName);
        if (null != cookie)
        {
            // Mark the cookie expired by setting its expiry date to now
            BasicClientCookie expiredCookie = new BasicClientCookie(cookie.getName(), cookie.getName());
            expiredCookie.setDomain(cookie.getDomain());
            expiredCookie.setPath(cookie.getPath());

            Date currDate = new Date();
            // The expiring cookie copies the stored cookie's name, domain and path. clearExpired
            // uses this same Date, so an expiry equal to the check instant counts as expired and
            // the cookie is purged.
            expiredCookie.setExpiryDate(currDate);

            m_cookieStore.addCookie(expiredCookie);
            m_cookieStore.clearExpired(currDate);
        }
    }

	/**
	 * Removes a custom header to be sent with the request
	 * @param headerName Name of header to remove
	 * @return Previously set value for header
	 */
	public String removeCustomHeader(String headerName)
	{
		return m_settings.removeCustomHeader(headerName);
	}

	/**
	 * Implements setConnectTimeout from the THttpClient class.
	 *
	 * @see THttpClient#setConnectTimeout(int)
	 */
	@Override
	public void setConnectTimeout(int timeout)
	{
		// Kept here for the HttpURLConnection path and also passed on to the superclass.
		m_connectTimeout = timeout;
		super.setConnectTimeout(timeout);
	}


    /**
     * Set the custom headers to be sent during the request
     * @param headers key value pairs of custom headers
     */
    @Override
    public void setCustomHeaders(Map<String, String> headers)
    {
        // Replaces the whole header map in the settings object, which affects any other transport
        // that holds the same settings.
        m_settings.setCustomHeaders(headers);
    }

    /**
     * Set a specific custom header value to be sent during the request
     * @param headerName Name of header to set
     * @param headerValue Value of header to set
     */
    @Override
    public void setCustomHeader(String headerName, String headerValue)
    {
        m_settings.addCustomHeader(headerName, headerValue);
    }

	/**
	 * Implements setReadTimeout from the THttpClient class.
	 *
	 * @see THttpClient#setReadTimeout(int)
	 */
	@Override
	public void setReadTimeout (int timeout)
	{
		m_readTimeout = timeout;
		super.setReadTimeout(timeout);
	}


    /**
     * Override the write() method to send data over plain HTTP
     *
     * @see THttpClient#write(byte[], int, int)
     */
    @Override
    public void write(byte[] buf, int off, int len)
    {
        // Nothing is sent here; bytes accumulate until flush.
        m_requestBuffer.write(buf, off, len);
    }

    private HttpPost buildPostRequest(byte[] data)
    {
        // getFile gives the path plus the query string; scheme, host and port come from m_host
        // when the request is executed.
        HttpPost post = new HttpPost(m_url.getFile());
        post.setHeader("Content-Type", "application/x-thrift");

        post.setHeader("Accept", "application/x-thrift");
        post.setHeader("User-Agent", m_settings.m_userAgentEntry);

        Map<String, String> customHeaders = m_settings.getCustomHeaders();
        if (null != customHeaders)
        {
        	Iterator<Map.Entry<String, String>> headerIter = customHeaders.entrySet().iterator();
        	while (headerIter.hasNext())
        	{
        		Map.Entry<String, String> headerEntry = headerIter.next();
        		// setHeader replaces any header of the same name, so custom headers override the
        		// fixed ones set above.
        		post.setHeader(headerEntry.getKey(), headerEntry.getValue());
        	}
        }

        post.setEntity(new ByteArrayEntity(data));
        return post;
    }

    private static void consume(final HttpEntity img)
            throws IOException
    {
        if (img == null)
        {
            return;
        }
        // Closing a streaming entity's content releases the underlying connection; a non-streaming
        // entity holds nothing to release.
        if (img.isStreaming())
        {
            InputStream imgStream = img.getContent();
            if (imgStream != null)
            {
                imgStream.close();
            }
        }
    }

   private String createResponseErrorMessage(HttpResponse response, String header)
   {
       String msgFromBody = "";
       String msgFromHeader = header;
       // With body retrieval on, the whole entity is read as UTF-8 text and an "Unknown" header
       // message is dropped, so only the body appears. A read failure leaves the body empty and
       // keeps the header message.
       if (m_settings.m_retrieveErrorFromBody)
       {
           try
           {
               msgFromBody = EntityUtils.toString(response.getEntity(), "UTF-8");
               if (UNKNOWN_HEADER_ERR_MSG.equals(msgFromHeader))
               {
                   msgFromHeader = "";
               }
           }
           catch (IOException ignored)
           {
           }
       }

       // The parts are joined with ". " only when both are present. For example, status 401, body
       // "Invalid session" and header "Denied" give "HTTP Response code: 401, Error message:
       // Invalid session. Denied".
       if (!msgFromBody.isEmpty() && !msgFromHeader.isEmpty())
       {
           if (!msgFromBody.endsWith("."))
           {
               msgFromBody += ".";
           }

           msgFromBody += " ";
       }

       return "HTTP Response code: " + response.getStatusLine().getStatusCode() + ", Error message: " + msgFromBody + msgFromHeader;
   }

    private void flushUsingHttpClient() throws TTransportException
    {
        if (null == m_client)
        {
            throw new TTransportException("Null HttpClient, aborting.");
        }

        byte[] data = m_requestBuffer.toByteArray();
        m_requestBuffer.reset();

        HttpPost post = null;
        InputStream is = null;
        HttpResponse response = null;

        try
        {
            // While emulation is active no request is sent and the buffered data is discarded; the
            // emulated response still goes through the same status check and reading below.
            if (null != m_settings.m_currentHttpErrorEmulationSettings )
            {
                response = m_settings.m_currentHttpErrorEmulationSettings.populateEmulatedHttpResponse();
            }
            else
            {
                post = buildPostRequest(data);
                response = m_client.execute(m_host, post);
            }

            int responseCode = response.getStatusLine().getStatusCode();
            is = response.getEntity().getContent();

            // handleErrorResponse throws on every path shown here, so only a 200 response reaches
            // the reading loop.
            if (responseCode != HttpStatus.SC_OK)
            {
                handleErrorResponse(response);
            }

            // Read the responses
            byte[] buf = new byte[1024];
            int bytesRead = 0;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // The whole body is copied into memory in 1024-byte chunks, so the stream and
            // connection can be released in finally before read is called.
            do
            {
                bytesRead = is.read(buf);
                if (bytesRead > 0)
                {
                    output.write(buf, 0, bytesRead);
                }
            }
            while (-1 != bytesRead);

            try
            {
                // A failure to consume the entity is ignored because the body has already been
                // copied.
                consume(response.getEntity());
            }
            catch (IOException ignored)
            {
            }

            m_inputStream = new ByteArrayInputStream(output.toByteArray());
        }
        catch (IOException iox)
        {
            if (null != post)
            {
                // Aborting on an I/O failure drops the connection instead of returning it, partly
                // read, to the client.
                post.abort();
            }
            throw new TTransportException(iox);
        }
        finally
        {
            if (null != is)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    LogUtilities.logWarning(e, m_logger);
                }
            }
            if (null != post)
            {
                // Runs on both success and failure and hands the connection back to the client.
                post.releaseConnection();
            }
        }
    }

    protected void handleErrorResponse(HttpResponse response) throws TTransportException
    {
        int responseCode = response.getStatusLine().getStatusCode();
        boolean shouldRetry = false;

        // Rules are checked in list order, and the first one that accepts the current API call,
        // query and status code throws TEHttpRetryException with the extracted error message.
        for(HttpRetrySettings retrySettings: m_settings.m_httpRetrySettingsList)
        {
            shouldRetry = retrySettings.shouldRetryWithHttpCode(m_settings.m_currentAPICall, m_settings.m_currentQuery, responseCode);
            if (shouldRetry)
            {
                 throw new TEHttpRetryException(response, extractThriftHeaderError(response));
            }
        }

        // Codes from 400 to 599 get a message built from the error headers; any other non-200
        // code, such as 302 or 204, throws with only the code.
        if ((responseCode >= HttpStatus.SC_BAD_REQUEST)
                && (responseCode < HTTP_THRIFT_ERR_CODE_UPPER_BOUND))
        {
            handleHeaderErrorMessage(response);
        }
        else
        {
            throw new TTransportException(
                    "HTTP Response code: " + responseCode);
        }
    }

    private void handleHeaderErrorMessage(HttpResponse response) throws TTransportException
    {
        // The token-expiry search runs only when OAuth is on and the status is 400, 401 or 403.
        boolean isOAuthError = (m_settings.m_isOAuth) &&
                isAuthenticationError(response.getStatusLine().getStatusCode());
        if (isOAuthError)
        {
            handleTokenExpirationError(response);
        }

        // If parsing does not work, just return default error message
        throw new TTransportException(extractThriftHeaderError(response, isOAuthError));
    }

    private void handleTokenExpirationError(HttpResponse response) throws TETokenExpirationException
    {
        // Look specifically for token expiration error
        HeaderIterator headerIterator = response.headerIterator();
        // If no header matches, the method returns normally and the caller throws a general
        // transport error.
        while (headerIterator.hasNext())
        {
            // Every header value is scanned, not only the error headers, and matching is
            // case-sensitive: "token has expired" and "JWT expired" match, while "Token Expired"
            // does not.
            String expectedErrMsg = headerIterator.nextHeader().getValue();
            if ((expectedErrMsg.contains(TOKEN_ERR_STR) || expectedErrMsg.contains(JWT_ERR_STR))
                    && expectedErrMsg.contains(TOKEN_EXPIRE_ERR_STR))
            {
                throw new TETokenExpirationException(createResponseErrorMessage(response, expectedErrMsg));
            }
        }
    }

    private boolean isAuthenticationError(int httpCode)
    {
        boolean isOAuthError = false;

        // Only 400, 401 and 403 count as authentication errors.
        switch (httpCode)
        {
        case HttpStatus.SC_UNAUTHORIZED:
        case HttpStatus.SC_FORBIDDEN:
        case HttpStatus.SC_BAD_REQUEST:
            isOAuthError = true;
            break;
        default:
            isOAuthError = false;
        }

        return isOAuthError;
    }
}
