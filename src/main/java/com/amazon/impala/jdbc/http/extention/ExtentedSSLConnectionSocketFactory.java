/*
 * Extends HttpClient's SSLConnectionSocketFactory so that the raw socket comes from a supplied
 * javax.net SocketFactory. The SSLContext and optional HostnameVerifier go to the superclass.
 * createSocket returns that factory's unconnected socket, and connecting it and setting up TLS
 * over it stay with the inherited connection logic.
 */
package com.amazon.impala.jdbc.http.extention;

import com.amazon.impala.jdbc42.internal.apache.http.conn.ssl.SSLConnectionSocketFactory;
import com.amazon.impala.jdbc42.internal.apache.http.protocol.HttpContext;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;

import java.io.IOException;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

public class ExtentedSSLConnectionSocketFactory extends SSLConnectionSocketFactory {

    private SocketFactory m_socketFactory;
    private ILogger m_logger;

    /**
     * The two constructors without a SocketFactory leave m_socketFactory unset.
     * SocksSSLConnectionSocketFactory uses them and replaces createSocket.
     */
    public ExtentedSSLConnectionSocketFactory(SSLContext sslContext, ILogger iLogger) {
        super(sslContext);
        LogUtilities.logFunctionEntrance(iLogger, sslContext);
        m_logger = iLogger;
    }

    public ExtentedSSLConnectionSocketFactory(final SSLContext sslContext, final HostnameVerifier hostnameVerifier,
            ILogger iLogger) {
        super(sslContext, hostnameVerifier);
        LogUtilities.logFunctionEntrance(iLogger, sslContext);
        m_logger = iLogger;

    }

    public ExtentedSSLConnectionSocketFactory(SSLContext sslContext, SocketFactory socketFactory, ILogger iLogger) {
        super(sslContext);
        LogUtilities.logFunctionEntrance(iLogger, sslContext, socketFactory);
        m_logger = iLogger;
        m_socketFactory = socketFactory;
    }

    /**
     * Combines a custom hostname check with a custom socket source; the verifier is handed only to
     * the superclass.
     */
    public ExtentedSSLConnectionSocketFactory(final SSLContext sslContext, final HostnameVerifier hostnameVerifier,
            SocketFactory socketFactory, ILogger iLogger) {
        super(sslContext, hostnameVerifier);
        LogUtilities.logFunctionEntrance(iLogger, sslContext, hostnameVerifier, socketFactory);
        m_logger = iLogger;
        m_socketFactory = socketFactory;
    }

    @Override
    public Socket createSocket(HttpContext context) throws IOException {
        LogUtilities.logFunctionEntrance(m_logger, context);
        return m_socketFactory.createSocket();
    }
}
