/*
 * Supplies HttpClient with plain sockets drawn from a caller-provided javax.net SocketFactory,
 * logging each call. createSocket only creates an unconnected socket; connecting it is left to the
 * inherited PlainConnectionSocketFactory logic.
 */
package com.amazon.impala.jdbc.http.extention;

import com.amazon.impala.jdbc42.internal.apache.http.conn.socket.PlainConnectionSocketFactory;
import com.amazon.impala.jdbc42.internal.apache.http.protocol.HttpContext;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;

import java.io.IOException;
import java.net.Socket;

import javax.net.SocketFactory;

public class ExtendedPlainConnectionSocketFactory extends PlainConnectionSocketFactory {

    private SocketFactory m_socketfactory;
    private ILogger m_logger;

    /**
     * Leaves the socket factory unset. SocksPlainConnectionSocketFactory uses this constructor
     * together with its own createSocket.
     */
    public ExtendedPlainConnectionSocketFactory(ILogger iLogger) {
        LogUtilities.logFunctionEntrance(iLogger);
        m_logger = iLogger;
    }

    public ExtendedPlainConnectionSocketFactory(final SocketFactory socketfactory, ILogger iLogger) {
        LogUtilities.logFunctionEntrance(iLogger, socketfactory);
        m_logger = iLogger;
        m_socketfactory = socketfactory;
    }

    @Override
    public Socket createSocket(HttpContext context) throws IOException {
        LogUtilities.logFunctionEntrance(m_logger, context);
        return m_socketfactory.createSocket();
    }
}
