/*
 * Builds the Thrift transport and the HiveServer2 client for one connection from HiveJDBCSettings.
 * createClient picks the client type and calls createTransport. createTransport applies the custom
 * socket factory and DNS hooks, then builds either a raw socket (optionally with SSL or through an
 * HTTP proxy tunnel) or an HTTP client builder. It then wraps that base according to the
 * authentication mechanism. Most paths end by opening the transport; any failure closes what was
 * created and becomes an ErrorException. createTransport writes the resolved host back into the
 * shared settings, and getFullHttpPath may read it later.
 */
package com.amazon.impala.hivecommon.api;

import com.amazon.impala.dsi.core.impl.DSIDriverSingleton;
import com.amazon.impala.hivecommon.AuthMech;
import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.KrbAuthType;
import com.amazon.impala.hivecommon.ServiceDiscoveryMode;
import com.amazon.impala.hivecommon.TransportMode;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.amazon.impala.hivecommon.utils.kerberos.KerberosHttpInterceptor;
import com.amazon.impala.jdbc.common.SSLTransportParameters;
import com.amazon.impala.jdbc.http.extention.ExtendedHttpClient;
import com.amazon.impala.jdbc.kerberos.Kerberos;
import com.amazon.impala.jdbc.rpc.CustomDnsResolverLoader;
import com.amazon.impala.jdbc.rpc.HttpClientFactory;
import com.amazon.impala.jdbc.utils.rpc.CustomNetworkHooks;
import com.amazon.impala.jdbc42.internal.apache.commons.codec.binary.Base64;
import com.amazon.impala.jdbc42.internal.apache.hadoop.security.UserGroupInformation;
import com.amazon.impala.jdbc42.internal.apache.http.client.CookieStore;
import com.amazon.impala.jdbc42.internal.apache.http.conn.DnsResolver;
import com.amazon.impala.jdbc42.internal.apache.http.impl.NoConnectionReuseStrategy;
import com.amazon.impala.jdbc42.internal.apache.http.impl.client.BasicCookieStore;
import com.amazon.impala.jdbc42.internal.apache.http.impl.client.HttpClientBuilder;
import com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TBinaryProtocol;
import com.amazon.impala.jdbc42.internal.apache.thrift.transport.TSaslClientTransport;
import com.amazon.impala.jdbc42.internal.apache.thrift.transport.TSocket;
import com.amazon.impala.jdbc42.internal.apache.thrift.transport.TTransport;
import com.amazon.impala.jdbc42.internal.apache.thrift.transport.TTransportException;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.IMessageSource;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.Provider;
import java.security.Security;
import java.util.Enumeration;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslClientFactory;

/**
 * Holds only constants, so every call works from the settings passed in; the interface methods
 * delegate to the static helpers below.
 */
public class HiveServer2ClientFactory implements IHiveClientFactory {
  /**
   * The SASL mechanism name suffix searched for among the installed SASL client factories, and the
   * single mechanism requested from a matching factory.
   */
  public static final String MAPR_SECURITY = "MAPR-SECURITY";
  /**
   * Fully qualified provider class, loaded by reflection and registered with
   * java.security.Security before the factory scan in the MAPRSASL case.
   */
  public static final String MAPR_SASL_PROVIDER_IMPLIMENTATION =
      "com.mapr.security.maprsasl.MaprSaslProvider";

  @Override
  public IHiveClient<? extends IHiveServerBuffer> createClient(
      HiveJDBCSettings settings, ILogger logger, IWarningListener warningLis)
      throws ErrorException {

    TTransport transport = null;

    // Multi-socket fetch gets a fresh cookie store, which only the UIDPWD HTTP path uses;
    // otherwise no cookie store is passed. Both client kinds then speak the binary Thrift protocol
    // over the returned transport.
    if (settings.m_isEnableMultiSocketFetch) {
      transport = createTransport(settings, warningLis.getMessageSource(),
          warningLis.getLocale(), logger, new BasicCookieStore());
    } else {
      transport = createTransport(
          settings, warningLis.getMessageSource(), warningLis.getLocale(), logger);
    }

    // If a client constructor throws, the transport is closed before rethrowing so the connection
    // is not leaked; the plain rethrow compiles because only ErrorException or unchecked
    // throwables can arrive here.
    try {
      if (settings.m_isEnableMultiSocketFetch) {
        return new HS2MultiSocketFetchClient(
            settings, new TBinaryProtocol(transport), logger, warningLis);
      } else {
        return new HS2Client(
            settings, new TBinaryProtocol(transport), logger, warningLis);
      }
    } catch (Throwable t) {
      transport.close();
      throw t;
    }
  }

  @Override
  public boolean supportServiceDiscoveryMode(
      ServiceDiscoveryMode sdMode, ILogger logger) {
    // Whatever mode is asked for, this logs a localized warning built with the driver-wide message
    // source and locale and reports false.
    LogUtilities.logFunctionEntrance(logger, sdMode, logger);
    ErrorException errorException =
        HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
            HiveJDBCMessageKey.SERVICE_DISCOVERY_MODE_NOT_SUPPORTED.name(),
            new String[] {sdMode.name(),
                "Platform does not support Service discovery, defaulting to NoServiceDiscovery"});
    errorException.loadMessage(DSIDriverSingleton.getInstance().getMessageSource(),
        DSIDriverSingleton.getInstance().getLocale());
    LogUtilities.logWarning(errorException, logger);
    return false;
  }

  /**
   * Applies policies for expiring idle HTTP connections.
   *
   * @param builder HttpClientBuilder, the builder for the HTTP client
   * implementation.
   */
  protected static void applyIdleHttpConnectionExpiry(
      HiveJDBCSettings settings, HttpClientBuilder builder) {
    // Does nothing unless expiry is enabled in settings; for example, an expiry of 30 evicts
    // connections that have been idle for 30 seconds.
    if (settings.m_enableIdleHttpConnectionExpiry) {
      // A zero expiry disables connection reuse entirely; otherwise idle
      // connections are evicted after the configured number of seconds.
      if (settings.m_idleHttpConnectionExpiry == 0) {
        builder.setConnectionReuseStrategy(new NoConnectionReuseStrategy());
      } else {
        builder.evictIdleConnections(
            settings.m_idleHttpConnectionExpiry, TimeUnit.SECONDS);
      }
    }
  }

  /**
   * Create the transport for communication with the specified auth mechanism.
   *
   * @param settings The driver settings
   * @param messageSource the message source
   * @param locale the locale
   * @param logger the logger
   * @return The transport.
   * @throws ErrorException
   */
  protected static TTransport createTransport(
      HiveJDBCSettings settings, IMessageSource messageSource, Locale locale, ILogger logger)
      throws ErrorException {
    // Delegates with a null cookie store, so the UIDPWD HTTP path builds its client without
    // setting a default cookie store.
    return createTransport(settings, messageSource, locale, logger, null);
  }

  /**
   * Create the transport for communication with the specified auth mechanism.
   *
   * @param settings The driver settings
   * @param messageSource the message source
   * @param locale the locale
   * @param logger the logger
   * @param cookieStore the cookie store for HTTP user/password transports, may be null
   * @return The transport.
   * @throws ErrorException
   */
  @SuppressWarnings("removal")
  protected static TTransport createTransport(
      HiveJDBCSettings settings, IMessageSource messageSource, Locale locale,
      ILogger logger, CookieStore cookieStore)
      throws ErrorException {

    // Only one of tSocket (non-HTTP modes) and httpClientBuilder (HTTP mode) is set below, and the
    // authentication switch wraps whichever exists. transport stays null until the switch, so the
    // catch block knows what to close.
    TTransport transport = null;
    TSocket tSocket = null;
    HttpClientBuilder httpClientBuilder = null;

    // The socket factory may be null here; it is replaced by the default factory only on the plain
    // non-SSL socket path.
    SocketFactory customSocketFactory =
        CustomNetworkHooks.getCustomSocketFactory(
            settings.m_customNetworkHooksSettings, logger);

    DnsResolver customDnsResolver =
        CustomDnsResolverLoader.getDnsResolver(
            settings.m_customNetworkHooksSettings, logger);

    // The resolved host is stored in the shared settings before any network use. It feeds the
    // proxy tunnel, the direct connect and, when m_useResolvedHostname is set, the HTTP URL.
    settings.m_customNetworkHooksSettings.m_resolvedHost =
        CustomDnsResolverLoader.getResolvedHost(
            customDnsResolver, settings.m_host, logger);

    try {
      if (TransportMode.HTTP != settings.m_transportMode) {
        // Basic Socket connection
        // ----------------------
        Socket socket = null;

        // If use HTTP proxy ignore list is enabled,
        // bypass the proxy socket if we are trying to connect to HS2 that is in
        // the ignore list.
        // Otherwise, get tunnel socket from HTTP proxy.
        //
        if (settings.m_proxySettings.m_useProxy
            && !settings.m_proxySettings.m_isHostInProxyIgnoreList) {
          // The tunnel socket is already connected through the proxy. It therefore skips the
          // connect step below and is handed to the SSL factory as the underlying socket.
          socket =
              HttpClientFactory.getSocketFromHTTPProxyTunnel(
                  settings.m_customNetworkHooksSettings.m_resolvedHost,
                  settings.m_port, settings.m_proxySettings, logger);
        }

        // The SSL socket comes from TETSSLTransportFactory, which receives the SSL parameters, the
        // custom factory and the tunnel socket; either of the last two may be null.
        if (settings.m_serverSSLSettings.m_enableSSL) {
          tSocket =
              TETSSLTransportFactory.getClientSocket(
                  settings,
                  createTETSSLTransportParams(settings),
                  customSocketFactory,
                  socket,
                  logger);
        } else {
          // Connect with non-SSL
          if (null == customSocketFactory) {
            customSocketFactory = SocketFactory.getDefault();
          }

          Socket base = ((null != socket) ? socket : customSocketFactory.createSocket());
          Socket sock = base;

          if (null != socket) {
            sock = socket;
          } else {
            try {
              // Socket.connect takes settings.m_timeout in milliseconds. On failure the
              // unconnected socket is closed, and the exception is rethrown to the outer catch.
              sock.connect(
                  new InetSocketAddress(
                      settings.m_customNetworkHooksSettings.m_resolvedHost, settings.m_port),
                  settings.m_timeout);
            } catch (Exception e) {
              sock.close();
              throw e;
            }
          }
          // A TSocket built around a connected socket already reports itself open, so the final
          // open step does nothing for it; setTimeout applies the same value as the read timeout.
          tSocket = new TSocket(sock);
          tSocket.setTimeout(settings.m_timeout);
        }
      } else {
        // HTTP mode needs a non-empty path because getFullHttpPath appends it to the URL; a null
        // or empty path fails here before any network work.
        if (null == settings.m_httpPath
            || 0 == settings.m_httpPath.length()) {
          throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
              HiveJDBCMessageKey.CONN_HTTP_PATH_ERR.name());
        }

        // Create httpclient
        // -----------------
        if (settings.m_serverSSLSettings.m_enableSSL) {
          httpClientBuilder =
              TETSSLTransportFactory.getHttpsClient(
                  settings,
                  createTETSSLTransportParams(settings),
                  customSocketFactory,
                  customDnsResolver,
                  logger);
        } else {
          httpClientBuilder =
              HttpClientFactory.createHttpClient(customSocketFactory,
                  customDnsResolver, settings.m_proxySettings,
                  settings.m_timeout, logger);
        }

        // The custom resolver is set on the builder whichever factory produced it.
        httpClientBuilder.setDnsResolver(customDnsResolver);
        applyIdleHttpConnectionExpiry(settings, httpClientBuilder);
      }

      // The switch turns the base socket or HTTP builder into the authenticated transport.
      // MAPRSASL, DELEGATION_TOKEN and SASL_PLAIN_UID wrap tSocket, which is set only outside HTTP
      // mode. OAUTH_2, JWT and SAML_2_0 build on httpClientBuilder, which is set only in HTTP
      // mode.
      switch (settings.m_authMech) {
        case MAPRSASL:
          // Registration runs on every call; Security.addProvider returns -1 and changes nothing
          // if a provider with the same name is already installed. A missing class ends in the
          // outer catch as a transport creation error.
          Security.addProvider((Provider) Class.forName(MAPR_SASL_PROVIDER_IMPLIMENTATION)
              .getConstructor().newInstance());
          // Every installed SASL client factory is scanned, and null properties ask each factory
          // for all of its mechanism names. Any name ending with MAPR_SECURITY creates a client as
          // the current Hadoop user, so when several factories match, the last one wins.
          Enumeration saslFactories = Sasl.getSaslClientFactories();
          SaslClient saslClient = null;

          while (saslFactories.hasMoreElements()) {
            final SaslClientFactory factory =
                (SaslClientFactory) saslFactories.nextElement();
            final String[] radicalFactories =
                factory.getMechanismNames(null);

            for (String rf : radicalFactories) {
              if (rf.endsWith(MAPR_SECURITY)) {
                saslClient = UserGroupInformation.getCurrentUser().doAs(
                    (PrivilegedExceptionAction<SaslClient>) () -> factory
                        .createSaslClient(new String[] {MAPR_SECURITY},
                            null, null, null, null, null));
                // A matching factory that returns null fails at once. The check after the loop
                // covers the case where no factory matched at all.
                if (null == saslClient) {
                  throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                      HiveJDBCMessageKey.MAPSASL_CLIENT_ERROR.name(),
                      "Failed to get MaprSASL client");
                }
              }
            }
          }
          if (null == saslClient) {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.CONN_AUTHENTICATION_FAILED,
                "Failed to get MaprSASL client");
          }
          // The SASL handshake with this client runs when the transport is opened at the end of
          // the method.
          transport = new TSaslClientTransport(saslClient, tSocket);
          break;
        case NOAUTH: {
          // With no authentication, HTTP mode uses the HTTP client only when the platform version
          // supports HTTP for this mechanism; all other modes use the bare socket.
          if ((settings.m_transportMode == TransportMode.HTTP)) {
            if (settings.m_platformVersionUtils.supportsHttp(
                settings.m_authMech)) {
              applyIdleHttpConnectionExpiry(settings, httpClientBuilder);
              TETHttpClient tetHttpClient =
                  getTETHTTPClient(settings, httpClientBuilder, logger);

              // When a UID is given, UID and PWD are passed in as HTTP headers.
              if (null != settings.m_username) {
                addCredentialsToHeader(settings, tetHttpClient);
              }

              transport = tetHttpClient;
            } else {
              // The platform does not support HTTP for this mechanism,
              // so just use the plain socket.
              transport = tSocket;
            }
          } else {
            transport = tSocket;
          }
          break;
        }
        case DELEGATION_TOKEN: {
          DelegationToken tok = null;
          if (null != settings.m_delegationToken) {
            try {
              // A token string that fails to decode is reported as CONN_DELEGATION_TOKEN_FAILED.
              // Its message is the localized decode-failure text, and both exceptions are chained
              // as causes.
              tok = DelegationToken.decodeToken(settings.m_delegationToken);
            } catch (Exception e) {
              ErrorException tokenEx =
                  HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                      HiveJDBCMessageKey.CONN_DELEGATION_TOKEN_DECODE_FAILED.name());
              tokenEx.initCause(e);
              tokenEx.loadMessage(messageSource, locale);

              ErrorException excep =
                  HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                      HiveJDBCMessageKey.CONN_DELEGATION_TOKEN_FAILED.name(),
                      tokenEx.getMessage());
              excep.initCause(tokenEx);
              throw excep;
            }
          } else {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.CONN_DELEGATION_TOKEN_FAILED.name(),
                "Unable to obtain the token from the connection string");
          }

          try {
            // DIGEST-MD5 SASL with the server name "default"; the callback handler supplies
            // credentials from the decoded token. Construction failures are reported as
            // CONN_DELEGATION_TOKEN_FAILED with the original message.
            transport =
                new TSaslClientTransport(
                    "DIGEST-MD5", null, null, "default", null,
                    new SaslCallbackHandler(tok), tSocket);
          } catch (Exception e) {
            ErrorException excep =
                HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.CONN_DELEGATION_TOKEN_FAILED.name(),
                    e.getMessage());
            excep.initCause(e);
            throw excep;
          }
          break;
        }
        case SASL_KERBEROS: {
          // m_krbAuthType chooses where the Kerberos Subject comes from. JAAS and TICKET_CACHE use
          // only that source and fail on a LoginException. NATIVE_GSSAPI reads the access control
          // context and may continue without a subject. Any other value tries the three sources in
          // turn.
          Subject subject = null;
          if (KrbAuthType.JAAS == settings.m_krbAuthType) {
            try {
              subject = Kerberos.getSubjectViaEnvJAASConfig(logger);
            } catch (LoginException e) {
              ErrorException excep =
                  HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                      HiveJDBCMessageKey.CONN_KERBEROS_AUTHENTICATION_ERROR_GET_JAASCONFIGURE
                          .name(),
                      e.getMessage());
              excep.initCause(e);
              throw excep;
            }
            if (logger.isEnabled() && null != subject) {
              LogUtilities.logDebug(
                  "Kerberos subject retrieved via JAAS config", logger);
            }
          } else if (KrbAuthType.TICKET_CACHE == settings.m_krbAuthType) {
            try {
              subject = Kerberos.getSubjectViaTicketCache(logger);
            } catch (LoginException e) {
              ErrorException excep =
                  HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                      HiveJDBCMessageKey.CONN_KERBEROS_AUTHENTICATION_ERROR_GET_TICKETCACHE
                          .name(),
                      e.getMessage());
              excep.initCause(e);
              throw excep;
            }
            if (logger.isEnabled() && null != subject) {
              LogUtilities.logDebug(
                  "Kerberos subject retrieved via ticket cache lookup", logger);
            }
          } else if (KrbAuthType.NATIVE_GSSAPI == settings.m_krbAuthType) {
            subject = Kerberos.getSubjectViaAccessControlContext(logger);

            // Use the system provided Kerberos implementation support
            System.setProperty("sun.security.jgss.native", "true");
          } else {
            // Try to retrieve the subject via
            // 1) AccessControlContext
            // 2) JAAS config
            // 3) Ticket cache
            //
            // If all 3 fail then this connection fails
            subject = Kerberos.getSubjectViaAccessControlContext(logger);

            if (logger.isEnabled() && null != subject) {
              LogUtilities.logDebug(
                  "Kerberos subject retrieved via AccessControlContext", logger);
            }

            // Examples of the fallback when the context has no subject. If the JAAS login throws,
            // a warning is logged and the ticket cache is tried. If JAAS returns null, the ticket
            // cache is tried. If JAAS returns a subject, the ticket cache is skipped. A
            // LoginException from the ticket cache ends the attempt.
            if (null == subject) {
              boolean fallback = false;
              try {
                subject = Kerberos.getSubjectViaEnvJAASConfig(logger);
              } catch (LoginException e) {
                LogUtilities.logWarning(e, logger);
                fallback = true;
              }

              if (logger.isEnabled() && null != subject) {
                LogUtilities.logDebug(
                    "Kerberos subject retrieved via JAAS config", logger);
              }
              if (null == subject || fallback) {
                try {
                  subject = Kerberos.getSubjectViaTicketCache(logger);
                } catch (LoginException e) {
                  ErrorException excep =
                      HiveJDBCCommonDriver.s_HiveMessages
                          .createGeneralException(
                              HiveJDBCMessageKey
                                  .CONN_KERBEROS_AUTHENTICATION_ERROR_GET_TICKETCACHE
                                  .name(),
                              e.getMessage());
                  excep.initCause(e);
                  throw excep;
                }
                if (logger.isEnabled() && null != subject) {
                  LogUtilities.logDebug(
                      "Kerberos subject retrieved via ticket cache lookup", logger);
                }
              }
            }
          }

          // Only NATIVE_GSSAPI may go on without a subject; any other type whose lookups left the
          // subject null fails here.
          if (null == subject
              && KrbAuthType.NATIVE_GSSAPI != settings.m_krbAuthType) {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.SASL_KERSEROS_ERR.name(),
                "Cannot setup Kerberos authentication");
          }

          // The service name and host FQDN are required on both the SASL and HTTP Kerberos paths;
          // the realm is not checked and is passed on as is.
          if (null == settings.m_krbServiceName
              || null == settings.m_krbHostFQDN) {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.SASL_KERSEROS_ERR.name(),
                "Kerberos service name error");
          }

          if (TransportMode.HTTP != settings.m_transportMode) {
            HiveServerPrivilegedAction<TTransport> transportAction =
                new HiveServerPrivilegedAction<>(null, tSocket,
                    settings.m_krbServiceName, settings.m_krbHostFQDN, settings.m_krbRealm,
                    messageSource, locale, settings.m_userGSSCredential);

            // With no subject, the action runs in the current context, which is the native GSS
            // case. Otherwise it runs as the subject so that its Kerberos credentials are visible.
            // A checked failure arrives wrapped in PrivilegedActionException and is unwrapped so
            // the outer catch can map it.
            if (null == subject) {
              transportAction.run();
            } else {
              try {
                Subject.doAs(subject, transportAction);
              } catch (PrivilegedActionException e) {
                throw e.getException();
              }
            }

            // The Kerberos transport is returned as is, without the open below.
            return transportAction.getTransKerberos();
          } else {
            // In Kerberos authentication with the HTTP mode. We need
            // to set the generated Kerberos token in the http header at
            // http client side. This is done by a http interceptor.
            // Below is to set the interceptor to http client.
            HttpClientBuilder builder = httpClientBuilder;

            // Added last, the interceptor sits at the end of the request interceptor chain and
            // sets the Kerberos token header on each request using the given subject.
            builder.addInterceptorLast(
                new KerberosHttpInterceptor(
                    settings.m_krbServiceName, settings.m_krbHostFQDN, settings.m_krbRealm, subject));

            applyIdleHttpConnectionExpiry(settings, httpClientBuilder);

            transport = getTETHTTPClient(settings, httpClientBuilder, logger);
          }
          break;
        }
        // PLAIN SASL over the socket, with credentials from settings supplied through the callback
        // handler; no authorization id or server name is given.
        case SASL_PLAIN_UID: {
          // PLAIN mechanism WITHOUT bearer token
          transport =
              new TSaslClientTransport(
                  "PLAIN", null, null, null, null,
                  new SaslCallbackHandler(settings), tSocket);
          break;
        }
        case UIDPWD: {
          // The transport mode decides the outcome. HTTP sends Basic credentials in a header,
          // BINARY uses the bare socket with no SASL layer, and every other mode wraps the socket
          // in PLAIN SASL.
          if (TransportMode.HTTP == settings.m_transportMode) {
            applyIdleHttpConnectionExpiry(settings, httpClientBuilder);
            // Basic authentication header on HTTP
            TETHttpClient tetHttpClient;

            // When createClient supplies a cookie store for multi-socket fetch, that store is
            // shared with the built HTTP client; otherwise none is set here.
            if (cookieStore != null) {
              tetHttpClient =
                  getTETHTTPClient(settings, httpClientBuilder, cookieStore, logger);
            } else {
              tetHttpClient = getTETHTTPClient(settings, httpClientBuilder, logger);
            }

            addCredentialsToHeader(settings, tetHttpClient);
            transport = tetHttpClient;
          } else if (TransportMode.BINARY == settings.m_transportMode) {
            transport = tSocket;
          } else {
            // PLAIN SASL mechanism for the remaining transport mode
            transport =
                new TSaslClientTransport(
                    "PLAIN", null, null, null, null,
                    new SaslCallbackHandler(settings), tSocket);
          }
          break;
        }
        // Both token mechanisms get the plain HTTP transport; this method adds no credential
        // header for them.
        case OAUTH_2:
        case JWT: {
          applyIdleHttpConnectionExpiry(settings, httpClientBuilder);
          transport = getTETHTTPClient(settings, httpClientBuilder, logger);
          break;
        }
        // Each SAML transport gets its own new cookie store, which is set on the builder and
        // passed to the client.
        case SAML_2_0: {
          applyIdleHttpConnectionExpiry(settings, httpClientBuilder);
          transport =
              getSSOSAMLTHTTPClient(
                  settings, httpClientBuilder, new BasicCookieStore(), logger);
          break;
        }
        
        default:
          throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
              HiveJDBCMessageKey.CONN_CREATE_AUTHENTICATION_TRANSPORT_ERR.name(),
              "Unexpected authentication mechanism selected!");
      }

      // Open the client transport if it is not already open,
      // except for SSL transports in binary mode.
      if (!((settings.m_transportMode == TransportMode.BINARY
          && settings.m_serverSSLSettings.m_enableSSL)) && !transport.isOpen()) {
        // Open is skipped for binary mode with SSL and for transports that already report open.
        // For the SASL transports, opening is the step that runs the handshake.
        transport.open();
      }
    } catch (Exception e1) {
      // Both the wrapper and the base socket are closed, because the failure may come before or
      // after the wrapper exists.
      if (null != transport) {
        transport.close();
      }
      if (null != tSocket) {
        tSocket.close();
      }

      // A Thrift transport error caused by a socket timeout becomes CONN_HS2_CLIENT_SOCKET_ERR. It
      // is checked first, so it takes priority over the other mappings.
      if (e1 instanceof TTransportException && null != e1.getCause()
          && e1.getCause() instanceof SocketTimeoutException) {
        ErrorException excep =
            HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.CONN_HS2_CLIENT_SOCKET_ERR.name());
        excep.initCause(e1);
        throw excep;
      }

      // ErrorExceptions raised above already carry their message key and pass through unchanged.
      if (e1 instanceof ErrorException) {
        throw (ErrorException) e1;
      }

      // Any other failure under DELEGATION_TOKEN keeps that mechanism's error key and the original
      // message.
      if (AuthMech.DELEGATION_TOKEN == settings.m_authMech) {
        ErrorException excep =
            HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.CONN_DELEGATION_TOKEN_FAILED.name(),
                e1.getMessage());
        excep.initCause(e1);
        throw excep;
      }
      
      // An exception without a message falls back to a localized authentication-failed text loaded
      // from the message source.
      String errorMessage = e1.getMessage();
      if (null == errorMessage) {
        errorMessage = messageSource.loadMessage(
            locale, 101, HiveJDBCMessageKey.CONN_AUTHENTICATION_FAILED.name());
      }

      ErrorException excep =
          HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
              HiveJDBCMessageKey.CONN_CREATE_AUTHENTICATION_TRANSPORT_ERR.name(),
              errorMessage);
      excep.initCause(e1);
      throw excep;
    } 
    
    return transport;
  }

  protected static SSOSAMLTHttpClient getSSOSAMLTHTTPClient(
          HiveJDBCSettings settings, HttpClientBuilder httpClientBuilder, CookieStore cookieStore, ILogger logger)
          throws TTransportException {
    // Installing the store as the builder default before building makes the HttpClient and the
    // SAML client share the same cookies; each call builds a fresh HttpClient from the builder.
    httpClientBuilder.setDefaultCookieStore(cookieStore);
    return new SSOSAMLTHttpClient(
            getFullHttpPath(settings),
            new ExtendedHttpClient(httpClientBuilder.build()),
            settings.m_thriftHTTPSettings,
            settings.m_ssoSettings,
            cookieStore,
            logger);
  }

  protected static TETHttpClient getTETHTTPClient(
      HiveJDBCSettings settings, HttpClientBuilder httpClientBuilder, ILogger logger)
      throws TTransportException {
    // Each call builds a new HttpClient from the builder's current configuration, so later changes
    // to the builder do not affect this transport.
    return new TETHttpClient(
        getFullHttpPath(settings),
        new ExtendedHttpClient(httpClientBuilder.build()),
        settings.m_thriftHTTPSettings,
        logger);
  }

  protected static TETHttpClient getTETHTTPClient(
      HiveJDBCSettings settings,
      HttpClientBuilder httpClientBuilder,
      CookieStore cookieStore,
      ILogger logger)
      throws TTransportException {
    // Same as the other overload, except cookieStore is installed as the builder default first.
    // Cookies set by the server are therefore kept in the same store that is handed to the
    // transport.
    httpClientBuilder.setDefaultCookieStore(cookieStore);
    return new TETHttpClient(
        getFullHttpPath(settings),
        new ExtendedHttpClient(httpClientBuilder.build()),
        settings.m_thriftHTTPSettings,
        cookieStore,
        logger);
  }

  private static void addCredentialsToHeader(
      HiveJDBCSettings settings, TETHttpClient tetHttpClient) {
    // Builds an HTTP Basic header: "Basic " followed by the Base64 of the username, a colon and
    // the password; for example, user u and password p encode the text u:p. The bytes use the
    // platform default charset.
    byte[] credential =
        Base64.encodeBase64(
            (settings.m_username + ":" + settings.m_password).getBytes());
    tetHttpClient.setCustomHeader(
        "Authorization", "Basic " + new String(credential));
  }

  private static SSLTransportParameters createTETSSLTransportParams(
      HiveJDBCSettings settings) {
    // Keystore and truststore are copied only when their paths are set, each with a null third
    // argument. Client authentication is never required, while the self-signed, name-mismatch and
    // SAN options follow the settings.
    SSLTransportParameters tetParams = new SSLTransportParameters();

    if (null != settings.m_serverSSLSettings.m_sslKeyStore) {
      tetParams.setKeyStore(
          settings.m_serverSSLSettings.m_sslKeyStore,
          settings.m_serverSSLSettings.m_sslKeyStorePwd,
          null,
          settings.m_serverSSLSettings.m_sslKeyStoreType,
          settings.m_serverSSLSettings.m_sslKeyStoreProvider);
    }
    if (null != settings.m_serverSSLSettings.m_sslTrustStore) {
      tetParams.setTrustStore(
          settings.m_serverSSLSettings.m_sslTrustStore,
          settings.m_serverSSLSettings.m_sslTrustStorePwd,
          null,
          settings.m_serverSSLSettings.m_sslTrustStoreType,
          settings.m_serverSSLSettings.m_sslTrustStoreProvider);
    }
    final boolean requireClientAuth = false;
    tetParams.requireClientAuth(requireClientAuth);
    tetParams.allowSelfSigned(settings.m_serverSSLSettings.m_allowSelfSigned);
    tetParams.certNamesMismatch(settings.m_serverSSLSettings.m_certNamesMismatch);
    tetParams.hostNameInSAN(settings.m_serverSSLSettings.m_hostNameInSAN);

    return tetParams;
  }

  private static String getFullHttpPath(HiveJDBCSettings settings) {
    StringBuilder sb = new StringBuilder();
    sb.append(settings.m_serverSSLSettings.m_enableSSL ? "https://" : "http://");
    if (settings.m_useResolvedHostname) {
      sb.append(settings.m_customNetworkHooksSettings.m_resolvedHost);
    } else {
      sb.append(settings.m_host);
    }
    sb.append(":");
    sb.append(settings.m_port);
    sb.append(settings.m_httpPath.startsWith("/") ? "" : "/");
    sb.append(settings.m_httpPath);

    return sb.toString();
  }
}
