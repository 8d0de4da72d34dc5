package com.amazon.impala.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.impala.hivecommon.core.IHadoopStatement;
import com.amazon.impala.hivecommon.core.QueryProfile;
import com.amazon.impala.stubs.StandInServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The statement jobs, through DriverManager against the stand-in server: batches, cancel, the server's query log
 * and the query profile, prepared statement metadata and parameters, heartbeat and server logs.
 */
public class StatementJobsTest
{
    private static final long DELAY_MS = 5000;

    private static StandInServer s_server;

    private static StandInServer s_slowServer;

    @Rule
    public TemporaryFolder m_logFolder = new TemporaryFolder();

    @BeforeClass
    public static void startServers() throws Exception
    {
        s_server = new StandInServer("--port", "0");
        s_server.start();
        s_slowServer = new StandInServer("--port", "0", "--delay-ms", String.valueOf(DELAY_MS));
        s_slowServer.start();
    }

    @AfterClass
    public static void stopServers()
    {
        s_server.stop();
        s_slowServer.stop();
    }

    private static Connection connect(StandInServer server, String properties) throws SQLException
    {
        return DriverManager.getConnection("jdbc:impala://localhost:" + server.getPort() + "/default" + properties);
    }

    private static IHadoopStatement hadoop(Statement statement) throws SQLException
    {
        return statement.unwrap(IHadoopStatement.class);
    }

    /** The text of every log file the connections wrote into the folder. */
    private String logText() throws Exception
    {
        StringBuilder text = new StringBuilder();
        for (File file : m_logFolder.getRoot().listFiles())
        {
            text.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        return text.toString();
    }

    /** Waits up to ten seconds for the log to contain the text. */
    private String awaitLog(String expected) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        String text = logText();
        while (!text.contains(expected) && System.currentTimeMillis() < end)
        {
            Thread.sleep(20);
            text = logText();
        }
        assertTrue("the log lacks " + expected, text.contains(expected));
        return text;
    }

    @Test
    public void batchRunsEachStatementAndStopsAtTheFirstFailure() throws Exception
    {
        try (Connection connection = connect(s_server, ";AuthMech=0");
             Statement statement = connection.createStatement())
        {
            statement.execute("CREATE TABLE batch_rows (id INT, name STRING)");
            statement.addBatch("INSERT INTO batch_rows VALUES (1, 'a'), (2, 'b'), (3, 'c')");
            statement.addBatch("UPDATE batch_rows SET name = 'x' WHERE id > 1");
            statement.addBatch("DELETE FROM batch_rows WHERE id = 1");
            assertArrayEquals(new int[] { 3, 2, 1 }, statement.executeBatch());

            statement.addBatch("INSERT INTO batch_rows VALUES (4, 'd')");
            statement.addBatch("INSERT INTO no_such_table VALUES (5, 'e')");
            statement.addBatch("INSERT INTO batch_rows VALUES (6, 'f')");
            try
            {
                statement.executeBatch();
                fail("a batch with a failing statement succeeded");
            }
            catch (BatchUpdateException e)
            {
                assertArrayEquals(new int[] { 1 }, e.getUpdateCounts());
            }
            try (ResultSet rs = statement.executeQuery("SELECT COUNT(*) FROM batch_rows"))
            {
                assertTrue(rs.next());
                assertEquals(3, rs.getInt(1));
            }
            assertEquals(0, statement.executeBatch().length);
        }
        // A prepared batch runs its SQL once per parameter set, whatever the case of the SQL's first word.
        try (Connection connection = connect(s_server, ";AuthMech=0;UseNativeQuery=1");
             PreparedStatement update = connection.prepareStatement("update batch_rows set name = ? where id = ?"))
        {
            update.setString(1, "y");
            update.setInt(2, 2);
            update.addBatch();
            update.setString(1, "z");
            update.setInt(2, 3);
            update.addBatch();
            update.executeBatch();
            try (ResultSet rs = connection.createStatement().executeQuery(
                "SELECT name FROM batch_rows WHERE id < 4 ORDER BY id"))
            {
                assertTrue(rs.next());
                assertEquals("y", rs.getString(1));
                assertTrue(rs.next());
                assertEquals("z", rs.getString(1));
            }
        }
    }

    @Test
    public void cancelStopsTheRunningStatementInEveryExecutionPath() throws Exception
    {
        ExecutorService runner = Executors.newSingleThreadExecutor();
        try (Connection translated = connect(s_slowServer, ";AuthMech=0");
             Connection nativeSql = connect(s_slowServer, ";AuthMech=0;UseNativeQuery=1"))
        {
            assertCancels(runner, translated.createStatement(), s -> s.executeQuery("SELECT 1"));
            assertCancels(runner, nativeSql.createStatement(), s -> s.executeQuery("SELECT 1"));
            assertCancels(runner, translated.createStatement(), s -> s.execute("CREATE TABLE cancelled (id INT)"));
            Statement async = translated.createStatement();
            ResultSet polled = hadoop(async).executeAsync("SELECT 1");
            assertCancels(runner, async, s -> polled.next());
        }
        finally
        {
            runner.shutdownNow();
        }
    }

    /** Runs the work on the statement and cancels it until it ends; it must end in HY008 well before the delay. */
    private static void assertCancels(ExecutorService runner, Statement statement, Work work) throws Exception
    {
        long start = System.currentTimeMillis();
        Future<Object> running = runner.submit((Callable<Object>) () -> work.run(statement));
        while (!running.isDone())
        {
            statement.cancel();
            Thread.sleep(20);
        }
        try
        {
            running.get();
            fail("the statement was not cancelled");
        }
        catch (ExecutionException e)
        {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof SQLException);
            assertEquals(e.getCause().getMessage(), "HY008", ((SQLException) e.getCause()).getSQLState());
        }
        assertTrue(System.currentTimeMillis() - start < DELAY_MS - 1000);
        statement.close();
    }

    /** Work on a statement. */
    private interface Work
    {
        Object run(Statement statement) throws Exception;
    }

    @Test
    public void queryLogAndGuidFollowTheLastStatementAfterDml() throws Exception
    {
        try (Connection connection = connect(s_server, ";AuthMech=0");
             Statement statement = connection.createStatement())
        {
            statement.execute("CREATE TABLE logged (id INT)");
            ResultSet rs = statement.executeQuery("SELECT 42 AS answer");
            String selectGuid = hadoop(statement).getYarnATSGuid();
            assertTrue(hadoop(statement).getQueryLog(false, 100).toString().contains("SELECT 42"));
            rs.close();

            assertEquals(1, statement.executeUpdate("INSERT INTO logged VALUES (1)"));
            assertNotEquals(selectGuid, hadoop(statement).getYarnATSGuid());
            assertFalse(hadoop(statement).getQueryLog(false, 100).toString().contains("SELECT 42"));
        }
    }

    @Test
    public void queryProfileStartsAgainWithEachStatement() throws Exception
    {
        try (Connection connection = connect(s_server, ";AuthMech=0");
             Statement statement = connection.createStatement())
        {
            for (int i = 0; i < 3; ++i)
            {
                statement.executeQuery("SELECT " + i).close();
            }
            QueryProfile profile = hadoop(statement).getQueryProfile();
            assertEquals(1, profile.getQueryIds().size());
            assertEquals(1, profile.getQueryTypes(QueryProfile.QueryTypes.EXECUTE_STATEMENT).size());
        }
    }

    @Test
    public void nativePreparedStatementTakesItsMetadataFromTheExecution() throws Exception
    {
        try (Connection connection = connect(s_server, ";AuthMech=0;UseNativeQuery=1");
             PreparedStatement statement = connection.prepareStatement("SELECT ? AS a, 2 AS b"))
        {
            assertNull(statement.getMetaData());
            statement.setInt(1, 1);
            try (ResultSet rs = statement.executeQuery())
            {
                assertEquals(2, rs.getMetaData().getColumnCount());
            }
            assertEquals(2, statement.getMetaData().getColumnCount());
            assertEquals("b", statement.getMetaData().getColumnLabel(2));
        }
    }

    @Test
    public void binaryAndQuotedValuesArriveUnchanged() throws Exception
    {
        byte[] bytes = { 0x01, 0x02, (byte) 0xFF };
        for (String mode : new String[] { ";UseNativeQuery=0", ";UseNativeQuery=1" })
        {
            try (Connection connection = connect(s_server, ";AuthMech=0" + mode);
                 Statement statement = connection.createStatement())
            {
                statement.execute("CREATE TABLE IF NOT EXISTS quoted (id INT, name STRING, data BINARY)");
                statement.execute("DELETE FROM quoted");
                try (PreparedStatement insert = connection.prepareStatement("INSERT INTO quoted VALUES (?, ?, ?)"))
                {
                    insert.setInt(1, 1);
                    insert.setString(2, "O'Brien \\ co");
                    insert.setBytes(3, bytes);
                    assertEquals(1, insert.executeUpdate());
                    insert.setInt(1, 2);
                    insert.setString(2, "two");
                    // A stream may hand its bytes over in several reads.
                    insert.setBinaryStream(3, new SequenceInputStream(new ByteArrayInputStream(bytes, 0, 1),
                        new ByteArrayInputStream(bytes, 1, 2)), bytes.length);
                    assertEquals(1, insert.executeUpdate());
                }
                // Impala's own forms in native mode, the JDBC ones translated; the stored bytes are compared on the
                // server and read back through the columnar results of the protocol the driver negotiates.
                boolean nativeSql = mode.endsWith("1");
                try (ResultSet rs = statement.executeQuery("SELECT COUNT(*), MIN(name), MIN("
                    + (nativeSql ? "'O\\'Brien'" : "'O''Brien'") + "), MIN(data) FROM quoted WHERE data = "
                    + (nativeSql ? "unhex('0102FF')" : "X'0102FF'")))
                {
                    assertTrue(rs.next());
                    assertEquals(2, rs.getInt(1));
                    assertEquals("O'Brien \\ co", rs.getString(2));
                    assertEquals("O'Brien", rs.getString(3));
                    assertArrayEquals(bytes, rs.getBytes(4));
                }
            }
        }
    }

    @Test
    public void heartbeatWaitsTheIntervalInSeconds() throws Exception
    {
        String properties = ";AuthMech=0;IsEnableHeartBeat=1;HeartBeatInterval=1;LogLevel=6;LogPath="
            + m_logFolder.getRoot().getAbsolutePath();
        try (Connection connection = connect(s_server, properties);
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT 1"))
        {
            long start = System.currentTimeMillis();
            String log = awaitLog("Sending hear beat");
            assertTrue(System.currentTimeMillis() - start >= 500);
            assertEquals(log, log.indexOf("Sending hear beat"), log.lastIndexOf("Sending hear beat"));
        }
    }

    @Test
    public void serverLogLinesReachTheConnectionLog() throws Exception
    {
        String properties = ";AuthMech=0;EnableServerLogs=1;LogLevel=5;LogPath="
            + m_logFolder.getRoot().getAbsolutePath();
        try (Connection connection = connect(s_server, properties);
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT 'server log marker'"))
        {
            awaitLog("Query submitted: SELECT 'server log marker'");
        }
    }
}
