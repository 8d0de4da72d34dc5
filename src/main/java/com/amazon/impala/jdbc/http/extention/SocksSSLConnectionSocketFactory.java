/*
 * Routes TLS connections through a SOCKS proxy, as SocksPlainConnectionSocketFactory does for
 * plain ones. The SSLContext and optional HostnameVerifier go up to
 * ExtentedSSLConnectionSocketFactory. createSocket returns an unconnected Socket routed through
 * the proxy named by the "socks.address" context attribute, and the inherited logic then sets up
 * TLS over it.
 */
package com.amazon.impala.jdbc.http.extention;

import com.amazon.impala.jdbc42.internal.apache.http.protocol.HttpContext;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

public class SocksSSLConnectionSocketFactory extends ExtentedSSLConnectionSocketFactory {

    /**
     * Kept here because the parent's logger field is private.
     */
    private ILogger m_logger;

    public SocksSSLConnectionSocketFactory(SSLContext sslContext, ILogger iLogger) {
        super(sslContext, iLogger);
        LogUtilities.logFunctionEntrance(iLogger, sslContext);
        m_logger = iLogger;
    }

    public SocksSSLConnectionSocketFactory(SSLContext sslContext, HostnameVerifier hostnameVerifier, ILogger iLogger) {
        super(sslContext, hostnameVerifier, iLogger);
        LogUtilities.logFunctionEntrance(iLogger, sslContext);
        m_logger = iLogger;
    }

    @Override
    public Socket createSocket(HttpContext context) throws IOException {
        LogUtilities.logFunctionEntrance(m_logger, context);
        // create socket to the SOCKS proxy that connects to the remote host.
        InetSocketAddress socksProxy = (InetSocketAddress) context.getAttribute("socks.address");
        Proxy proxy = new Proxy(Proxy.Type.SOCKS, socksProxy);
        return new Socket(proxy);
    }

}
