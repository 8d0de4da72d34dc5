// Part of the stand-in for a HiveServer2-protocol server (Impala), not the real server: it speaks the TCLIService
// Thrift protocol over a binary socket (plain or SASL PLAIN) or HTTP, optionally TLS, on 127.0.0.1 only, and hands
// the SQL to an in-memory H2 database. For the tests (in-process) and for tries from the README.
package com.amazon.impala.stubs;

import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCLIService;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TProtocolVersion;
import com.amazon.impala.jdbc42.internal.apache.thrift.TException;
import com.amazon.impala.jdbc42.internal.apache.thrift.TProcessor;
import com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TBinaryProtocol;
import com.amazon.impala.jdbc42.internal.apache.thrift.server.TServer;
import com.amazon.impala.jdbc42.internal.apache.thrift.server.TThreadPoolServer;
import com.amazon.impala.jdbc42.internal.apache.thrift.transport.TIOStreamTransport;
import com.amazon.impala.jdbc42.internal.apache.thrift.transport.TSaslServerTransport;
import com.amazon.impala.jdbc42.internal.apache.thrift.transport.TServerSocket;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.SaslServer;

/**
 * The stand-in server. Settings are given as arguments, the same for {@link #main} and the constructor:
 * {@code --port 21050 --transport binary|http --auth none|plain|kerberos --user u --password p --http-path cliservice
 * --ssl-keystore file --ssl-password p --protocol V6 --version 3.4.0 --delay-ms 0 --krb-principal p --krb-keytab file},
 * and those of the sign-in services on the HTTP transport ({@link SignInService}).
 */
public final class StandInServer implements AutoCloseable {

    private int m_port = -1;
    private String m_transport = "binary";
    private String m_auth;
    private String m_user;
    private String m_password = "";
    private String m_httpPath = "cliservice";
    private String m_keystore;
    private String m_keystorePassword = "";
    private TProtocolVersion m_protocol = TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V6;
    private String m_version = "3.4.0";
    private long m_delayMs;
    private String m_krbPrincipal;
    private String m_krbKeytab;
    private final SignInService m_signIn = new SignInService();

    private ExecutorService m_pool;
    private StandInService m_service;
    private TServer m_thriftServer;
    private HttpServer m_httpServer;
    private int m_boundPort;

    /**
     * Creates a server from settings in the command-line form.
     *
     * <ul>
     * <li>{@code --port}: port on 127.0.0.1, 0 for a free one; default 21050 (binary) or 28000 (http).</li>
     * <li>{@code --transport binary|http}: default binary.</li>
     * <li>{@code --auth none|plain|kerberos}: binary: a plain socket or SASL PLAIN; default plain when a user is set.
     * With none and a user set, OpenSession checks the user name and password it carries. kerberos: SASL GSSAPI on
     * binary, SPNEGO ("Authorization: Negotiate") on http, as the principal of --krb-principal and --krb-keytab.
     * With SASL (plain or kerberos) the binary transport also takes DIGEST-MD5 with a delegation token it issued.</li>
     * <li>{@code --krb-principal}, {@code --krb-keytab}: the Kerberos service principal (service/host@REALM) and the
     * keytab with its key, for --auth kerberos (the Kerberos configuration: the java.security.krb5.conf
     * property).</li>
     * <li>{@code --user}, {@code --password}: the credentials; http then checks a Basic Authorization header.</li>
     * <li>{@code --http-path}: default cliservice.</li>
     * <li>{@code --ssl-keystore}, {@code --ssl-password}: TLS with the key in this keystore.</li>
     * <li>{@code --protocol}: highest protocol version answered, V1 to V11 (or the full name); default V6.</li>
     * <li>{@code --version}: the server version in GetInfo; default 3.4.0.</li>
     * <li>{@code --delay-ms}: each statement waits this long first, so that cancel and timeouts
     * can be tried; default 0.</li>
     * <li>{@code --sign-in none|bearer|saml}, {@code --bearer-token}, {@code --client-id}, {@code --client-secret},
     * {@code --token-lifetime}, {@code --refresh-tokens on|off}: see {@link SignInService}.</li>
     * </ul>
     *
     * @param args the settings as name and value pairs.
     */
    public StandInServer(String... args) {
        for (int i = 0; i < args.length; i += 2) {
            if (i + 1 >= args.length) {
                throw new IllegalArgumentException("No value for " + args[i]);
            }
            String value = args[i + 1];
            switch (args[i]) {
                case "--port":
                    m_port = Integer.parseInt(value);
                    break;
                case "--transport":
                    m_transport = choice(value, "binary", "http");
                    break;
                case "--auth":
                    m_auth = choice(value, "none", "plain", "kerberos");
                    break;
                case "--user":
                    m_user = value;
                    break;
                case "--password":
                    m_password = value;
                    break;
                case "--http-path":
                    m_httpPath = value.startsWith("/") ? value.substring(1) : value;
                    break;
                case "--ssl-keystore":
                    m_keystore = value;
                    break;
                case "--ssl-password":
                    m_keystorePassword = value;
                    break;
                case "--protocol":
                    m_protocol = TProtocolVersion.valueOf(value.matches("V\\d+") ? "HIVE_CLI_SERVICE_PROTOCOL_" + value
                        : value);
                    break;
                case "--version":
                    m_version = value;
                    break;
                case "--delay-ms":
                    m_delayMs = Long.parseLong(value);
                    break;
                case "--krb-principal":
                    m_krbPrincipal = value;
                    break;
                case "--krb-keytab":
                    m_krbKeytab = value;
                    break;
                default:
                    if (!m_signIn.setting(args[i], value)) {
                        throw new IllegalArgumentException("Unknown setting " + args[i]);
                    }
            }
        }
        if (null == m_auth) {
            m_auth = (null == m_user) ? "none" : "plain";
        }
        if ("plain".equals(m_auth) && null == m_user) {
            throw new IllegalArgumentException("--auth plain needs --user");
        }
        if ("kerberos".equals(m_auth) && (null == m_krbPrincipal || null == m_krbKeytab)) {
            throw new IllegalArgumentException("--auth kerberos needs --krb-principal and --krb-keytab");
        }
        if (-1 == m_port) {
            m_port = "http".equals(m_transport) ? 28000 : 21050;
        }
    }

    /**
     * Starts the server.
     *
     * @return the port it listens on.
     * @throws Exception when the port, the keystore or the database can't be had.
     */
    public synchronized int start() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        SSLContext ssl = (null == m_keystore) ? null : sslContext();
        boolean http = "http".equals(m_transport);
        StandInKerberos kerberos = "kerberos".equals(m_auth) ? new StandInKerberos(m_krbPrincipal, m_krbKeytab) : null;
        boolean sasl = !http && ("plain".equals(m_auth) || null != kerberos);
        if (!http && !"none".equals(m_signIn.mode())) {
            throw new IllegalArgumentException("--sign-in needs --transport http");
        }
        m_pool = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        });
        m_service = new StandInService(m_protocol, m_version, m_delayMs,
            (http || sasl) ? null : m_user, m_password, m_pool);
        TProcessor service = new TCLIService.Processor<StandInService>(m_service);
        TProcessor processor = (in, out) -> {
            // The session's user: the SASL client's (a token's owner for DIGEST-MD5); HTTP sets it in serveHttp.
            if (in.getTransport() instanceof TSaslServerTransport) {
                SaslServer server = ((TSaslServerTransport) in.getTransport()).getSaslServer();
                String id = server.getAuthorizationID();
                StandInService.s_client.set("DIGEST-MD5".equals(server.getMechanismName())
                    ? m_service.m_tokens.owner(id) : id);
            }
            service.process(in, out);
        };
        if (http) {
            InetSocketAddress address = new InetSocketAddress(loopback, m_port);
            m_httpServer = (null == ssl) ? HttpServer.create(address, 50) : HttpsServer.create(address, 50);
            if (null != ssl) {
                ((HttpsServer) m_httpServer).setHttpsConfigurator(new HttpsConfigurator(ssl));
            }
            m_httpServer.createContext("/" + m_httpPath, exchange -> serveHttp(exchange, processor, kerberos));
            m_signIn.register(m_httpServer);
            m_httpServer.setExecutor(m_pool);
            m_httpServer.start();
            m_boundPort = m_httpServer.getAddress().getPort();
        } else {
            ServerSocket socket = (null == ssl) ? new ServerSocket(m_port, 50, loopback)
                : ssl.getServerSocketFactory().createServerSocket(m_port, 50, loopback);
            m_boundPort = socket.getLocalPort();
            TThreadPoolServer.Args args = new TThreadPoolServer.Args(new TServerSocket(socket))
                .processor(processor).protocolFactory(new TBinaryProtocol.Factory())
                .executorService(m_pool).stopTimeoutVal(1);
            if (sasl) {
                PlainSaslServer.register();
                TSaslServerTransport.Factory factory = new TSaslServerTransport.Factory();
                factory.addServerDefinition("DIGEST-MD5", null, "default", new HashMap<String, String>(),
                    m_service.m_tokens);
                if (null != kerberos) {
                    kerberos.addTo(factory);
                } else {
                    factory.addServerDefinition("PLAIN", "impala", "localhost", new HashMap<String, String>(),
                        callbacks -> {
                            String name = null;
                            for (Callback callback : callbacks) {
                                if (callback instanceof NameCallback) {
                                    name = ((NameCallback) callback).getDefaultName();
                                } else if (callback instanceof PasswordCallback && m_user.equals(name)) {
                                    ((PasswordCallback) callback).setPassword(m_password.toCharArray());
                                }
                            }
                        });
                }
                args.transportFactory((null == kerberos) ? factory : kerberos.serveAs(factory));
            }
            m_thriftServer = new TThreadPoolServer(args);
            Thread serving = new Thread(m_thriftServer::serve, "stand-in-server-accept");
            serving.setDaemon(true);
            serving.start();
        }
        return m_boundPort;
    }

    /** The port the started server listens on. */
    public int getPort() {
        return m_boundPort;
    }

    /** Stops the server and drops its database. */
    public synchronized void stop() {
        if (null != m_thriftServer) {
            m_thriftServer.stop();
            m_thriftServer = null;
        }
        if (null != m_httpServer) {
            m_httpServer.stop(0);
            m_httpServer = null;
        }
        if (null != m_service) {
            m_service.close();
            m_service = null;
        }
        if (null != m_pool) {
            m_pool.shutdownNow();
            m_pool = null;
        }
    }

    /** Same as {@link #stop()}. */
    @Override
    public void close() {
        stop();
    }

    /**
     * Starts the server with the settings given as arguments and serves until the process ends.
     *
     * @param args the settings, see {@link #StandInServer(String...)}.
     * @throws Exception when it can't start.
     */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(args);
        int port = server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Stand-in Impala (HiveServer2 protocol) server on 127.0.0.1:" + port + " ("
            + server.m_transport + ((null == server.m_keystore) ? "" : " over TLS") + ", auth " + server.m_auth
            + ("http".equals(server.m_transport) ? ", path /" + server.m_httpPath + ", sign-in "
            + server.m_signIn.mode() : "") + ", highest protocol "
            + server.m_protocol + ", version " + server.m_version + ")");
        Thread.currentThread().join();
    }

    /**
     * Runs one POSTed Thrift message through the processor; checks Negotiate authorization with Kerberos, else Basic
     * authorization when a user is set.
     */
    private void serveHttp(HttpExchange exchange, TProcessor processor, StandInKerberos kerberos) throws IOException {
        try {
            if (!m_signIn.admit(exchange)) {
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            StandInService.s_client.set((null == kerberos) ? m_user : kerberos.accept(authorization));
            if (null != kerberos && null == StandInService.s_client.get()) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Negotiate");
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            if (null == kerberos && null != m_user && !authorized(authorization)) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"impala\"");
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            TBinaryProtocol protocol = new TBinaryProtocol(new TIOStreamTransport(exchange.getRequestBody(), out));
            processor.process(protocol, protocol);
            byte[] body = out.toByteArray();
            exchange.getResponseHeaders().set("Content-Type", "application/x-thrift");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } catch (TException e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private boolean authorized(String header) {
        if (null == header || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return false;
        }
        try {
            byte[] credentials = Base64.getDecoder().decode(header.substring(6).trim());
            return new String(credentials, StandardCharsets.UTF_8).equals(m_user + ":" + m_password);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private SSLContext sslContext() throws Exception {
        KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
        char[] password = m_keystorePassword.toCharArray();
        try (InputStream in = new FileInputStream(m_keystore)) {
            keystore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keystore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static String choice(String value, String... allowed) {
        for (String option : allowed) {
            if (option.equals(value)) {
                return value;
            }
        }
        throw new IllegalArgumentException("Not one of " + String.join("|", allowed) + ": " + value);
    }
}
