package com.amazon.impala.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.impala.hivecommon.core.IHadoopConnection;
import com.amazon.impala.hivecommon.core.IHadoopStatement;
import com.amazon.impala.stubs.StandInKdc;
import com.amazon.impala.stubs.StandInServer;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Kerberos (AuthMech=1, binary GSSAPI and HTTP SPNEGO) and delegation tokens (AuthMech=6), through DriverManager
 * against the stand-in server and a stand-in KDC on loopback.
 */
public class KerberosAndTokenJobsTest
{
    /**
     * The shared prefix; each test adds the host, the auth type and, for HTTP, the transport.
     */
    private static final String KERBEROS = ";AuthMech=1;KrbServiceName=impala";

    private static StandInKdc s_kdc;

    private static StandInServer s_binary;

    private static StandInServer s_http;

    private static StandInServer s_binaryByAddress;

    private static StandInServer s_httpByAddress;

    @BeforeClass
    public static void startKdcAndServers() throws Exception
    {
        // The folder of the ticket cache that the build names in KRB5CCNAME for KrbAuthType=2.
        s_kdc = new StandInKdc(new File("target/kerberos"));
        s_kdc.start();
        // Standard JDK system properties for the Kerberos configuration and the JAAS login
        // configuration; both are set before any server starts or any connection logs in.
        System.setProperty("java.security.krb5.conf", s_kdc.file("krb5.conf").getPath());
        System.setProperty("java.security.auth.login.config", s_kdc.file("jaas.conf").getPath());
        String byName = s_kdc.file("impala.keytab").getPath();
        // Both by-name servers use the same keytab for StandInKdc.SERVICE.
        s_binary = server("binary", StandInKdc.SERVICE, byName);
        s_http = server("http", StandInKdc.SERVICE, byName);
        // krb5.conf has no default realm and maps only localhost to one: 127.0.0.1 needs KrbRealm.
        String byAddress = s_kdc.addPrincipal("impala/127.0.0.1@" + StandInKdc.REALM).getPath();
        // Its keytab comes from addPrincipal, which adds the address-based principal to the KDC.
        s_binaryByAddress = server("binary", "impala/127.0.0.1@" + StandInKdc.REALM, byAddress);
        s_httpByAddress = server("http", "impala/127.0.0.1@" + StandInKdc.REALM, byAddress);
    }

    @AfterClass
    public static void stopKdcAndServers() throws Exception
    {
        // The null checks let teardown go on when setup failed part way and left later servers
        // unset; the KDC closes last.
        for (StandInServer server : new StandInServer[] {s_binary, s_http, s_binaryByAddress, s_httpByAddress})
        {
            if (null != server)
            {
                server.stop();
            }
        }
        s_kdc.close();
    }

    /**
     * Listens on a free port over the given transport, "binary" or "http", and needs Kerberos with
     * the given principal and keytab.
     */
    private static StandInServer server(String transport, String principal, String keytab) throws Exception
    {
        StandInServer server = new StandInServer("--port", "0", "--transport", transport, "--auth", "kerberos",
            "--krb-principal", principal, "--krb-keytab", keytab);
        server.start();
        return server;
    }

    // Runs a query and returns the server's log of it, which names the session's user.
    private static String queryAsSessionUser(Connection connection) throws Exception
    {
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT 1"))
        {
            // The log is read while the result set is open, before the row is checked.
            String log = statement.unwrap(IHadoopStatement.class).getQueryLog(false, 100).toString();
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            return log;
        }
    }

    @Test
    public void connectsWithKerberosOverBinaryAsTheUserOfAKeytabLogin() throws Exception
    {
        // The log must say the query ran "by" StandInKdc.USER.
        try (Connection connection = DriverJobsTest.connect(s_binary, KERBEROS + ";KrbHostFQDN=_HOST;KrbAuthType=1"))
        {
            String log = queryAsSessionUser(connection);
            assertTrue(log, log.contains("by " + StandInKdc.USER));
        }
    }

    @Test
    public void connectsWithKerberosOverHttpAsTheUserOfTheTicketCache() throws Exception
    {
        // KrbAuthType=2 logs in from the ticket cache rather than a keytab, and the expected
        // session user is the same.
        try (Connection connection = DriverJobsTest.connect(s_http,
            KERBEROS + ";TransportMode=http;HttpPath=cliservice;KrbHostFQDN=localhost;KrbAuthType=2"))
        {
            String log = queryAsSessionUser(connection);
            assertTrue(log, log.contains("by " + StandInKdc.USER));
        }
    }

    @Test
    public void takesTheServicePrincipalsRealmFromKrbRealmOverBothTransports() throws Exception
    {
        String properties = KERBEROS + ";KrbHostFQDN=127.0.0.1;KrbRealm=" + StandInKdc.REALM + ";KrbAuthType=1";
        try (Connection binary = DriverJobsTest.connect(s_binaryByAddress, properties);
             Connection http = DriverJobsTest.connect(s_httpByAddress, properties + ";TransportMode=http"))
        {
            assertTrue(binary.isValid(5));
            assertTrue(http.isValid(5));
        }
    }

    @Test
    public void refusesAWrongServiceNameWithTheCauseInTheDriversError() throws Exception
    {
        // The service name hive does not match the servers' impala principal.
        String wrong = ";AuthMech=1;KrbServiceName=hive;KrbHostFQDN=localhost;KrbAuthType=1";
        // Binary and HTTP report the failure with different cause texts, so each transport is
        // checked for its own.
        assertRefused(s_binary, wrong, "Kerberos authentication failed");
        assertRefused(s_http, wrong + ";TransportMode=http", "Kerberos token: No valid credentials provided");
    }

    // The connection is refused, with the text among the error's causes.
    private static void assertRefused(StandInServer server, String properties, String text) throws Exception
    {
        try
        {
            // close runs only if the connection is wrongly accepted.
            DriverJobsTest.connect(server, properties).close();
            fail("a ticket for a wrong service name was accepted");
        }
        catch (SQLException e)
        {
            StringBuilder causes = new StringBuilder();
            // Walks the whole cause chain, because the expected text can sit in any nested
            // exception.
            for (Throwable cause = e; null != cause; cause = cause.getCause())
            {
                causes.append(cause).append('\n');
            }
            assertTrue(causes.toString(), causes.toString().contains(text));
            // Neither an unfilled "{0}" placeholder nor a ": null" may appear, so every message
            // argument must have been filled in.
            assertFalse(causes.toString(), causes.toString().contains("{0}"));
            assertFalse(causes.toString(), causes.toString().contains(": null"));
        }
    }

    @Test
    public void connectsWithADelegationTokenUntilItIsCancelled() throws Exception
    {
        try (Connection kerberos = DriverJobsTest.connect(s_binary, KERBEROS + ";KrbHostFQDN=_HOST;KrbAuthType=1"))
        {
            // The Kerberos connection stays open for the whole test, because it issues, renews and
            // later cancels the token.
            IHadoopConnection hadoop = kerberos.unwrap(IHadoopConnection.class);
            // The same user is passed as both arguments.
            String token = hadoop.getDelegationToken("alice", "alice");
            hadoop.renewDelegationToken(token);
            // AuthMech=6 authenticates with the token alone, and the session user must be the user
            // the token was issued for.
            try (Connection connection = DriverJobsTest.connect(s_binary, ";AuthMech=6;DelegationToken=" + token))
            {
                assertTrue(queryAsSessionUser(connection).contains("by alice:"));
            }
            // After cancellation the same token must be refused with an error that mentions the
            // delegation token.
            hadoop.cancelDelegationToken(token);
            try
            {
                DriverJobsTest.connect(s_binary, ";AuthMech=6;DelegationToken=" + token).close();
                fail("a cancelled delegation token was accepted");
            }
            catch (SQLException e)
            {
                assertTrue(e.getMessage(), e.getMessage().contains("delegation token"));
            }
        }
    }
}
