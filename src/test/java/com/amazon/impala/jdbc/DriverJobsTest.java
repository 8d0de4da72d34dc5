/*
 * Exercises the driver end to end through DriverManager against two StandInServer instances that
 * the class starts once: one that needs no authentication and one that needs a user name and
 * password over SASL. Each test opens a connection through connect, which puts semicolon-separated
 * properties after the host, port and default schema. It then runs SQL and checks results, DML row
 * counts, fetching across blocks, catalog patterns and escape translation. serverLog reads the
 * server's record of the SQL it received, so tests can check the text the driver sent and not only
 * the results.
 */
package com.amazon.impala.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.impala.hivecommon.core.IHadoopStatement;
import com.amazon.impala.stubs.StandInServer;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The driver's core jobs, through DriverManager against the stand-in server: connect, run SQL, fetch, translate.
 */
public class DriverJobsTest
{
    /**
     * Shared by most tests here; each test creates tables under names that no other test in the
     * class uses.
     */
    private static StandInServer s_server;

    /**
     * Needs PLAIN SASL with a fixed user and password; only the password test connects to it.
     */
    private static StandInServer s_saslServer;

    @BeforeClass
    public static void startServers() throws Exception
    {
        // Port 0 lets the server pick a free port, and connect reads the real one back through
        // getPort, so no fixed port can clash.
        s_server = new StandInServer("--port", "0");
        s_server.start();
        // These credentials must match the UID and PWD that the SASL test passes as correct.
        s_saslServer = new StandInServer("--port", "0", "--auth", "plain", "--user", "alice", "--password", "secret");
        s_saslServer.start();
    }

    @AfterClass
    public static void stopServers()
    {
        s_server.stop();
        s_saslServer.stop();
    }

    static Connection connect(StandInServer server, String properties) throws SQLException
    {
        return DriverManager.getConnection(
            "jdbc:impala://localhost:" + server.getPort() + "/default" + properties);
    }

    private static List<String> serverLog(Statement statement) throws Exception
    {
        // Unwraps to the driver's IHadoopStatement to fetch the server's query log, whose entries
        // carry the SQL text as received; the translation tests search this text.
        return statement.unwrap(IHadoopStatement.class).getQueryLog(false, 100);
    }

    @Test
    public void connectsWithoutAuthenticationOverBinary() throws Exception
    {
        // AuthMech=0 selects no authentication, and the result set is declared second so it closes
        // before the connection.
        try (Connection connection = connect(s_server, ";AuthMech=0");
             ResultSet rs = connection.createStatement().executeQuery("SELECT 1"))
        {
            assertTrue(connection.isValid(5));
            assertEquals("Impala", connection.getMetaData().getDatabaseProductName());
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
        }
    }

    @Test
    public void connectsWithUserNameAndPasswordOverSaslAndRefusesAWrongPassword() throws Exception
    {
        // Correct credentials must connect, and this connection is closed before the
        // wrong-password attempt.
        try (Connection connection = connect(s_saslServer, ";AuthMech=3;UID=alice;PWD=secret"))
        {
            assertTrue(connection.isValid(5));
        }
        try
        {
            // Must throw; fail runs only if the connection is wrongly accepted.
            connect(s_saslServer, ";AuthMech=3;UID=alice;PWD=wrong");
            fail("a wrong password was accepted");
        }
        catch (SQLException e)
        {
            // The message must carry the driver's bracketed prefix, which shows the refusal
            // reaches the caller as a driver error.
            assertTrue(e.getMessage(), e.getMessage().contains("[Amazon]"));
        }
    }

    @Test
    public void mapRSaslStaysRefusedWhileTheBrandingSwitchesItOff() throws Exception
    {
        try
        {
            // Against the server without authentication, so only the driver can refuse
            // AuthMech=13; close runs only if connect wrongly succeeds.
            connect(s_server, ";AuthMech=13").close();
            fail("AuthMech=13 was accepted");
        }
        catch (SQLException e)
        {
            // The error must name the AuthMech setting.
            assertTrue(e.getMessage(), e.getMessage().contains("AuthMech"));
        }
    }

    @Test
    public void executeUpdateReturnsTheRowsThatDmlChanged() throws Exception
    {
        try (Connection connection = connect(s_server, ";AuthMech=0");
             Statement statement = connection.createStatement())
        {
            statement.execute("CREATE TABLE dml_rows (id INT, name STRING)");
            // Three rows in the VALUES list, so the count is 3.
            assertEquals(3, statement.executeUpdate(
                "INSERT INTO dml_rows VALUES (1, 'a'), (2, 'b'), (3, 'c')"));
            // id > 1 matches ids 2 and 3 of the three rows, so 2 rows change.
            assertEquals(2, statement.executeUpdate("UPDATE dml_rows SET name = 'x' WHERE id > 1"));
            // Only id 1 matches, and executeLargeUpdate returns the count as a long.
            assertEquals(1L, statement.executeLargeUpdate("DELETE FROM dml_rows WHERE id = 1"));
        }
    }

    @Test
    public void fetchesEveryColumnTypeAcrossFetchBlocks() throws Exception
    {
        // RowsFetchedPerBlock=4 and the later fetch size of 3 both keep blocks smaller than the 11
        // rows, so reading every row takes several fetches.
        try (Connection connection = connect(s_server, ";AuthMech=0;RowsFetchedPerBlock=4");
             Statement statement = connection.createStatement())
        {
            // One column per type; the checks below read them by position 1 to 14.
            statement.execute("CREATE TABLE all_types (i INT, t TINYINT, sm SMALLINT, bi BIGINT, dc DECIMAL(10,2),"
                + " d DOUBLE, f FLOAT, b BOOLEAN, s STRING, v VARCHAR(10), c CHAR(3), ts TIMESTAMP, dt DATE,"
                + " bn BINARY(2))");
            StringBuilder insert = new StringBuilder("INSERT INTO all_types VALUES ");
            // Row i holds i, i, i*100, i*10000000000, i.25, i.5, i.5, true for even i, "s"+i,
            // "v"+i, "c", a fixed timestamp, a fixed date and the two bytes 0x0A 0x0B; only the
            // first row has no leading comma.
            for (int i = 0; i < 11; ++i)
            {
                insert.append(0 == i ? "" : ", ").append("(").append(i).append(", ").append(i).append(", ")
                    .append(i * 100).append(", ").append(i * 10000000000L).append(", ").append(i).append(".25, ")
                    .append(i).append(".5, ").append(i).append(".5, ").append(0 == i % 2).append(", 's")
                    .append(i).append("', 'v").append(i).append("', 'c', TIMESTAMP '2024-01-02 03:04:05', ")
                    .append("DATE '2024-01-02', X'0A0B')");
            }
            statement.execute(insert.toString());

            // With 3 rows per fetch, the 11 rows arrive over several round trips, 3+3+3+2 if each
            // fetch is filled.
            statement.setFetchSize(3);
            int rows = 0;
            try (ResultSet rs = statement.executeQuery("SELECT * FROM all_types ORDER BY i"))
            {
                while (rs.next())
                {
                    // ORDER BY i makes the n-th row hold i = n, so a row lost or repeated at a
                    // block boundary breaks the count.
                    assertEquals(rows, rs.getInt("i"));
                    ++rows;
                }
            }
            assertEquals(11, rows);

            // For i = 7 the expected values are byte 7, short 700, long 70000000000, decimal 7.25,
            // double and float 7.5, and boolean false because 7 is odd.
            try (ResultSet rs = statement.executeQuery("SELECT * FROM all_types WHERE i = 7"))
            {
                assertTrue(rs.next());
                assertEquals(7, rs.getInt(1));
                assertEquals(7, rs.getByte(2));
                assertEquals(700, rs.getShort(3));
                assertEquals(70000000000L, rs.getLong(4));
                assertEquals(new BigDecimal("7.25"), rs.getBigDecimal(5));
                assertEquals(7.5, rs.getDouble(6), 0);
                assertEquals(7.5f, rs.getFloat(7), 0);
                assertFalse(rs.getBoolean(8));
                assertEquals("s7", rs.getString(9));
                assertEquals("v7", rs.getString(10));
                // The CHAR(3) value "c" is trimmed because the fixed width may pad it.
                assertEquals("c", rs.getString(11).trim());
                assertEquals(Timestamp.valueOf("2024-01-02 03:04:05"), rs.getTimestamp(12));
                assertEquals(Date.valueOf("2024-01-02"), rs.getDate(13));
                // X'0A0B' is the bytes 10 and 11.
                assertArrayEquals(new byte[] { 10, 11 }, rs.getBytes(14));
                // These check getString on columns that are not strings: the BIGINT, the DECIMAL
                // and the DATE.
                assertEquals("70000000000", rs.getString(4));
                assertEquals("7.25", rs.getString(5));
                assertEquals("2024-01-02", rs.getString(13));
                // The JDBC getObject overload with a target class must box the INT as an Integer.
                assertEquals(Integer.valueOf(7), rs.getObject(1, int.class));
            }

            // The SELECT has no LIMIT, so only the max-rows cap stops reading at 5 of the 11 rows.
            statement.setMaxRows(5);
            rows = 0;
            try (ResultSet rs = statement.executeQuery("SELECT i FROM all_types"))
            {
                while (rs.next())
                {
                    ++rows;
                }
            }
            assertEquals(5, rows);
        }
    }

    @Test
    public void fetchesRowBasedResultsFromServersBeforeProtocolV6() throws Exception
    {
        // A separate server speaking protocol V5, so the driver reads results as rows, not
        // columns; it is stopped in finally because no other test shares it.
        StandInServer server = new StandInServer("--port", "0", "--protocol", "V5");
        server.start();
        try (Connection connection = connect(server, ";AuthMech=0");
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT 1, 'two' UNION ALL SELECT 3, 'four'"))
        {
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            assertEquals("two", rs.getString(2));
            assertTrue(rs.next());
            assertEquals(3, rs.getInt(1));
            assertEquals("four", rs.getString(2));
        }
        finally
        {
            server.stop();
        }
    }

    @Test
    public void catalogCallsTakePatterns() throws Exception
    {
        try (Connection connection = connect(s_server, ";AuthMech=0");
             Statement statement = connection.createStatement())
        {
            statement.execute("CREATE TABLE pattern_one (id INT, label STRING)");
            // "def%" matches the default schema, and the Java literal "pattern\\_o%" is the
            // pattern pattern\_o%, whose backslash makes the underscore literal; null types match
            // every table type.
            try (ResultSet rs = connection.getMetaData().getTables(null, "def%", "pattern\\_o%", null))
            {
                assertTrue(rs.next());
                assertEquals("pattern_one", rs.getString("TABLE_NAME"));
                // Exactly one table may match.
                assertFalse(rs.next());
            }
            // "%" matches every column, which must come back in table order: id, then label.
            try (ResultSet rs = connection.getMetaData().getColumns(null, null, "pattern_one", "%"))
            {
                assertTrue(rs.next());
                assertEquals("id", rs.getString("COLUMN_NAME"));
                assertTrue(rs.next());
                assertEquals("label", rs.getString("COLUMN_NAME"));
                assertFalse(rs.next());
            }
        }
    }

    @Test
    public void translatesJdbcEscapesIntoTheServersSql() throws Exception
    {
        try (Connection connection = connect(s_server, ";AuthMech=0");
             Statement statement = connection.createStatement())
        {
            // Only the first person has a pet, so the left outer join gives the second person a
            // null pet.
            statement.execute("CREATE TABLE people (id INT, name STRING, born DATE, seen TIMESTAMP)");
            statement.execute("CREATE TABLE pets (owner INT, pet STRING)");
            statement.execute("INSERT INTO people VALUES (1, 'ann', DATE '1990-05-01', TIMESTAMP '2024-01-01 10:00:00'),"
                + " (2, 'bob', DATE '1985-01-01', TIMESTAMP '2024-02-01 10:00:00')");
            statement.execute("INSERT INTO pets VALUES (1, 'cat')");
            // Uses four escape kinds: {fn} for a function, {oj} for an outer join, and {d} and
            // {ts} for literals; both rows pass the date and timestamp filters.
            try (ResultSet rs = statement.executeQuery("SELECT {fn UCASE(p.name)}, q.pet FROM "
                + "{oj people p LEFT OUTER JOIN pets q ON p.id = q.owner} WHERE p.born < {d '2000-01-01'}"
                + " AND p.seen >= {ts '2024-01-01 00:00:00'} ORDER BY p.id"))
            {
                // The log is read while the result set is still open.
                String sent = serverLog(statement).toString();
                // UCASE must reach the server as UPPER in either case, and no escape brace may
                // survive.
                assertTrue(sent, sent.contains("UPPER(") || sent.contains("upper("));
                assertFalse(sent, sent.contains("{"));
                assertTrue(rs.next());
                assertEquals("ANN", rs.getString(1));
                assertEquals("cat", rs.getString(2));
                assertTrue(rs.next());
                assertEquals("BOB", rs.getString(1));
                // The second person has no matching pet row, so the outer join yields null.
                assertEquals(null, rs.getString(2));
                assertFalse(rs.next());
            }
        }
    }

    @Test
    public void nativeQueryModeSendsTheTextUnchanged() throws Exception
    {
        // With UseNativeQuery=1 the escape is not translated, so the exact text, braces included,
        // must appear in the log.
        String sql = "SELECT {fn UCASE('a')} AS x";
        try (Connection connection = connect(s_server, ";AuthMech=0;UseNativeQuery=1");
             Statement statement = connection.createStatement())
        {
            try (ResultSet rs = statement.executeQuery(sql))
            {
                String sent = serverLog(statement).toString();
                assertTrue(sent, sent.contains(sql));
            }
        }
    }

    @Test
    public void untranslatableStatementFallsBackToTheOriginalTextWithAWarning() throws Exception
    {
        // SHOW DATABASES must still return rows, and the statement must hold a warning afterwards.
        try (Connection connection = connect(s_server, ";AuthMech=0");
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SHOW DATABASES"))
        {
            assertTrue(rs.next());
            assertNotNull(statement.getWarnings());
        }
    }
}
