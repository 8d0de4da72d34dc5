/*
 * Makes HttpClient open plain connections through a SOCKS proxy whose address is read from the
 * HttpContext attribute "socks.address". createSocket returns an unconnected Socket bound to that
 * proxy, so the inherited connect step reaches the remote host through it.
 */
package com.amazon.impala.jdbc.http.extention;

import com.amazon.impala.jdbc42.internal.apache.http.protocol.HttpContext;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

public class SocksPlainConnectionSocketFactory extends ExtendedPlainConnectionSocketFactory {

    private ILogger m_logger;

    public SocksPlainConnectionSocketFactory(ILogger iLogger) {
        super(iLogger);
        LogUtilities.logFunctionEntrance(iLogger);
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
