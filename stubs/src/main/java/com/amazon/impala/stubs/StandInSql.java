// Part of the stand-in for a HiveServer2-protocol server (Impala), not the real server: maps the statements of the
// server's dialect that H2 lacks (SHOW DATABASES/SCHEMAS, SHOW TABLES [IN x], DESCRIBE [x.]y, USE x, SET k=v, SET, the
// STRING, FLOAT and BINARY types, string literals with backslash escapes, unhex) onto H2. H2 itself takes back-tick
// quoted names (folded to lower case like unquoted ones) and LIMIT.
package com.amazon.impala.stubs;

import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TTypeId;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The dialect mapping of the stand-in server.
 */
final class StandInSql {

    /** H2's own schema of system views, left out of the listings. */
    static final String SYSTEM_SCHEMA = "information_schema";

    private static final String IDENT = "(`[^`]+`|\"[^\"]+\"|[\\w$]+)";

    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;

    private static final Pattern SHOW_DATABASES =
        Pattern.compile("SHOW\\s+(?:DATABASES|SCHEMAS)(?:\\s+LIKE)?(?:\\s+'([^']*)')?", FLAGS);

    private static final Pattern SHOW_TABLES =
        Pattern.compile("SHOW\\s+TABLES(?:\\s+(?:IN|FROM)\\s+" + IDENT + ")?(?:\\s+LIKE)?(?:\\s+'([^']*)')?", FLAGS);

    private static final Pattern DESCRIBE =
        Pattern.compile("(?:DESCRIBE|DESC)\\s+(?:" + IDENT + "\\s*\\.\\s*)?" + IDENT, FLAGS);

    private static final Pattern USE = Pattern.compile("USE\\s+" + IDENT, FLAGS);

    private static final Pattern SET = Pattern.compile("SET\\s+([\\w.]+)\\s*=\\s*(.*)", FLAGS);

    private static final Pattern SET_LIST = Pattern.compile("SET", FLAGS);

    private static final Pattern DML = Pattern.compile("(?:INSERT|UPDATE|DELETE|MERGE|UPSERT)\\b.*", FLAGS);

    /**
     * A string literal of the dialect (with backslash escapes), other quoted text (kept as it is), unhex of a hex
     * literal, or a type name of the dialect that H2 lacks or reads otherwise.
     */
    private static final Pattern TYPE_NAMES = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)'|(\"(?:[^\"]|\"\")*\"|`[^`]*`)"
        + "|\\bUNHEX\\s*\\(\\s*'([0-9A-F]*)'\\s*\\)|\\b(?:STRING|FLOAT|BINARY)\\b", FLAGS);

    private StandInSql() {
    }

    /**
     * Runs a statement of the server's dialect that H2 lacks.
     *
     * @return the result, or null when the statement is for H2 itself.
     */
    static StandInResult runDialect(Connection conn, Map<String, String> options, String sql) throws SQLException {
        String text = clean(sql);
        Matcher m;
        if ((m = SHOW_DATABASES.matcher(text)).matches()) {
            return query(conn, "SELECT SCHEMA_NAME AS name, REMARKS AS comment FROM INFORMATION_SCHEMA.SCHEMATA "
                + "WHERE SCHEMA_NAME <> ? AND SCHEMA_NAME LIKE ? ORDER BY 1", SYSTEM_SCHEMA, pattern(m.group(1)));
        }
        if ((m = SHOW_TABLES.matcher(text)).matches()) {
            String schema = (null == m.group(1)) ? conn.getSchema() : name(m.group(1));
            return query(conn, "SELECT TABLE_NAME AS name FROM INFORMATION_SCHEMA.TABLES "
                + "WHERE TABLE_SCHEMA = ? AND TABLE_NAME LIKE ? ORDER BY 1", schema, pattern(m.group(2)));
        }
        if ((m = DESCRIBE.matcher(text)).matches()) {
            return describe(conn, (null == m.group(1)) ? conn.getSchema() : name(m.group(1)), name(m.group(2)));
        }
        if ((m = USE.matcher(text)).matches()) {
            try (Statement st = conn.createStatement()) {
                st.execute("SET SCHEMA \"" + name(m.group(1)).replace("\"", "\"\"") + "\"");
            }
            return StandInResult.noRows(0);
        }
        if ((m = SET.matcher(text)).matches()) {
            options.put(m.group(1).toUpperCase(), m.group(2).trim());
            return StandInResult.noRows(0);
        }
        if (SET_LIST.matcher(text).matches()) {
            StandInResult result = new StandInResult();
            result.addColumn("option", TTypeId.STRING_TYPE, Integer.MAX_VALUE, 0);
            result.addColumn("value", TTypeId.STRING_TYPE, Integer.MAX_VALUE, 0);
            for (Map.Entry<String, String> option : options.entrySet()) {
                result.m_rows.add(new Object[] { option.getKey(), option.getValue() });
            }
            return result;
        }
        return null;
    }

    /**
     * The statement for H2: without a trailing semicolon, with the dialect's string literals ({@code \'} and
     * {@code \\} escapes) in H2's form, {@code unhex('0A0B')} as {@code X'0A0B'}, and with the dialect's STRING as
     * VARCHAR, its 4-byte FLOAT as REAL and its variable-length BINARY as VARBINARY.
     */
    static String toH2(String sql) {
        Matcher m = TYPE_NAMES.matcher(clean(sql));
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String word = m.group().toUpperCase();
            String h2 = (null != m.group(1))
                ? "'" + m.group(1).replaceAll("\\\\(['\\\\])", "$1").replace("'", "''") + "'"
                : (null != m.group(2)) ? m.group(2) : (null != m.group(3)) ? "X'" + m.group(3) + "'"
                : "STRING".equals(word) ? "VARCHAR" : "FLOAT".equals(word) ? "REAL" : "VARBINARY";
            m.appendReplacement(out, Matcher.quoteReplacement(h2));
        }
        return m.appendTail(out).toString();
    }

    /** Whether the statement changes rows, so that its count is a DML result. */
    static boolean isDml(String sql) {
        return DML.matcher(clean(sql)).matches();
    }

    /** A name as the server takes it: quotes removed, in lower case. */
    static String name(String ident) {
        if (ident.startsWith("`") || ident.startsWith("\"")) {
            ident = ident.substring(1, ident.length() - 1);
        }
        return ident.toLowerCase();
    }

    private static String clean(String sql) {
        String text = sql.trim();
        while (text.endsWith(";")) {
            text = text.substring(0, text.length() - 1).trim();
        }
        return text;
    }

    /** The dialect's listing pattern ('*' for any text) as a LIKE pattern. */
    private static String pattern(String listing) {
        return (null == listing) ? "%" : listing.replace('*', '%');
    }

    /** The functions of H2's catalog (INFORMATION_SCHEMA.ROUTINES) in the columns of GetFunctions, by pattern. */
    static StandInResult functions(Connection conn, String schemaPattern, String namePattern) throws SQLException {
        return query(conn, "SELECT ROUTINE_CATALOG AS FUNCTION_CAT, ROUTINE_SCHEMA AS FUNCTION_SCHEM, "
            + "ROUTINE_NAME AS FUNCTION_NAME, REMARKS, 1 AS FUNCTION_TYPE, SPECIFIC_NAME "
            + "FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_TYPE = 'FUNCTION' AND ROUTINE_SCHEMA LIKE ? ESCAPE '\\' "
            + "AND ROUTINE_NAME LIKE ? ESCAPE '\\' ORDER BY 2, 3, 6",
            (null == schemaPattern) ? "%" : schemaPattern, (null == namePattern) ? "%" : namePattern);
    }

    private static StandInResult query(Connection conn, String sql, String... params) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setString(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return StandInResult.read(rs);
            }
        }
    }

    /** The columns of a table as the server describes them: name, type, comment. */
    private static StandInResult describe(Connection conn, String schema, String table) throws SQLException {
        DatabaseMetaData md = conn.getMetaData();
        String escape = md.getSearchStringEscape();
        StandInResult result = new StandInResult();
        result.addColumn("name", TTypeId.STRING_TYPE, Integer.MAX_VALUE, 0);
        result.addColumn("type", TTypeId.STRING_TYPE, Integer.MAX_VALUE, 0);
        result.addColumn("comment", TTypeId.STRING_TYPE, Integer.MAX_VALUE, 0);
        try (ResultSet rs = md.getColumns(null, literal(schema, escape), literal(table, escape), null)) {
            while (rs.next()) {
                long size = rs.getLong("COLUMN_SIZE");
                TTypeId type = StandInResult.typeId(rs.getInt("DATA_TYPE"), size);
                result.m_rows.add(new Object[] { rs.getString("COLUMN_NAME"),
                    StandInResult.typeName(type, size, rs.getInt("DECIMAL_DIGITS"), true), rs.getString("REMARKS") });
            }
        }
        if (result.m_rows.isEmpty()) {
            throw new SQLException("Could not resolve path: '" + schema + "." + table + "'", "42S02");
        }
        return result;
    }

    /** A name as a metadata pattern that matches only itself. */
    static String literal(String name, String escape) {
        return (null == name) ? null
            : name.replace(escape, escape + escape).replace("%", escape + "%").replace("_", escape + "_");
    }
}
