/*
 * Tests the driver's transports by connecting through DriverJobsTest.connect to StandInServer
 * instances, each on a port the server picks. Before any test, keytool makes two self-signed
 * PKCS12 keystores in a temporary folder: one names localhost only in the common name, the other
 * also in its subject alternative names. Each keystore serves both as the server's key store and
 * as the driver's trust store. Each test opens servers in try-with-resources and runs SELECT 1
 * through selectOne, expecting either a row or an SQLException whose message is checked. The SOCKS
 * test also runs danted with a generated configuration and reads its log to confirm the relaying.
 */
package com.amazon.impala.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.impala.stubs.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The transport jobs, through DriverManager against the stand-in server: TLS host name checks and errors, SOCKS on
 * the HTTP transport (through Debian's danted on loopback), and the mechanisms that run over HTTP only.
 */
public class TransportJobsTest
{
    /**
     * As a class rule, the folder exists before makeKeystores runs and is deleted after the last
     * test, so the keystores and danted's files live for the whole class.
     */
    @ClassRule
    public static final TemporaryFolder s_folder = new TemporaryFolder();

    /** A certificate whose common name is localhost, without subject alternative names. */
    private static String s_cnOnly;

    /** A certificate with localhost among its subject alternative names. */
    private static String s_withSan;

    @BeforeClass
    public static void makeKeystores() throws Exception
    {
        s_cnOnly = keystore("cn-only.p12");
        // The extension puts the localhost name and the loopback address into the subject
        // alternative names, which HostNameInSAN=1 looks at.
        s_withSan = keystore("with-san.p12", "-ext", "SAN=dns:localhost,ip:127.0.0.1");
    }

    // A PKCS12 keystore made with keytool (as in the README), password changeit; it trusts itself too.
    private static String keystore(String name, String... extra) throws Exception
    {
        File file = new File(s_folder.getRoot(), name);
        // Uses keytool from the running JDK's java.home, so no keytool has to be on the PATH; the
        // result is an RSA key pair with a self-signed certificate for CN=localhost.
        String[] args = { System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "standin",
            "-keyalg", "RSA", "-dname", "CN=localhost", "-keystore", file.getPath(), "-storetype", "PKCS12",
            "-storepass", "changeit", "-keypass", "changeit" };
        // Appends the extra arguments after the fixed ones; with none, command is just args.
        String[] command = new String[args.length + extra.length];
        System.arraycopy(args, 0, command, 0, args.length);
        System.arraycopy(extra, 0, command, args.length, extra.length);
        // Merging stderr into stdout lets a single readAll drain all output, and that output
        // becomes the assertion message when keytool exits with a nonzero code.
        Process keytool = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(readAll(keytool), StandardCharsets.UTF_8);
        assertEquals(output, 0, keytool.waitFor());
        return file.getPath();
    }

    private static byte[] readAll(Process process) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until end of stream, which comes once the process closes its output.
        for (int n; -1 != (n = process.getInputStream().read(buffer));)
        {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static StandInServer start(String transport, String keystore) throws Exception
    {
        // Port 0 lets the server choose a free port, which getPort reports later; a null keystore
        // gives a server without TLS.
        StandInServer server = (null == keystore) ? new StandInServer("--port", "0", "--transport", transport)
            : new StandInServer("--port", "0", "--transport", transport, "--ssl-keystore", keystore,
                "--ssl-password", "changeit");
        server.start();
        return server;
    }

    private static String tls(String truststore)
    {
        // The trust store is the server's own keystore, which works because its certificate is
        // self-signed.
        return ";EnableSSL=1;SslTrustStore=" + truststore + ";SslTrustStorePwd=changeit";
    }

    private static void selectOne(StandInServer server, String properties) throws SQLException
    {
        // The connection and the result set are closed even when the checks fail; a failed connect
        // or query reaches the caller as an SQLException.
        try (Connection connection = DriverJobsTest.connect(server, properties);
             ResultSet rs = connection.createStatement().executeQuery("SELECT 1"))
        {
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
        }
    }

    @Test
    public void hostNameInSanChecksTheHostAgainstTheAlternativeNamesOnBothTransports() throws Exception
    {
        for (String transport : new String[] { "binary", "http" })
        {
            String mode = ";AuthMech=0;TransportMode=" + transport;
            try (StandInServer server = start(transport, s_cnOnly))
            {
                // Without the option, the certificate that names the host only in its common name
                // is accepted.
                selectOne(server, mode + tls(s_cnOnly));
                try
                {
                    // The same certificate must be refused once the host has to appear among the
                    // alternative names, and the error must carry the driver's bracketed prefix.
                    selectOne(server, mode + tls(s_cnOnly) + ";HostNameInSAN=1");
                    fail(transport + ": a host named by the common name alone was accepted with HostNameInSAN=1");
                }
                catch (SQLException e)
                {
                    assertTrue(e.getMessage(), e.getMessage().contains("[Amazon]"));
                }
            }
            // A fresh server with the SAN certificate shows that the option still admits a host
            // listed there.
            try (StandInServer server = start(transport, s_withSan))
            {
                selectOne(server, mode + tls(s_withSan) + ";HostNameInSAN=1");
            }
        }
    }

    @Test
    public void tlsFailureTellsTheCauseWithoutAPlaceholder() throws Exception
    {
        try (StandInServer server = start("binary", s_cnOnly))
        {
            // The trailing "x" extends SslTrustStorePwd, so the trust store is opened with a wrong
            // password; the message must mention the password and must not contain a '{' from an
            // unfilled message argument.
            selectOne(server, ";AuthMech=0" + tls(s_cnOnly) + "x");
            fail("a wrong trust store password was accepted");
        }
        catch (SQLException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("password"));
            assertFalse(e.getMessage(), e.getMessage().contains("{"));
        }
    }

    @Test
    public void socksProxyCarriesTheHttpTransportPlainAndWithTls() throws Exception
    {
        int proxyPort;
        // Binding to port 0 and closing the socket right away yields a loopback port that danted
        // then listens on.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            proxyPort = free.getLocalPort();
        }
        File log = new File(s_folder.getRoot(), "danted.log");
        File config = new File(s_folder.getRoot(), "danted.conf");
        // danted listens on the loopback proxy port, needs no authentication, lets loopback
        // clients reach only loopback targets, and logs each connect to the file the assertions
        // read.
        Files.write(config.toPath(), ("logoutput: " + log.getPath() + "\n"
            + "internal: 127.0.0.1 port = " + proxyPort + "\n"
            + "external: 127.0.0.1\n"
            + "clientmethod: none\n"
            + "socksmethod: none\n"
            + "client pass { from: 127.0.0.0/8 to: 0.0.0.0/0 }\n"
            + "socks pass { from: 127.0.0.0/8 to: 127.0.0.0/8 log: connect }\n").getBytes(StandardCharsets.UTF_8));
        Process danted = new ProcessBuilder("danted", "-f", config.getPath(), "-p",
            new File(s_folder.getRoot(), "danted.pid").getPath(), "-N", "1")
            .redirectErrorStream(true).redirectOutput(new File(s_folder.getRoot(), "danted.out")).start();
        try (StandInServer plain = start("http", null);
             StandInServer secure = start("http", s_cnOnly))
        {
            // Waits only now, because danted may still be starting while the servers come up.
            awaitListening(danted, proxyPort);
            String proxy = ";AuthMech=0;TransportMode=http;UseProxy=1;ProxyType=1;ProxyHost=127.0.0.1;ProxyPort="
                + proxyPort;
            // The same proxy settings carry first a plain HTTP connection, then one with TLS
            // through the proxy.
            selectOne(plain, proxy);
            selectOne(secure, proxy + tls(s_cnOnly));
            String relayed = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            // The trailing newline makes the port match whole: for example, port 4000 would
            // otherwise also match a line ending in 40001.
            assertTrue(relayed, relayed.contains("127.0.0.1." + plain.getPort() + "\n"));
            assertTrue(relayed, relayed.contains("127.0.0.1." + secure.getPort() + "\n"));
        }
        finally
        {
            // Runs in finally so danted stops even when an assertion fails; waitFor keeps it alive
            // no longer than the test, before the class rule deletes its files.
            danted.destroy();
            danted.waitFor();
        }
    }

    // Waits until the proxy accepts connections, at most ten seconds.
    private static void awaitListening(Process process, int port) throws Exception
    {
        long deadline = System.currentTimeMillis() + 10000;
        while (true)
        {
            try (Socket socket = new Socket())
            {
                // Each attempt waits at most 200 ms; a successful connect returns at once, and
                // try-with-resources closes the probe socket.
                socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
                return;
            }
            catch (IOException e)
            {
                // Gives up early if danted has exited, for example on a bad configuration; its
                // output is then in danted.out.
                if (!process.isAlive() || System.currentTimeMillis() > deadline)
                {
                    throw new AssertionError("danted is not listening on " + port, e);
                }
                Thread.sleep(20);
            }
        }
    }

    @Test
    public void httpOnlyMechanismsAreRefusedOnTheOtherTransports() throws Exception
    {
        try (StandInServer server = start("binary", null))
        {
            // The first two mechanisms use the default transport mode and the third names binary
            // explicitly; each must be refused with the transport message.
            for (String properties : new String[] { ";AuthMech=11", ";AuthMech=12",
                ";AuthMech=14;TransportMode=binary" })
            {
                try
                {
                    selectOne(server, properties);
                    fail(properties + " was accepted");
                }
                catch (SQLException e)
                {
                    assertTrue(properties + ": " + e.getMessage(),
                        e.getMessage().contains("not supported with transport"));
                }
            }
        }
    }
}
