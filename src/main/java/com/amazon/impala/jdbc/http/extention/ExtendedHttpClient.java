/*
 * Wraps another HttpClient so that one parameter set can be imposed on every request it sends.
 * getParams builds that set lazily, fixing HTTP/1.1 and a UTF-8 content charset. Until the set
 * exists, or m_params is assigned directly, each execute overload leaves the request's own
 * parameters alone. Every execute overload then hands the request to the wrapped client, and
 * getConnectionManager and close also defer to it.
 */
package com.amazon.impala.jdbc.http.extention;

import com.amazon.impala.jdbc42.internal.apache.http.HttpHost;
import com.amazon.impala.jdbc42.internal.apache.http.HttpRequest;
import com.amazon.impala.jdbc42.internal.apache.http.HttpResponse;
import com.amazon.impala.jdbc42.internal.apache.http.HttpVersion;
import com.amazon.impala.jdbc42.internal.apache.http.client.ClientProtocolException;
import com.amazon.impala.jdbc42.internal.apache.http.client.HttpClient;
import com.amazon.impala.jdbc42.internal.apache.http.client.ResponseHandler;
import com.amazon.impala.jdbc42.internal.apache.http.client.methods.HttpUriRequest;
import com.amazon.impala.jdbc42.internal.apache.http.conn.ClientConnectionManager;
import com.amazon.impala.jdbc42.internal.apache.http.impl.client.CloseableHttpClient;
import com.amazon.impala.jdbc42.internal.apache.http.params.BasicHttpParams;
import com.amazon.impala.jdbc42.internal.apache.http.params.HttpParams;
import com.amazon.impala.jdbc42.internal.apache.http.params.HttpProtocolParams;
import com.amazon.impala.jdbc42.internal.apache.http.protocol.HttpContext;

import java.io.IOException;

public class ExtendedHttpClient implements HttpClient {
    private HttpClient m_client;
    /**
     * This field is public and mutable. Whatever is stored here, including a set built by
     * getParams, replaces the parameters of every later request; null lets requests pass through
     * untouched.
     */
    public HttpParams m_params;

    public ExtendedHttpClient(HttpClient client) {
        m_client = client;
    }

    /**
     * Only a CloseableHttpClient can be closed; with any other wrapped client the call does
     * nothing.
     */
    public void close() throws IOException {
        if (m_client instanceof CloseableHttpClient)
            ((CloseableHttpClient) m_client).close();
    }

    @Override
    public HttpParams getParams() {
        // Built on the first call only, so later callers get the same object, and settings added
        // to it reach every request sent afterwards.
        if (null == m_params) {
            m_params = new BasicHttpParams();
            HttpProtocolParams.setVersion(m_params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(m_params, "UTF-8");
        }
        return m_params;
    }

    @Override
    public ClientConnectionManager getConnectionManager() {
        return m_client.getConnectionManager();
    }

    @Override
    public HttpResponse execute(HttpUriRequest request) throws IOException, ClientProtocolException {
        // setParams replaces the request's parameters outright rather than merging, so per-request
        // settings are lost whenever m_params is set.
        if (null != m_params)
            request.setParams(m_params);
        return m_client.execute(request);
    }

    @Override
    public HttpResponse execute(HttpUriRequest request, final HttpContext context)
            throws IOException, ClientProtocolException {
        if (null != m_params)
            request.setParams(m_params);
        return m_client.execute(request, context);
    }

    @Override
    public HttpResponse execute(HttpHost target, HttpRequest request) throws IOException, ClientProtocolException {
        // Overloads taking an explicit target host apply the same rule before delegating.
        if (null != m_params)
            request.setParams(m_params);
        return m_client.execute(target, request);
    }

    @Override
    public HttpResponse execute(HttpHost target, HttpRequest request, final HttpContext context)
            throws IOException, ClientProtocolException {
        if (null != m_params)
            request.setParams(m_params);
        return m_client.execute(target, request, context);
    }

    @Override
    public <T> T execute(HttpUriRequest request, final ResponseHandler<? extends T> handler)
            throws IOException, ClientProtocolException {
        if (null != m_params)
            request.setParams(m_params);
        // With a ResponseHandler, producing the result and consuming the response are left to the
        // wrapped client.
        return m_client.execute(request, handler);
    }

    @Override
    public <T> T execute(HttpUriRequest request, final ResponseHandler<? extends T> handler, final HttpContext context)
            throws IOException, ClientProtocolException {
        if (null != m_params)
            request.setParams(m_params);
        return m_client.execute(request, handler, context);
    }

    @Override
    public <T> T execute(HttpHost target, HttpRequest request, final ResponseHandler<? extends T> handler)
            throws IOException, ClientProtocolException {
        if (null != m_params)
            request.setParams(m_params);
        return m_client.execute(target, request, handler);
    }

    @Override
    public <T> T execute(HttpHost target, HttpRequest request, final ResponseHandler<? extends T> handler,
            final HttpContext context) throws IOException, ClientProtocolException {
        if (null != m_params)
            request.setParams(m_params);
        return m_client.execute(target, request, handler, context);
    }
}
