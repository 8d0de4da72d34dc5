package com.amazon.impala.hivecommon.api;

import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.amazon.impala.jdbc.common.SSLTransportParameters;
import com.amazon.impala.jdbc.rpc.HttpClientFactory;
import com.amazon.impala.jdbc42.internal.apache.http.conn.DnsResolver;
import com.amazon.impala.jdbc42.internal.apache.http.conn.ssl.DefaultHostnameVerifier;
import com.amazon.impala.jdbc42.internal.apache.http.conn.ssl.NoopHostnameVerifier;
import com.amazon.impala.jdbc42.internal.apache.http.conn.ssl.TrustSelfSignedStrategy;
import com.amazon.impala.jdbc42.internal.apache.http.impl.client.HttpClientBuilder;
import com.amazon.impala.jdbc42.internal.apache.http.ssl.SSLContextBuilder;
import com.amazon.impala.jdbc42.internal.apache.thrift.transport.TSocket;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

/**
 * Creates the TLS transports to the server: a connected TLS socket for the binary transports and an HTTPS
 * client builder for the HTTP transport.
 */
public final class TETSSLTransportFactory
{
    // Types of a subject alternative name (RFC 5280): a DNS name and an IP address.
    private static final Integer SAN_DNS = 2;
    private static final Integer SAN_IP = 7;

    private TETSSLTransportFactory()
    {
    }

    /**
     * Opens a TLS connection to the server.
     *
     * @param settings the connection settings (host, port, timeout).
     * @param params the TLS parameters.
     * @param socketFactory the user's socket factory, or null.
     * @param tunnel a socket already connected through a proxy, or null.
     * @param logger the logger.
     * @return the open socket transport.
     * @throws ErrorException if the connection or the TLS handshake fails.
     */
    public static TSocket getClientSocket(HiveJDBCSettings settings, SSLTransportParameters params,
        SocketFactory socketFactory, Socket tunnel, ILogger logger) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(logger, settings.m_host, settings.m_port);
        String host = settings.m_customNetworkHooksSettings.m_resolvedHost;
        Socket base = tunnel;
        try
        {
            if (null == base)
            {
                base = (null == socketFactory ? SocketFactory.getDefault() : socketFactory).createSocket();
                base.connect(new InetSocketAddress(host, settings.m_port), settings.m_timeout);
            }
            SSLSocket socket = (SSLSocket) createSSLContext(params).getSocketFactory()
                .createSocket(base, settings.m_host, settings.m_port, true);
            socket.setSoTimeout(settings.m_timeout);
            socket.startHandshake();
            if (!getHostnameVerifier(params).verify(settings.m_host, socket.getSession()))
            {
                socket.close();
                throw new SSLPeerUnverifiedException(
                    "The certificate of the server does not match the host name " + settings.m_host);
            }
            TSocket transport = new TSocket(socket);
            transport.setTimeout(settings.m_timeout);
            return transport;
        }
        catch (ErrorException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            if (null != base)
            {
                try
                {
                    base.close();
                }
                catch (Exception ignored)
                {
                    // Already failing.
                }
            }
            throw sslError(e);
        }
    }

    /**
     * Creates the builder of the HTTPS client for the HTTP transport.
     *
     * @param settings the connection settings.
     * @param params the TLS parameters.
     * @param socketFactory the user's socket factory, or null.
     * @param dnsResolver the DNS resolver, or null.
     * @param logger the logger.
     * @return the client builder.
     * @throws ErrorException if the TLS parameters cannot be loaded.
     */
    public static HttpClientBuilder getHttpsClient(HiveJDBCSettings settings, SSLTransportParameters params,
        SocketFactory socketFactory, DnsResolver dnsResolver, ILogger logger) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(logger, settings.m_host, settings.m_port);
        SSLContext context;
        try
        {
            context = createSSLContext(params);
        }
        catch (Exception e)
        {
            throw sslError(e);
        }
        return HttpClientFactory.createHttpClientBuilder(socketFactory, context, dnsResolver,
            getHostnameVerifier(params), settings.m_proxySettings, settings.m_timeout, logger);
    }

    /**
     * The check of the server's host name: none with CertNamesMismatch; with HostNameInSAN only against the
     * subject alternative names of the certificate; otherwise the default one, which falls back to the common
     * name when the certificate has no DNS or IP alternative name.
     */
    private static HostnameVerifier getHostnameVerifier(SSLTransportParameters params)
    {
        if (params.isCertNamesMismatch())
        {
            return NoopHostnameVerifier.INSTANCE;
        }
        final DefaultHostnameVerifier verifier = new DefaultHostnameVerifier();
        if (!params.isHostNameInSAN())
        {
            return verifier;
        }
        return (host, session) ->
        {
            try
            {
                Collection<List<?>> names =
                    ((X509Certificate) session.getPeerCertificates()[0]).getSubjectAlternativeNames();
                if (null != names)
                {
                    for (List<?> name : names)
                    {
                        if (SAN_DNS.equals(name.get(0)) || SAN_IP.equals(name.get(0)))
                        {
                            return verifier.verify(host, session);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // The certificate can't be read: the host is not verified.
            }
            return false;
        };
    }

    private static SSLContext createSSLContext(SSLTransportParameters params) throws Exception
    {
        SSLContextBuilder builder = SSLContextBuilder.create();
        KeyStore trustStore = loadStore(params.getTrustStore(), params.getTrustStorePassword(),
            params.getTrustStoreType(), params.getTrustStoreProvider());
        if (null != trustStore || params.isAllowSelfSigned())
        {
            builder.loadTrustMaterial(trustStore, params.isAllowSelfSigned() ? TrustSelfSignedStrategy.INSTANCE : null);
        }
        KeyStore keyStore = loadStore(params.getKeyStore(), params.getKeyStorePassword(),
            params.getKeyStoreType(), params.getKeyStoreProvider());
        if (null != keyStore)
        {
            char[] pwd = (null == params.getKeyStorePassword()) ? null : params.getKeyStorePassword().toCharArray();
            builder.loadKeyMaterial(keyStore, pwd);
        }
        return builder.build();
    }

    private static KeyStore loadStore(String path, String password, String type, String provider) throws Exception
    {
        if (null == path)
        {
            return null;
        }
        String storeType = (null == type) ? KeyStore.getDefaultType() : type;
        KeyStore store = (null == provider) ? KeyStore.getInstance(storeType) : KeyStore.getInstance(storeType, provider);
        InputStream in = new FileInputStream(path);
        try
        {
            store.load(in, (null == password) ? null : password.toCharArray());
        }
        finally
        {
            in.close();
        }
        return store;
    }

    private static ErrorException sslError(Exception e)
    {
        ErrorException err = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
            HiveJDBCMessageKey.CONN_SSL_PARAMS_NOT_SET.name(), String.valueOf(e.getMessage()), "");
        err.initCause(e);
        return err;
    }
}
