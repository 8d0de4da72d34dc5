/*
 * Assembles Apache HttpClient builders for plain or TLS connections, optionally through an HTTP or
 * SOCKS proxy, and opens raw tunnels through an HTTP proxy. Every public create method ends in the
 * HostnameVerifier overload. That overload picks a connection socket factory and registers it
 * under the http or https scheme. It then wraps the registry in a single-connection
 * BasicHttpClientConnectionManager that uses the given DnsResolver, and applies one timeout
 * throughout. setProxySettings then adds either an HTTP proxy route with optional Basic
 * credentials or an interceptor that publishes the SOCKS address. A proxy is used only when it is
 * enabled and the target host is not on the ignore list.
 */
package com.amazon.impala.jdbc.rpc;

import com.amazon.impala.jdbc.common.ProxySettings;
import com.amazon.impala.jdbc.core.DSDriver;
import com.amazon.impala.jdbc.exceptions.CommonJDBCMessageKey;
import com.amazon.impala.jdbc.http.extention.ExtendedPlainConnectionSocketFactory;
import com.amazon.impala.jdbc.http.extention.ExtentedSSLConnectionSocketFactory;
import com.amazon.impala.jdbc.http.extention.SocksPlainConnectionSocketFactory;
import com.amazon.impala.jdbc.http.extention.SocksSSLConnectionSocketFactory;
import com.amazon.impala.jdbc42.internal.apache.http.HttpHost;
import com.amazon.impala.jdbc42.internal.apache.http.HttpRequestInterceptor;
import com.amazon.impala.jdbc42.internal.apache.http.auth.AuthScope;
import com.amazon.impala.jdbc42.internal.apache.http.auth.UsernamePasswordCredentials;
import com.amazon.impala.jdbc42.internal.apache.http.client.CredentialsProvider;
import com.amazon.impala.jdbc42.internal.apache.http.client.config.RequestConfig;
import com.amazon.impala.jdbc42.internal.apache.http.config.Registry;
import com.amazon.impala.jdbc42.internal.apache.http.config.RegistryBuilder;
import com.amazon.impala.jdbc42.internal.apache.http.conn.DnsResolver;
import com.amazon.impala.jdbc42.internal.apache.http.conn.socket.ConnectionSocketFactory;
import com.amazon.impala.jdbc42.internal.apache.http.conn.socket.PlainConnectionSocketFactory;
import com.amazon.impala.jdbc42.internal.apache.http.conn.ssl.NoopHostnameVerifier;
import com.amazon.impala.jdbc42.internal.apache.http.conn.ssl.SSLConnectionSocketFactory;
import com.amazon.impala.jdbc42.internal.apache.http.impl.client.BasicCredentialsProvider;
import com.amazon.impala.jdbc42.internal.apache.http.impl.client.HttpClientBuilder;
import com.amazon.impala.jdbc42.internal.apache.http.impl.client.HttpClients;
import com.amazon.impala.jdbc42.internal.apache.http.impl.client.ProxyClient;
import com.amazon.impala.jdbc42.internal.apache.http.impl.conn.BasicHttpClientConnectionManager;
import com.amazon.impala.jdbc42.internal.apache.http.impl.conn.DefaultSchemePortResolver;
import com.amazon.impala.jdbc42.internal.apache.http.impl.conn.ManagedHttpClientConnectionFactory;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;

import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

/**
 * The http client factory class
 */
public class HttpClientFactory {
    private static final String HTTP_SCHEME = "http";
    private static final String HTTPS_SCHEME = "https";
    /**
     * Context attribute key under which the interceptor added in setProxySettings stores the SOCKS
     * proxy address for each request.
     */
    private static final String SOCKS_ADDRESS = "socks.address";

    /**
     * Construct an HttpClientBuilder with given Socket Factory and dns resolver
     * suitable for connecting to an HTTPS server using Basic SSL/TLS with the given
     * SSLContext.
     * 
     * @param socketFactory
     * @param sslContext
     * @param dnsResolver
     * @param hostnameMatchingDisabled
     * @param customLogger
     * @throws ErrorException
     */
    public static HttpClientBuilder createHttpsClient(SocketFactory socketFactory, SSLContext sslContext,
            DnsResolver dnsResolver, boolean hostnameMatchingDisabled, int timeoutMS, ILogger customLogger)
            throws ErrorException {
        // Null proxy settings mean this builder never routes through a proxy.
        return createHttpClientBuilder(socketFactory, sslContext, dnsResolver, hostnameMatchingDisabled, null,
        		timeoutMS, customLogger);
    }

    /**
     * Construct an HttpClientBuilder with given Socket Factory and dns resolver
     * suitable for connecting to an HTTP server using Basic Http connection Manager
     * 
     * @param socketFactory
     * @param dnsResolver
     * @param customLogger
     * @throws ErrorException
     */
    public static HttpClientBuilder createHttpClient(SocketFactory socketFactory, DnsResolver dnsResolver, int timeoutMS,
            ILogger customLogger) throws ErrorException {
        // A null SSLContext selects the plain-socket branch, where the hostname-matching flag has
        // no effect.
        return createHttpClientBuilder(socketFactory, null, dnsResolver, false, null, timeoutMS, customLogger);
    }

    /**
     * Construct an HttpClientBuilder with given Socket Factory and dns resolver
     * suitable for connecting to an HTTP(S) sever through a proxy server
     * 
     * @param socketFactory
     * @param dnsResolver
     * @param settings
     * @param customLogger
     * @throws ErrorException
     */
    public static HttpClientBuilder createHttpClient(SocketFactory socketFactory, DnsResolver dnsResolver,
            ProxySettings settings, int timeoutMS, ILogger customLogger) throws ErrorException {
        // sslContext is null, so only the http scheme is registered, but the settings still choose
        // a SOCKS socket factory or an HTTP proxy route.
        return createHttpClientBuilder(socketFactory, null, dnsResolver, false, settings, timeoutMS, customLogger);
    }

    /**
     * Construct an HttpClientBuilder with given Socket Factory and dns resolver
     * suitable for connecting to an HTTP(S) sever through a proxy server
     * 
     * @param socketFactory
     * @param sslContext
     * @param dnsResolver
     * @param settings
     * @param customLogger
     * @throws ErrorException
     */
    public static HttpClientBuilder createHttpClientBuilder(SocketFactory socketFactory, SSLContext sslContext,
            DnsResolver dnsResolver, boolean hostnameMatchingDisabled, ProxySettings settings, int timeoutMS,
            ILogger customLogger) throws ErrorException {
        // true maps to the no-op verifier, which accepts every host name; false maps to null,
        // which later selects the socket factory constructors that take no verifier.
        return createHttpClientBuilder(socketFactory, sslContext, dnsResolver,
                hostnameMatchingDisabled ? NoopHostnameVerifier.INSTANCE : null, settings, timeoutMS, customLogger);
    }

    /**
     * Construct an HttpClientBuilder with given Socket Factory and dns resolver
     * suitable for connecting to an HTTP(S) sever through a proxy server, checking
     * the host name of the server with the given verifier
     * 
     * @param socketFactory
     * @param sslContext
     * @param dnsResolver
     * @param hostnameVerifier the verifier of the host name, or null for the default one
     * @param settings
     * @param customLogger
     * @throws ErrorException
     */
    public static HttpClientBuilder createHttpClientBuilder(SocketFactory socketFactory, SSLContext sslContext,
            DnsResolver dnsResolver, HostnameVerifier hostnameVerifier, ProxySettings settings, int timeoutMS,
            ILogger customLogger) throws ErrorException {
        LogUtilities.logFunctionEntrance(customLogger, socketFactory, sslContext, dnsResolver, hostnameVerifier,
                settings);

        HttpClientBuilder httpClientBuilder = null;
        Registry<ConnectionSocketFactory> socketFactoryRegistry = null;
        BasicHttpClientConnectionManager httpClientConnManager = null;

        if (null == sslContext) {
            if (null == socketFactory) {
                // Falls back to the JVM default socket factory when none was given.
                socketFactory = SocketFactory.getDefault();
            }

            ExtendedPlainConnectionSocketFactory plainConnectionSocketFactory = null;
            // Only an active SOCKS proxy swaps in the SOCKS factory, which does not receive
            // socketFactory; an HTTP proxy keeps the plain factory because its route is set on the
            // builder instead.
            if ((settings != null) && settings.m_useProxy && !settings.m_isHostInProxyIgnoreList) {
                if (settings.m_proxyType.equals(ProxySettings.ProxyType.DS_PT_SOCKS)) {
                    plainConnectionSocketFactory = new SocksPlainConnectionSocketFactory(customLogger);
                }
            }
            if (null == plainConnectionSocketFactory) {
                plainConnectionSocketFactory = new ExtendedPlainConnectionSocketFactory(socketFactory, customLogger);
            }

            // Settings are passed as null, so this registry holds just the http scheme whatever
            // the proxy type.
            socketFactoryRegistry = createSocketFactoryRegistry(plainConnectionSocketFactory, null, HTTP_SCHEME,
                    customLogger);

            httpClientConnManager = new BasicHttpClientConnectionManager(socketFactoryRegistry,
                    ManagedHttpClientConnectionFactory.INSTANCE, DefaultSchemePortResolver.INSTANCE, dnsResolver);
            httpClientBuilder = HttpClients.custom().setConnectionManager(httpClientConnManager);

        } else {
            ExtentedSSLConnectionSocketFactory sslConnectionSocketFactory = null;

            if (null == socketFactory) {
                // Without a given factory, the SSLContext's own socket factory is used.
                socketFactory = sslContext.getSocketFactory();
            }

            // For an active SOCKS proxy, the SOCKS TLS factory is chosen, with the verifier only
            // when one was supplied; it never receives socketFactory.
            if ((settings != null) && settings.m_useProxy && !settings.m_isHostInProxyIgnoreList) {
                if (settings.m_proxyType.equals(ProxySettings.ProxyType.DS_PT_SOCKS)) {
                    if (null != hostnameVerifier) {
                        sslConnectionSocketFactory = new SocksSSLConnectionSocketFactory(sslContext,
                                hostnameVerifier, customLogger);
                    } else {
                        sslConnectionSocketFactory = new SocksSSLConnectionSocketFactory(sslContext, customLogger);
                    }
                }
            }
            // Every other case, including no proxy or an HTTP proxy, uses the extended TLS factory
            // built on socketFactory.
            if (null == sslConnectionSocketFactory) {
                if (null != hostnameVerifier) {
                    sslConnectionSocketFactory = new ExtentedSSLConnectionSocketFactory(sslContext,
                            hostnameVerifier, socketFactory, customLogger);
                } else {
                    sslConnectionSocketFactory = new ExtentedSSLConnectionSocketFactory(sslContext, socketFactory,
                            customLogger);
                }

            }
            // The settings are passed here, so a proxied connection also gets an http entry next
            // to https.
            socketFactoryRegistry = createSocketFactoryRegistry(sslConnectionSocketFactory, settings, HTTPS_SCHEME,
                    customLogger);

            httpClientConnManager = new BasicHttpClientConnectionManager(socketFactoryRegistry,
                    ManagedHttpClientConnectionFactory.INSTANCE, DefaultSchemePortResolver.INSTANCE, dnsResolver);

            // The same TLS factory is also set directly on the builder as its SSL socket factory.
            httpClientBuilder = HttpClientBuilder.create().setConnectionManager(httpClientConnManager)
                    .setSSLSocketFactory((SSLConnectionSocketFactory) sslConnectionSocketFactory);
        }
        // One timeout value covers connecting, waiting for a connection from the manager and
        // socket reads; for example, timeoutMS 30000 gives each a 30-second limit, while 0 means
        // no limit in HttpClient.
        httpClientBuilder.setDefaultRequestConfig(
                RequestConfig.custom().setConnectTimeout(timeoutMS).setConnectionRequestTimeout(timeoutMS).setSocketTimeout(timeoutMS).build());
        // Proxy routing and credentials are applied last, after the connection manager is in
        // place.
        setProxySettings(httpClientBuilder, settings, customLogger);

        return httpClientBuilder;
    }

    /**
     * Get a socket from a http client proxy tunnel.
     * 
     * @param targetHost
     * @param targetPort
     * @param settings
     * @throws ErrorException
     */
    public static Socket getSocketFromHTTPProxyTunnel(String targetHost, int targetPort, ProxySettings settings,
            ILogger customLogger) throws ErrorException {
        LogUtilities.logFunctionEntrance(customLogger, targetHost, targetPort, settings);

        Socket tunnel = null;
        try {
            // Both hosts are built without a scheme, so both default to http.
            HttpHost target = new HttpHost(targetHost, targetPort);
            HttpHost proxy = new HttpHost(settings.m_proxyHost, settings.m_proxyPort);
            ProxyClient proxyClient = new ProxyClient();
            UsernamePasswordCredentials credentials = null;
            // Non-Basic authentication still builds credentials, with an empty user name and a
            // null password, so tunnel always receives a Credentials object.
            if (ProxySettings.ProxyAuthentication.BASIC == settings.m_proxyAuth) {
                credentials = new UsernamePasswordCredentials(settings.m_proxyUid, settings.m_proxyPwd);
            } else {
                credentials = new UsernamePasswordCredentials("", null);
            }
            // ProxyClient sends a CONNECT request to the proxy and returns the connected socket;
            // any failure, including an error status from the proxy, becomes CONN_PROXY_TUNNEL_ERR
            // with the cause kept.
            tunnel = proxyClient.tunnel(proxy, target, credentials);
        } catch (Exception e) {
            ErrorException ex = DSDriver.s_CommonMessages
                    .createGeneralException(CommonJDBCMessageKey.CONN_PROXY_TUNNEL_ERR, e.getMessage());
            ex.initCause(e);
            throw ex;
        }

        return tunnel;
    }

    /**
     * Applies the proxy either as an HttpClient route or as a per-request context attribute, and
     * does nothing when the settings are null, disabled or the host is on the ignore list.
     */
    private static void setProxySettings(HttpClientBuilder builder, ProxySettings settings, ILogger customLogger) {
        LogUtilities.logFunctionEntrance(customLogger, builder, settings);

        // Same enabled-and-not-ignored test as the socket factory choices, so routing and socket
        // factories stay consistent.
        if ((null != settings) && settings.m_useProxy && !settings.m_isHostInProxyIgnoreList) {
            if (settings.m_proxyType.equals(ProxySettings.ProxyType.DS_PT_HTTP)) {
                HttpHost proxyHttpHost = new HttpHost(settings.m_proxyHost, settings.m_proxyPort);
                LogUtilities.logDebug("ProxyAuth is set to " + settings.m_proxyAuth
                        + " with ProxyHost and ProxyPort values as " + settings.m_proxyHost + " and "
                        + settings.m_proxyPort, customLogger);
                // Credentials are scoped to the proxy host and port, so HttpClient offers them
                // only to that proxy.
                if (settings.m_proxyAuth.equals(ProxySettings.ProxyAuthentication.BASIC)) {
                    LogUtilities.logDebug("Set ProxyUid and ProxyPwd values for Basic proxy authentication",
                            customLogger);
                    CredentialsProvider credsProvider = new BasicCredentialsProvider();
                    credsProvider.setCredentials(new AuthScope(settings.m_proxyHost,
                            settings.m_proxyPort), new UsernamePasswordCredentials(settings.m_proxyUid, settings.m_proxyPwd));
                    builder.setDefaultCredentialsProvider(credsProvider);
                }
                // Setting the proxy on the builder makes HttpClient route requests through it,
                // using CONNECT for https targets.
                builder.setProxy(proxyHttpHost);
            } else if (settings.m_proxyType.equals(ProxySettings.ProxyType.DS_PT_SOCKS)) {
                // The SOCKS socket factories read the proxy's address from the context of each request.
                final InetSocketAddress socksAddress = new InetSocketAddress(settings.m_proxyHost,
                        settings.m_proxyPort);
                // Added as the first interceptor so that each request's context carries the SOCKS
                // address before the connection is made.
                builder.addInterceptorFirst(
                        (HttpRequestInterceptor) (request, context) -> context.setAttribute(SOCKS_ADDRESS, socksAddress));
            }
        }
        return;
    }

    /**
     * create socket factory registry
     * 
     * @param connFactory:     connector factory
     * @param proxySettings:   proxy settings
     * @param protocolName:    protocol name
     * @param customLogger:    logger
     * @throws ErrorException
     */
    private static Registry<ConnectionSocketFactory> createSocketFactoryRegistry(ConnectionSocketFactory connFactory,
            ProxySettings proxySettings, String protocolName, ILogger customLogger) throws ErrorException {
        LogUtilities.logFunctionEntrance(customLogger, connFactory, proxySettings, protocolName);

        Registry<ConnectionSocketFactory> socketFactoryRegistry = null;

        // Only an https registry with an active proxy gets a second scheme: an HTTP proxy adds a
        // stock plain factory for http and a SOCKS proxy adds a SOCKS plain factory; any other
        // proxy type leaves the registry null.
        if ((null != proxySettings) && proxySettings.m_useProxy && !proxySettings.m_isHostInProxyIgnoreList
                && (protocolName.equals(HTTPS_SCHEME))) {
            if (proxySettings.m_proxyType.equals(ProxySettings.ProxyType.DS_PT_HTTP)) {
                socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                        .register(HTTP_SCHEME, new PlainConnectionSocketFactory())
                        .register(HTTPS_SCHEME, connFactory).build();
            } else if (proxySettings.m_proxyType.equals(ProxySettings.ProxyType.DS_PT_SOCKS)) {
                socketFactoryRegistry = RegistryBuilder
                        .<com.amazon.impala.jdbc42.internal.apache.http.conn.socket.ConnectionSocketFactory>create()
                        .register(HTTP_SCHEME, new SocksPlainConnectionSocketFactory(customLogger))
                        .register(HTTPS_SCHEME, connFactory).build();
            }
        } else if (protocolName.equals(HTTPS_SCHEME)) {
            // Reached for https without an active proxy, registering only the caller's factory.
            socketFactoryRegistry  = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register(HTTPS_SCHEME, connFactory).build();
        } else if (protocolName.equals(HTTP_SCHEME)) {
            // The plain branch always lands here because it passes null settings; a scheme name
            // other than http or https leaves the registry null.
            socketFactoryRegistry  = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register(HTTP_SCHEME, connFactory).build();
        }
        return socketFactoryRegistry;
    }
}
