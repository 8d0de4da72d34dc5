package com.amazon.impala.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.impala.stubs.StandInServer;

import java.io.File;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Sign-in over HTTP, through DriverManager against the stand-in server and its sign-in services: OAuth 2.0
 * (AuthMech=11: token pass-through, client credentials, browser sign-in with the token cache), JWT (AuthMech=14) and
 * SAML browser sign-in (AuthMech=12). The browser is the stand-in script in stubs/bin, first on the PATH (pom).
 */
public class SignInJobsTest
{
    private static final String JWT =
        "eyJhbGciOiJSUzI1NiJ9.eyJzdWIiOiJhbGljZSIsImlzcyI6Imh0dHBzOi8vbG9jYWxob3N0In0.c2lnbmF0dXJl";

    private static final String HTTP = ";TransportMode=http;HttpPath=cliservice;SsoBrowserTimeout=30";

    @ClassRule
    public static final TemporaryFolder s_folder = new TemporaryFolder();

    private static String s_keystore;

    private static StandInServer s_bearerServer;

    @BeforeClass
    public static void startServer() throws Exception
    {
        s_keystore = new File(s_folder.getRoot(), "ks.p12").getPath();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "standin", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
            "-keystore", s_keystore, "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit")
            .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        s_bearerServer = new StandInServer("--port", "0", "--transport", "http", "--bearer-token", JWT,
            "--client-id", "app", "--client-secret", "s3cret");
        s_bearerServer.start();
    }

    @AfterClass
    public static void stopServer()
    {
        s_bearerServer.stop();
    }

    private static Connection connect(StandInServer server, String properties) throws SQLException
    {
        return DriverJobsTest.connect(server, HTTP + properties);
    }

    private static void assertRefused(StandInServer server, String properties, String expected)
    {
        try
        {
            connect(server, properties).close();
            fail("accepted: " + properties);
        }
        catch (SQLException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains(expected));
        }
    }

    private static int selectOne(Connection connection) throws SQLException
    {
        try (ResultSet rs = connection.createStatement().executeQuery("SELECT 1"))
        {
            assertTrue(rs.next());
            return rs.getInt(1);
        }
    }

    // A free port for the driver's listener of the OAuth browser redirect (its default is the fixed port 8020).
    private static int freePort() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    @Test
    public void passesAnAccessTokenThroughAndTheServerRefusesAWrongOne() throws Exception
    {
        try (Connection connection = connect(s_bearerServer, ";AuthMech=11;Auth_Flow=0;AccessToken=" + JWT))
        {
            assertEquals(1, selectOne(connection));
        }
        assertRefused(s_bearerServer, ";AuthMech=11;Auth_Flow=0;AccessToken=wrong", "401");
    }

    @Test
    public void getsATokenWithClientCredentialsAndAWrongSecretIsRefused() throws Exception
    {
        String endpoint = ";AuthMech=11;Auth_Flow=1;AuthClientID=app;Oauth2TokenEndpoint=http://localhost:"
            + s_bearerServer.getPort() + "/oauth2/token";
        try (Connection connection = connect(s_bearerServer, endpoint + ";AuthClientSecret=s3cret"))
        {
            assertEquals(1, selectOne(connection));
        }
        assertRefused(s_bearerServer, endpoint + ";AuthClientSecret=wrong", "invalid_client");
    }

    @Test
    public void sendsAJwtAsTheAuthorizationHeader() throws Exception
    {
        try (Connection connection = connect(s_bearerServer, ";AuthMech=14;http.header.Authorization=Bearer " + JWT))
        {
            assertEquals(1, selectOne(connection));
        }
    }

    @Test
    public void signsInThroughTheBrowserThenServesTheNextConnectionFromTheTokenCache() throws Exception
    {
        String tmp = System.getProperty("java.io.tmpdir");
        StandInServer server = new StandInServer("--port", "0", "--transport", "http", "--sign-in", "bearer",
            "--client-id", "app", "--ssl-keystore", s_keystore, "--ssl-password", "changeit");
        server.start();
        try
        {
            System.setProperty("java.io.tmpdir", s_folder.newFolder().getPath());
            String base = "https://localhost:" + server.getPort();
            String tls = ";AuthMech=11;Auth_Flow=2;AuthClientID=app;EnableTokenCache=1;EnableSSL=1;SslTrustStore="
                + s_keystore + ";SslTrustStorePwd=changeit;TokenEndpointSslTrustStore=" + s_keystore
                + ";TokenEndpointSslTrustStorePwd=changeit;Oauth2TokenEndpoint=" + base + "/oauth2/token";
            try (Connection connection = connect(server, tls + ";SsoLocalPort=" + freePort()
                + ";Oauth2AuthorizeEndpoint=" + base + "/oauth2/authorize"))
            {
                assertEquals(1, selectOne(connection));
            }
            // No authorize page: a browser sign-in would fail, so the refresh token must come from the cache.
            try (Connection connection = connect(server, tls))
            {
                assertEquals(1, selectOne(connection));
            }
        }
        finally
        {
            System.setProperty("java.io.tmpdir", tmp);
            server.stop();
        }
    }

    @Test
    public void tokenCacheStaysReadableWhenTheSignInServiceGivesNoRefreshToken() throws Exception
    {
        String tmp = System.getProperty("java.io.tmpdir");
        StandInServer server = new StandInServer("--port", "0", "--transport", "http", "--sign-in", "bearer",
            "--client-id", "app", "--refresh-tokens", "off");
        server.start();
        try
        {
            System.setProperty("java.io.tmpdir", s_folder.newFolder().getPath());
            String base = "http://localhost:" + server.getPort();
            String browser = ";AuthMech=11;Auth_Flow=2;AuthClientID=app;EnableTokenCache=1;Oauth2TokenEndpoint="
                + base + "/oauth2/token;Oauth2AuthorizeEndpoint=" + base + "/oauth2/authorize;SsoLocalPort=";
            for (int i = 0; i < 2; ++i)
            {
                try (Connection connection = connect(server, browser + freePort()))
                {
                    assertEquals(1, selectOne(connection));
                }
            }
        }
        finally
        {
            System.setProperty("java.io.tmpdir", tmp);
            server.stop();
        }
    }

    @Test
    public void signsInWithSamlThroughTheBrowserThenRunsQueriesOnTheSameConnection() throws Exception
    {
        StandInServer server = new StandInServer("--port", "0", "--transport", "http", "--sign-in", "saml");
        server.start();
        String saml = ";AuthMech=12;SsoLocalPort=" + freePort();
        try (Connection connection = connect(server, saml);
             Statement statement = connection.createStatement())
        {
            statement.execute("CREATE TABLE saml_rows (id INT)");
            assertEquals(2, statement.executeUpdate("INSERT INTO saml_rows VALUES (1), (2)"));
            try (ResultSet rs = statement.executeQuery("SELECT COUNT(*) FROM saml_rows"))
            {
                assertTrue(rs.next());
                assertEquals(2, rs.getInt(1));
            }
        }
        // The next sign-in listens on the same local port again.
        try (Connection connection = connect(server, saml))
        {
            assertEquals(1, selectOne(connection));
        }
        finally
        {
            server.stop();
        }
    }
}
