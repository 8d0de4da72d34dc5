/*
 * Checks the driver's Connection and DatabaseMetaData behaviour against one shared StandInServer
 * without authentication, plus private servers where a test must restart one. Most tests open a
 * connection through connect, create schemas, tables, views or functions, and compare catalog
 * results gathered by column with expected lists. sessionOptions reads the server's SET listing,
 * so tests can see which server-side properties reached the session, including after an automatic
 * reconnect. Other tests compare nativeSQL with the text in the server's query log, unwrap a
 * pooled connection to IHadoopConnection, and check that LogLevel and LogPath create log files.
 */
package com.amazon.impala.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.amazon.impala.hivecommon.core.IHadoopConnection;
import com.amazon.impala.hivecommon.core.IHadoopStatement;
import com.amazon.impala.stubs.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.PooledConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The connection and DatabaseMetaData jobs, through DriverManager and the DataSource against the stand-in server:
 * schema and table type restrictions, column types and positions, schema support, the JDBC columns of the empty
 * catalog calls, native SQL, function lists, pooled unwrap, server-side properties, the driver log and functions.
 */
public class MetadataJobsTest
{
    /**
     * Shared by most tests; each creates objects under names that no other test in the class uses.
     */
    private static StandInServer s_server;

    @BeforeClass
    public static void startServer() throws Exception
    {
        s_server = new StandInServer("--port", "0");
        s_server.start();
    }

    @AfterClass
    public static void stopServer()
    {
        s_server.stop();
    }

    /**
     * Every connection gets AuthMech=0, so properties must be empty or begin with a semicolon.
     */
    private static Connection connect(String properties) throws SQLException
    {
        return DriverJobsTest.connect(s_server, ";AuthMech=0" + properties);
    }

    /**
     * Gathers the named column from every row in order and closes the result set even if a read
     * throws; a result with no rows gives an empty list.
     */
    private static List<String> column(ResultSet rs, String name) throws SQLException
    {
        List<String> values = new ArrayList<String>();
        try
        {
            while (rs.next())
            {
                values.add(rs.getString(name));
            }
        }
        finally
        {
            rs.close();
        }
        return values;
    }

    // The session's options as the server lists them for SET, keys in lower case.
    private static List<String> sessionOptions(Connection connection) throws SQLException
    {
        // SET with no arguments lists option names in column 1 and values in column 2; lowering
        // the name lets tests match "request_pool=poolA" whatever case the server uses.
        List<String> options = new ArrayList<String>();
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SET"))
        {
            while (rs.next())
            {
                options.add(rs.getString(1).toLowerCase() + "=" + rs.getString(2));
            }
        }
        return options;
    }

    @Test
    public void getSchemasTakesPatterns() throws Exception
    {
        try (Connection connection = connect("");
             Statement statement = connection.createStatement())
        {
            // hx and hxy differ by one character, so they test the single-character wildcard.
            for (String schema : new String[] { "shop_a", "shop_b", "hx", "hxy" })
            {
                statement.execute("CREATE SCHEMA " + schema);
            }
            DatabaseMetaData md = connection.getMetaData();
            // "shop%" matches both shops; "h_" matches only two-character names, so hx and not
            // hxy; and "shop\\_a" makes the underscore literal, so only shop_a matches.
            assertEquals(Arrays.asList("shop_a", "shop_b"), column(md.getSchemas(null, "shop%"), "TABLE_SCHEM"));
            assertEquals(Arrays.asList("hx"), column(md.getSchemas(null, "h_"), "TABLE_SCHEM"));
            assertEquals(Arrays.asList("shop_a"), column(md.getSchemas(null, "shop\\_a"), "TABLE_SCHEM"));
        }
    }

    @Test
    public void getTablesTakesTableTypes() throws Exception
    {
        try (Connection connection = connect("");
             Statement statement = connection.createStatement())
        {
            statement.execute("CREATE TABLE types_t (id INT)");
            statement.execute("CREATE VIEW types_v AS SELECT id FROM types_t");
            DatabaseMetaData md = connection.getMetaData();
            // A type list of VIEW returns only the view, TABLE only the table, and both types
            // return both, ordered by name.
            assertEquals(Arrays.asList("types_v"),
                column(md.getTables(null, null, "types%", new String[] { "VIEW" }), "TABLE_NAME"));
            assertEquals(Arrays.asList("types_t"),
                column(md.getTables(null, null, "types%", new String[] { "TABLE" }), "TABLE_NAME"));
            assertEquals(Arrays.asList("types_t", "types_v"),
                column(md.getTables(null, null, "types%", new String[] { "TABLE", "VIEW" }), "TABLE_NAME"));
        }
    }

    @Test
    public void getColumnsGivesEachColumnItsTypeAndPlaceInItsTableWhateverThePattern() throws Exception
    {
        try (Connection connection = connect("");
             Statement statement = connection.createStatement())
        {
            // In gc, name is column 2, price 3, code 4 and note 5; in gc2, nick is 1 and nib is 2.
            statement.execute(
                "CREATE TABLE gc (id INT, name STRING, price DECIMAL(10,2), code CHAR(3), note VARCHAR(20))");
            statement.execute("CREATE TABLE gc2 (nick STRING, nib CHAR(5))");
        }
        // From the server's GetColumns, and from DESCRIBE queries.
        for (String properties : new String[] { "", ";GetColumnsWithQuery=1" })
        {
            // The results of both patterns are gathered into one list for each mode.
            List<String> columns = new ArrayList<String>();
            try (Connection connection = connect(properties))
            {
                // "pr%" matches only price, and "n%" matches name, note, nick and nib; code
                // matches neither.
                for (String pattern : new String[] { "pr%", "n%" })
                {
                    try (ResultSet rs = connection.getMetaData().getColumns(null, null, "gc%", pattern))
                    {
                        while (rs.next())
                        {
                            columns.add(rs.getString("TABLE_NAME") + "." + rs.getString("COLUMN_NAME") + " "
                                + rs.getString("TYPE_NAME") + " " + rs.getInt("ORDINAL_POSITION"));
                        }
                    }
                }
            }
            // ORDINAL_POSITION must be the column's place in its table, not its place among the
            // matches: name is 2 though it is the first "n%" match. The properties string is the
            // message, so a failure names the mode.
            assertEquals(properties, Arrays.asList("gc.price DECIMAL(10,2) 3", "gc.name STRING 2",
                "gc.note VARCHAR(20) 5", "gc2.nick STRING 1", "gc2.nib CHAR(5) 2"), columns);
        }
    }

    @Test
    public void reportsSchemaSupportAndTheCurrentSchema() throws Exception
    {
        try (Connection connection = connect(""))
        {
            DatabaseMetaData md = connection.getMetaData();
            assertTrue(md.supportsSchemasInTableDefinitions());
            assertTrue(md.supportsSchemasInDataManipulation());
            assertTrue(md.supportsSchemasInProcedureCalls());
            assertTrue(md.supportsSchemasInIndexDefinitions());
            assertTrue(md.supportsSchemasInPrivilegeDefinitions());
            // The schema in the URL, default, is the current schema.
            assertEquals("default", connection.getSchema());
        }
    }

    @Test
    public void emptyCatalogCallsHaveTheirJdbcColumns() throws Exception
    {
        try (Connection connection = connect(""))
        {
            DatabaseMetaData md = connection.getMetaData();
            // Four calls that return no rows but still carry JDBC's columns: 7, 6, 4 and 21 of
            // them, each ending in the column named below.
            ResultSet[] results = { md.getUDTs(null, null, "%", null), md.getSuperTypes(null, null, "%"),
                md.getSuperTables(null, null, "%"), md.getAttributes(null, null, "%", "%") };
            String[] lastColumns = { "BASE_TYPE", "SUPERTYPE_NAME", "SUPERTABLE_NAME", "SOURCE_DATA_TYPE" };
            int[] counts = { 7, 6, 4, 21 };
            for (int i = 0; i < results.length; i++)
            {
                try (ResultSet rs = results[i])
                {
                    assertEquals(counts[i], rs.getMetaData().getColumnCount());
                    assertEquals(counts[i], rs.findColumn(lastColumns[i]));
                    // Column 3 is TYPE_NAME except for getSuperTables, index 2, where it is
                    // TABLE_NAME.
                    assertEquals(3, rs.findColumn(2 == i ? "TABLE_NAME" : "TYPE_NAME"));
                    assertFalse(rs.next());
                }
            }
        }
    }

    @Test
    public void nativeSqlIsWhatTheDriverSends() throws Exception
    {
        String sql = "SELECT {fn UCASE(name)} FROM native_t";
        try (Connection connection = connect("");
             Statement statement = connection.createStatement())
        {
            statement.execute("CREATE TABLE native_t (name STRING)");
            // The text that nativeSQL returns must be exactly what the server later logs for the
            // same query.
            String nativeSql = connection.nativeSQL(sql);
            assertFalse(nativeSql, nativeSql.contains("{"));
            assertTrue(nativeSql, nativeSql.toLowerCase().contains("upper("));
            try (ResultSet rs = statement.executeQuery(sql))
            {
                String sent = statement.unwrap(IHadoopStatement.class).getQueryLog(false, 100).toString();
                assertTrue(sent, sent.contains(nativeSql));
            }
        }
        try (Connection connection = connect(";UseNativeQuery=1"))
        {
            // In native mode nativeSQL returns the text unchanged.
            assertEquals(sql, connection.nativeSQL(sql));
        }
    }

    @Test
    public void listsTheEscapeFunctionsThatTheDriverTranslates() throws Exception
    {
        try (Connection connection = connect(""))
        {
            DatabaseMetaData md = connection.getMetaData();
            // Each list is comma-separated; a sample of names per list is checked, and UCASE must
            // not appear among the numeric functions.
            assertTrue(Arrays.asList(md.getNumericFunctions().split(",")).containsAll(Arrays.asList("ABS", "PI")));
            assertTrue(Arrays.asList(md.getStringFunctions().split(",")).containsAll(Arrays.asList("LEFT", "UCASE")));
            assertTrue(Arrays.asList(md.getTimeDateFunctions().split(",")).containsAll(Arrays.asList("NOW", "YEAR")));
            assertTrue(Arrays.asList(md.getSystemFunctions().split(",")).containsAll(Arrays.asList("IFNULL", "USER")));
            assertFalse(md.getNumericFunctions().contains("UCASE"));
        }
    }

    @Test
    public void pooledConnectionUnwrapsToTheDriversInterface() throws Exception
    {
        // The DataSource in this package, configured only by URL.
        DataSource dataSource = new DataSource();
        dataSource.setURL("jdbc:impala://localhost:" + s_server.getPort() + "/default;AuthMech=0");
        PooledConnection pooled = dataSource.getPooledConnection();
        try (Connection connection = pooled.getConnection())
        {
            // The pooled connection's handle must still unwrap to the driver's interface and also
            // report Connection.
            assertTrue(connection.isWrapperFor(IHadoopConnection.class));
            assertNotNull(connection.unwrap(IHadoopConnection.class));
            assertTrue(connection.isWrapperFor(Connection.class));
        }
        finally
        {
            // The handle closes at the end of the try block, and the pooled connection after it.
            pooled.close();
        }
    }

    @Test
    public void serverSidePropertiesReachTheSessionAsSetQueries() throws Exception
    {
        // SSP_request_pool sets request_pool=poolA, which must show in the session's SET listing.
        try (Connection connection = connect(";SSP_request_pool=poolA;ApplySSPWithQueries=1"))
        {
            List<String> options = sessionOptions(connection);
            assertTrue(options.toString(), options.contains("request_pool=poolA"));
        }
    }

    @Test
    public void serverSidePropertiesSurviveAnAutomaticReconnect() throws Exception
    {
        // A private HTTP server, because the test stops and restarts it.
        StandInServer server = new StandInServer("--port", "0", "--transport", "http");
        server.start();
        // Saved so the restarted server binds the same port, where IsAutoReconnect can find it
        // again.
        int port = server.getPort();
        try (Connection connection = DriverJobsTest.connect(server,
            ";AuthMech=0;TransportMode=http;IsAutoReconnect=1;SSP_mem_limit=2g"))
        {
            assertTrue(sessionOptions(connection).contains("mem_limit=2g"));
            // The new server has none of the old session's options, so mem_limit=2g can appear
            // only if the driver sets it again on reconnect.
            server.stop();
            server = new StandInServer("--port", String.valueOf(port), "--transport", "http");
            server.start();
            List<String> options = null;
            // Up to 3 tries; the loop ends at the first one that returns options.
            for (int attempt = 0; null == options && 3 > attempt; attempt++)
            {
                try
                {
                    options = sessionOptions(connection);
                }
                catch (SQLException e)
                {
                    // The calls that meet the restarted server fail until the session is opened again.
                }
            }
            // Fails if all 3 tries threw.
            assertNotNull(options);
            assertTrue(options.toString(), options.contains("mem_limit=2g"));
        }
        finally
        {
            server.stop();
        }
    }

    @Test
    public void driverAndConnectionLogsFollowLogLevelAndLogPath() throws Exception
    {
        // A fresh temporary folder, so the files found can only come from this test.
        File folder = Files.createTempDirectory("driverlog").toFile();
        String properties = ";LogLevel=6;LogPath=" + folder.getAbsolutePath();
        // Two connections with LogLevel=6 and LogPath; the driver log must then exist and hold
        // data, and the connection log file must exist.
        connect(properties).close();
        connect(properties).close();
        File driverLog = new File(folder, "ImpalaJDBC_driver.log");
        // The folder listing is the message, so a failure shows which files were written.
        assertTrue(Arrays.toString(folder.list()), driverLog.isFile() && 0 < driverLog.length());
        assertTrue(Arrays.toString(folder.list()), new File(folder, "ImpalaJDBCDriver_connection.log").isFile());
        connect(";LogLevel=0").close();
    }

    @Test
    public void getFunctionsListsTheServersFunctionsByPattern() throws Exception
    {
        // Native mode sends the CREATE ALIAS text to the server exactly as written.
        try (Connection connection = connect(";UseNativeQuery=1");
             Statement statement = connection.createStatement())
        {
            statement.execute("CREATE ALIAS fn_cube FOR \"java.lang.Math.cbrt\"");
            DatabaseMetaData md = connection.getMetaData();
            // The escaped underscore makes "fn\\_c%" match fn_cube, while "fn\\_x%" matches
            // nothing and must give an empty list.
            assertEquals(Arrays.asList("fn_cube"), column(md.getFunctions(null, null, "fn\\_c%"), "FUNCTION_NAME"));
            assertEquals(new ArrayList<String>(), column(md.getFunctions(null, null, "fn\\_x%"), "FUNCTION_NAME"));
        }
    }
}
