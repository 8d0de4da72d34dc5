package com.amazon.impala.hivecommon.core;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.dataengine.interfaces.IResultSet;
import com.amazon.impala.dsi.dataengine.utilities.ColumnMetadata;
import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.dataengine.utilities.ExecutionContext;
import com.amazon.impala.dsi.dataengine.utilities.ExecutionResult;
import com.amazon.impala.dsi.dataengine.utilities.ExecutionResults;
import com.amazon.impala.dsi.dataengine.utilities.ParameterInputValue;
import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.amazon.impala.hivecommon.jdbc42.Hive42PreparedStatement;
import com.amazon.impala.jdbc.utils.WarningsUtils;
import com.amazon.impala.jdbc42.internal.apache.commons.codec.binary.Hex;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TSparkParameter;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TSparkParameterValue;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.Warning;
import com.amazon.impala.support.WarningCode;
import com.amazon.impala.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Helpers shared by the connection, the client and the executors: the URL, parameters bound into SQL, warnings.
 */
public final class CoreUtils
{
    /** URL property that holds the server host. */
    public static final String HOST_KEY = "Host";

    /** URL property that holds the server port. */
    public static final String PORT_KEY = "Port";

    /** URL property that holds the initial schema. */
    public static final String SCHEMA_KEY = "Schema";

    private static final String[] COMPLEX_TYPE_PREFIXES = {"ARRAY", "MAP", "STRUCT", "UNIONTYPE"};

    private CoreUtils()
    {
    }

    /**
     * Parses the part of the URL after the sub-protocol, <code>//host:port/schema;Key=Value;...</code>, into the
     * properties (Host, Port, Schema and the key/value pairs; those of the URL replace given ones).
     *
     * @param subName the URL part after "jdbc:impala:".
     * @param properties receives the properties.
     * @return false if the text is not of that form.
     */
    public static boolean parseSubName(String subName, Properties properties)
    {
        if (null == subName || !subName.startsWith("//"))
        {
            return false;
        }
        String rest = subName.substring(2);
        int semi = rest.indexOf(';');
        String address = (0 <= semi) ? rest.substring(0, semi) : rest;
        String props = (0 <= semi) ? rest.substring(semi + 1) : "";

        String schema = null;
        int slash = address.indexOf('/');
        if (0 <= slash)
        {
            schema = address.substring(slash + 1);
            address = address.substring(0, slash);
        }
        String host = address;
        String port = null;
        if (address.startsWith("["))
        {
            int close = address.indexOf(']');
            if (0 > close)
            {
                return false;
            }
            host = address.substring(1, close);
            if (address.length() > close + 1)
            {
                if (':' != address.charAt(close + 1))
                {
                    return false;
                }
                port = address.substring(close + 2);
            }
        }
        else
        {
            int colon = address.lastIndexOf(':');
            if (0 <= colon)
            {
                host = address.substring(0, colon);
                port = address.substring(colon + 1);
            }
        }
        if (host.isEmpty())
        {
            return false;
        }
        properties.put(HOST_KEY, host);
        if (null != port && !port.isEmpty())
        {
            properties.put(PORT_KEY, port);
        }
        if (null != schema && !schema.isEmpty())
        {
            properties.put(SCHEMA_KEY, schema);
        }
        for (String pair : props.split(";"))
        {
            if (pair.trim().isEmpty())
            {
                continue;
            }
            int eq = pair.indexOf('=');
            if (0 >= eq)
            {
                return false;
            }
            properties.put(pair.substring(0, eq).trim(), pair.substring(eq + 1));
        }
        return true;
    }

    /**
     * @return the patch number at the start of a version segment such as "1rc3" (1), or 0 if it has none.
     */
    public static int extractPatchNumber(String segment)
    {
        int end = 0;
        while (end < segment.length() && Character.isDigit(segment.charAt(end)))
        {
            end++;
        }
        return (0 == end) ? 0 : Integer.parseInt(segment.substring(0, end));
    }

    /**
     * Shortens a query for error messages and logs to its first m_errMsgAndLogQueryRedactIndex characters
     * (a negative index keeps the whole query).
     */
    public static String redactQuery(String query, HiveJDBCSettings settings)
    {
        int keep = settings.m_errMsgAndLogQueryRedactIndex;
        if (null == query || 0 > keep || query.length() <= keep)
        {
            return query;
        }
        return query.substring(0, keep) + "...";
    }

    /**
     * Posts a warning for an exception: the warning's text is the message key (or message) with the
     * exception's message as its argument. Logs it at debug level instead when asked to.
     */
    public static void postWarning(Exception e, IWarningListener listener, WarningCode code, int componentId,
        String keyOrMessage, ILogger logger, boolean suppressAsDebugLog)
    {
        LogUtilities.logWarning(e, logger);
        Warning warning = new Warning(code, componentId, keyOrMessage,
            new String[] {String.valueOf(e.getLocalizedMessage())});
        WarningsUtils.postWarning(warning, listener, logger, suppressAsDebugLog);
    }

    /**
     * Posts a warning for an exception with a message key and a description of what failed; the argument of
     * the message is the description followed by the exception's message.
     */
    public static void postWarning(Exception e, IWarningListener listener, WarningCode code, int componentId,
        String key, String description, ILogger logger, boolean suppressAsDebugLog)
    {
        LogUtilities.logWarning(e, logger);
        Warning warning = new Warning(code, componentId, key,
            new String[] {description + ": " + e.getLocalizedMessage()});
        WarningsUtils.postWarning(warning, listener, logger, suppressAsDebugLog);
    }

    /**
     * Binds a BigDecimal parameter as a decimal value.
     *
     * @return true if the value was a BigDecimal and has been bound, false if the caller binds it.
     * @throws SQLException if binding fails.
     */
    public static boolean setBigDecimalObject(Hive42PreparedStatement statement, int index, Object value,
        HiveJDBCSettings settings) throws SQLException
    {
        if (value instanceof BigDecimal)
        {
            statement.setBigDecimal(index, (BigDecimal) value);
            return true;
        }
        return false;
    }

    /**
     * Removes the columns of complex types (ARRAY, MAP, STRUCT, UNIONTYPE), which the server leaves out of
     * query results.
     *
     * @throws ErrorException if only complex columns were selected.
     */
    public static void removeComplexColumns(ArrayList<ColumnMetadata> columns) throws ErrorException
    {
        if (null == columns || columns.isEmpty())
        {
            return;
        }
        Iterator<ColumnMetadata> it = columns.iterator();
        while (it.hasNext())
        {
            if (isComplexType(it.next().getTypeMetadata().getTypeName()))
            {
                it.remove();
            }
        }
        if (columns.isEmpty())
        {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.IMPALA_EMPTY_SELECT_LIST_DUE_TO_COMPLEX_COLUMNS_ONLY.name());
        }
    }

    /**
     * Removes the complex-typed columns from the result sets of the results.
     */
    public static void removeComplexColumns(ExecutionResults results) throws ErrorException
    {
        for (ExecutionResult result : results.getResults())
        {
            if (result.getResult() instanceof IResultSet)
            {
                Iterator<? extends IColumn> it = ((IResultSet) result.getResult()).getSelectColumns().iterator();
                while (it.hasNext())
                {
                    if (isComplexType(it.next().getTypeMetadata().getTypeName()))
                    {
                        it.remove();
                    }
                }
            }
        }
    }

    /**
     * Lower-cases the column names and labels of the result sets of the results.
     */
    public static void modifyColumnNameToLowerCase(ExecutionResults results) throws ErrorException
    {
        for (ExecutionResult result : results.getResults())
        {
            if (result.getResult() instanceof IResultSet)
            {
                for (IColumn column : ((IResultSet) result.getResult()).getSelectColumns())
                {
                    if (column instanceof ColumnMetadata && null != column.getName())
                    {
                        ((ColumnMetadata) column).setName(column.getName().toLowerCase(Locale.ENGLISH));
                        ((ColumnMetadata) column).setLabel(column.getName());
                    }
                }
            }
        }
    }

    /**
     * @return the number of parameter markers ('?') outside literals, quoted identifiers and comments.
     */
    public static int parameterCounter(String query)
    {
        return markerPositions(query).size();
    }

    /**
     * Binds the parameters of one execution context into the query.
     *
     * @param query the query with parameter markers.
     * @param contexts the execution contexts; the next one is used.
     * @return the query with the values in place of the markers.
     * @throws ErrorException if the number of values does not match the number of markers.
     */
    public static String buildQueryWithParameters(String query, Iterator<ExecutionContext> contexts)
        throws ErrorException
    {
        if (!contexts.hasNext())
        {
            return query;
        }
        return bind(query, markerPositions(query), getParameterValues(contexts.next().getInputs(), false, null, null));
    }

    /**
     * Binds the parameters of each execution context into the query, one query per context (for UPDATE
     * batches).
     */
    public static List<String> buildUpdateQueryWithParameters(String query, Iterator<ExecutionContext> contexts)
        throws ErrorException
    {
        List<String> queries = new ArrayList<String>();
        List<Integer> markers = markerPositions(query);
        while (contexts.hasNext())
        {
            queries.add(bind(query, markers, getParameterValues(contexts.next().getInputs(), false, null, null)));
        }
        return queries;
    }

    /**
     * Builds one multi-row INSERT from an INSERT ... VALUES (...) query and the execution contexts: the row of
     * markers is repeated with the values of each context.
     *
     * @throws ErrorException if the query has no VALUES row or the values do not match the markers.
     */
    public static String buildInsertQueryWithParameters(String query, Iterator<ExecutionContext> contexts)
        throws ErrorException
    {
        List<Integer> markers = markerPositions(query);
        int values = indexOfKeyword(query, "VALUES");
        int open = (0 > values) ? -1 : query.indexOf('(', values);
        int close = (0 > open) ? -1 : matchingParen(query, open);
        if (0 > close)
        {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.HIVE_PARAMETER_QUERY_BUILD_ERR_WRONG_QUERY_FORMAT.name(), query);
        }
        String row = query.substring(open, close + 1);
        List<Integer> rowMarkers = new ArrayList<Integer>();
        for (int pos : markers)
        {
            if (pos > open && pos < close)
            {
                rowMarkers.add(pos - open);
            }
        }
        if (rowMarkers.size() != markers.size())
        {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.HIVE_PARAMETER_QUERY_BUILD_ERR_WRONG_QUERY_FORMAT.name(), query);
        }
        StringBuilder rows = new StringBuilder();
        while (contexts.hasNext())
        {
            if (0 < rows.length())
            {
                rows.append(", ");
            }
            rows.append(bind(row, rowMarkers, getParameterValues(contexts.next().getInputs(), false, null, null)));
        }
        return query.substring(0, open) + rows + query.substring(close + 1);
    }

    /**
     * Renders the parameter values as SQL literals.
     *
     * @param inputs the parameter input values.
     * @param castStrings whether character values are cast to CHAR(n) (up to 255 characters) or VARCHAR(n).
     * @param settings the connection settings (whether empty strings are cast), or null.
     * @param logger the logger, or null.
     * @return the literals, in parameter order.
     * @throws ErrorException if a value cannot be read.
     */
    public static List<String> getParameterValues(List<?> inputs, boolean castStrings, HiveJDBCSettings settings,
        ILogger logger) throws ErrorException
    {
        List<String> literals = new ArrayList<String>();
        for (Object input : inputs)
        {
            Object value = valueOf((ParameterInputValue) input);
            String literal = toLiteral(value);
            if (castStrings && value instanceof String
                && (!((String) value).isEmpty() || (null != settings && settings.m_castEmptyStringsForInsert)))
            {
                int length = Math.max(1, ((String) value).length());
                literal = "CAST(" + literal + " AS " + (length <= 255 ? "CHAR(" : "VARCHAR(") + length + "))";
            }
            literals.add(literal);
        }
        LogUtilities.logDebug("Bound " + literals.size() + " parameter values", logger);
        return literals;
    }

    /**
     * Makes the server-side parameters of a parameterized query from one execution context.
     *
     * @return the parameters, ordinal from 1.
     * @throws ErrorException if the number of values does not match the markers of the query.
     */
    public static List<TSparkParameter> getParameterList(String query, ExecutionContext context)
        throws ErrorException
    {
        List<?> inputs = context.getInputs();
        if (inputs.size() != parameterCounter(query))
        {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.HIVE_PARAMETER_QUERY_BUILD_ERR_NUM_OF_PARAMS_MUST_MATCH.name());
        }
        List<TSparkParameter> parameters = new ArrayList<TSparkParameter>();
        for (int i = 0; i < inputs.size(); i++)
        {
            Object value = valueOf((ParameterInputValue) inputs.get(i));
            TSparkParameter parameter = new TSparkParameter();
            parameter.setOrdinal(i + 1);
            parameter.setType(typeNameOf(value));
            if (null != value)
            {
                String text = toLiteral(value);
                if (text.startsWith("'") || value instanceof byte[])
                {
                    text = (value instanceof byte[])
                        ? new String((byte[]) value, StandardCharsets.UTF_8) : String.valueOf(value);
                }
                parameter.setValue(TSparkParameterValue.stringValue(text));
            }
            parameters.add(parameter);
        }
        return parameters;
    }

    private static Object valueOf(ParameterInputValue input) throws ErrorException
    {
        DataWrapper data = input.getData();
        return (null == data || data.isNull()) ? null : data.getObject();
    }

    private static String toLiteral(Object value)
    {
        if (null == value)
        {
            return "NULL";
        }
        if (value instanceof BigDecimal)
        {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Number)
        {
            return value.toString();
        }
        if (value instanceof Boolean)
        {
            return ((Boolean) value) ? "TRUE" : "FALSE";
        }
        if (value instanceof byte[])
        {
            return "unhex('" + Hex.encodeHexString((byte[]) value, false) + "')";
        }
        String text = value.toString();
        return "'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    private static String typeNameOf(Object value)
    {
        if (null == value)
        {
            return "VOID";
        }
        if (value instanceof Byte)
        {
            return "TINYINT";
        }
        if (value instanceof Short)
        {
            return "SMALLINT";
        }
        if (value instanceof Integer)
        {
            return "INT";
        }
        if (value instanceof Long || value instanceof java.math.BigInteger)
        {
            return "BIGINT";
        }
        if (value instanceof Float)
        {
            return "FLOAT";
        }
        if (value instanceof Double)
        {
            return "DOUBLE";
        }
        if (value instanceof BigDecimal)
        {
            return "DECIMAL";
        }
        if (value instanceof Boolean)
        {
            return "BOOLEAN";
        }
        if (value instanceof java.sql.Timestamp)
        {
            return "TIMESTAMP";
        }
        if (value instanceof java.sql.Date)
        {
            return "DATE";
        }
        if (value instanceof byte[])
        {
            return "BINARY";
        }
        return "STRING";
    }

    // Replaces the markers at the positions with the literals.
    private static String bind(String query, List<Integer> markers, List<String> literals) throws ErrorException
    {
        if (markers.size() != literals.size())
        {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.HIVE_PARAMETER_QUERY_BUILD_ERR_NUM_OF_PARAMS_MUST_MATCH.name());
        }
        StringBuilder sql = new StringBuilder();
        int from = 0;
        for (int i = 0; i < markers.size(); i++)
        {
            sql.append(query, from, markers.get(i)).append(literals.get(i));
            from = markers.get(i) + 1;
        }
        return sql.append(query.substring(from)).toString();
    }

    // Positions of the '?' markers outside quotes and comments.
    private static List<Integer> markerPositions(String query)
    {
        List<Integer> positions = new ArrayList<Integer>();
        int i = 0;
        int n = query.length();
        while (i < n)
        {
            int last = endOfQuoteOrComment(query, i);
            if (last == i && '?' == query.charAt(i))
            {
                positions.add(i);
            }
            i = last + 1;
        }
        return positions;
    }

    // The last position of the quoted text or comment that starts at i, or i where none starts.
    private static int endOfQuoteOrComment(String query, int i)
    {
        int n = query.length();
        char c = query.charAt(i);
        if ('\'' == c || '"' == c || '`' == c)
        {
            i++;
            while (i < n && query.charAt(i) != c)
            {
                i += ('\\' == query.charAt(i) && '`' != c) ? 2 : 1;
            }
        }
        else if ('-' == c && i + 1 < n && '-' == query.charAt(i + 1))
        {
            while (i < n && '\n' != query.charAt(i))
            {
                i++;
            }
        }
        else if ('/' == c && i + 1 < n && '*' == query.charAt(i + 1))
        {
            int end = query.indexOf("*/", i + 2);
            i = (0 > end) ? n : end + 1;
        }
        return i;
    }

    // Position of a keyword outside quotes, or -1.
    private static int indexOfKeyword(String query, String keyword)
    {
        int n = query.length();
        int i = 0;
        while (i < n)
        {
            int last = endOfQuoteOrComment(query, i);
            if (last == i && query.regionMatches(true, i, keyword, 0, keyword.length()))
            {
                boolean before = 0 == i || !Character.isLetterOrDigit(query.charAt(i - 1));
                int end = i + keyword.length();
                boolean after = end >= n || !Character.isLetterOrDigit(query.charAt(end));
                if (before && after)
                {
                    return i;
                }
            }
            i = last + 1;
        }
        return -1;
    }

    private static int matchingParen(String text, int open)
    {
        int depth = 0;
        for (int i = open; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if ('\'' == c || '"' == c)
            {
                int j = i + 1;
                while (j < text.length() && text.charAt(j) != c)
                {
                    j += ('\\' == text.charAt(j)) ? 2 : 1;
                }
                i = j;
            }
            else if ('(' == c)
            {
                depth++;
            }
            else if (')' == c && 0 == --depth)
            {
                return i;
            }
        }
        return -1;
    }

    private static boolean isComplexType(String typeName)
    {
        if (null == typeName)
        {
            return false;
        }
        String upper = typeName.trim().toUpperCase(Locale.ENGLISH);
        for (String prefix : COMPLEX_TYPE_PREFIXES)
        {
            if (upper.startsWith(prefix) && (upper.length() == prefix.length()
                || '<' == upper.charAt(prefix.length())))
            {
                return true;
            }
        }
        return false;
    }
}
