package com.amazon.impala.hivecommon.utils;

import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.jdbc.utils.WarningsUtils;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.Warning;
import com.amazon.impala.support.WarningCode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HiveCommonQueryTranslationUtils {
    // A single white space character
    private static final String EXACTLY_ONE_WHITE_SPACE_REGEX_PATTERN = "[\\s]";

    // A single open parenthesis character
    private static final String EXACTLY_ONE_OPEN_PAREN_REGEX_PATTERN = "\\(";

    // A single period or dot character
    private static final String IDENTIFIER_SEPARATOR_REGEX_PATTERN = "\\.";

    // A single back quote character
    private static final String BACK_TICK_REGEX_PATTERN = "`";

    // A single double quote character
    private static final String DOUBLE_QUOTE_REGEX_PATTERN = "\"";

    // A single opening square bracket character
    private static final String OPENING_SQUARE_BRACKET_REGEX_PATTERN = "\\[";

    // A single closing square bracket character
    private static final String CLOSING_SQUARE_BRACKET_REGEX_PATTERN = "\\]";

    // Regular expression group elements
    private static final String REGEX_CAPTURE_GROUP_OPENING_PAREN = "(";

    private static final String REGEX_CAPTURE_GROUP_CLOSING_PAREN = ")";

    private static final String REGEX_CAPTURE_GROUP_ELEMENTS_SEPARATOR = "|";

    private static final String SQL_QUERY_STRING_LITERAL_QUOTE_CHAR = "'";

    /*
     * Removes database/catalog name in query string.
     */
    public static String stripCatalogName(String sqlQuery, ILogger logger,
            HiveJDBCSettings currentSettings, IWarningListener outerWarningListener) {
        LogUtilities.logFunctionEntrance(logger, sqlQuery);

        // Abort processing if query string matches "SET" SQL statement or the query
        // string is empty
        if (sqlQuery.toUpperCase().startsWith("SET") || sqlQuery.isEmpty()) {
            return sqlQuery;
        }

        String sqlQueryCopy = new String(sqlQuery);
        String outputString = "";
        try {
            if (currentSettings.m_useLegacyCatalogRemovalLogic) {
                // Legacy catalog name removal logic.

                // Let's make a copy of input string.
                outputString = new String(sqlQueryCopy);
                // patterns to replace catalog in a query in two ways.
                // "\\s(\"|\\[|`)CATALOGNAME(\"|\\]|`)\\." pattern is to deal with the catalog
                // in a normal select query like "select * from <catalog>.<schema>.<tableName>;"
                String catalogReplace1 = ("[\\s][`\"\\[]?" + currentSettings.m_platformCatalog
                        + "[`\"\\]]?[\\.]");
                // "\\((\"|\\[|`)CATALOGGNAME(\"|\\]|`)\\." pattern is to deal with the catalog
                // in a function like "foo(<catalog>.<schema>.<tableName>.<ColumnName>)"
                String catalogReplace2 = ("\\([`\"\\[]?" + currentSettings.m_platformCatalog
                        + "[`\"\\]]?[\\.]");

                Pattern p = Pattern.compile(catalogReplace1, Pattern.CASE_INSENSITIVE);
                Matcher m = p.matcher(outputString);
                // Remove catalog from query using regular expressions
                outputString = m.replaceAll(" ");

                p = Pattern.compile(catalogReplace2, Pattern.CASE_INSENSITIVE);
                m = p.matcher(outputString);
                outputString = m.replaceAll("(");
            } else {
                // Preferred catalog name removal logic (leaves string constant literals
                // untouched).

                // Let us tokenize the SQL statement string based on the single quote "'"
                // character. Thus, the first element of the array of string tokens will be
                // the text before the first quote, the second element would be equal to
                // everything between the first and second quotes that appear in the string,
                // and so forth. Even-indexed tokens are outside string literals.
                String[] stringLiteralTokens = sqlQueryCopy.split(SQL_QUERY_STRING_LITERAL_QUOTE_CHAR, -1);

                boolean startsInsideStringLiteral = true;
                boolean switchInsideStringLiteralFlag;
                boolean skipAppendSingleQuote = true;
                StringBuffer bufferSqlQuery = new StringBuffer();

                // Removes database/catalog name in each query string token outside literals.
                for (String currentToken : stringLiteralTokens) {
                    String newStatement = currentToken;
                    if (startsInsideStringLiteral) {
                        newStatement = RemoveCatalogFromQueryStringInternal(currentSettings.m_platformCatalog,
                                currentToken, logger);
                    }

                    // Put back the quote characters removed by the split operation; no quote
                    // precedes the first token
                    if (skipAppendSingleQuote) {
                        skipAppendSingleQuote = false;
                    } else {
                        bufferSqlQuery.append(SQL_QUERY_STRING_LITERAL_QUOTE_CHAR);
                    }

                    bufferSqlQuery.append(newStatement);

                    // Switch "is inside string literal" flag
                    switchInsideStringLiteralFlag = startsInsideStringLiteral;
                    startsInsideStringLiteral = (switchInsideStringLiteralFlag == false);
                }
                outputString = bufferSqlQuery.toString();
            }
        } catch (Exception e) {
            // Post warning and return original query string if an exception occurs while
            // removing database/catalog name strings.
            WarningsUtils.postWarning(new Warning(WarningCode.GENERAL_WARNING, 101,
                    new String("Can't strip catalog name in query.")), outerWarningListener, logger,
                    currentSettings.m_suppressWarningsAsDebugLog);
            return sqlQuery;
        }
        return outputString;
    }

    /*
     * Removes database/catalog name in query string.
     */
    private static String RemoveCatalogFromQueryStringInternal(String currentPlatformCatalog, String sqlQuery,
            ILogger logger) throws Exception {
        LogUtilities.logFunctionEntrance(logger, currentPlatformCatalog, sqlQuery);

        // Abort processing if query string is empty
        if (sqlQuery.isEmpty()) {
            return sqlQuery;
        }

        Pattern p = null;
        Matcher m = null;

        // Precompile the required regular expression capture group elements
        StringBuilder sb = new StringBuilder();
        sb.append(REGEX_CAPTURE_GROUP_OPENING_PAREN);

        sb.append(BACK_TICK_REGEX_PATTERN);
        sb.append(currentPlatformCatalog);
        sb.append(BACK_TICK_REGEX_PATTERN);
        sb.append(REGEX_CAPTURE_GROUP_ELEMENTS_SEPARATOR);

        sb.append(DOUBLE_QUOTE_REGEX_PATTERN);
        sb.append(currentPlatformCatalog);
        sb.append(DOUBLE_QUOTE_REGEX_PATTERN);
        sb.append(REGEX_CAPTURE_GROUP_ELEMENTS_SEPARATOR);

        sb.append(OPENING_SQUARE_BRACKET_REGEX_PATTERN);
        sb.append(currentPlatformCatalog);
        sb.append(CLOSING_SQUARE_BRACKET_REGEX_PATTERN);
        sb.append(REGEX_CAPTURE_GROUP_ELEMENTS_SEPARATOR);

        sb.append(currentPlatformCatalog);
        sb.append(REGEX_CAPTURE_GROUP_CLOSING_PAREN);

        sb.append(IDENTIFIER_SEPARATOR_REGEX_PATTERN);
        String platformCatalogRegularExpressionCaptureGroupString = sb.toString();

        // Replace pattern with corresponding input matching pattern for a given
        // regular expression capture group in order to remove the
        // database/catalog name from the query string
        //
        // Handle the following query example:
        //
        // "select * from CATALOGNAME.SCHEMANAME.TABLENAME;"
        //
        //
        // Search for a database/catalog name string
        String catalogReplace1 = (EXACTLY_ONE_WHITE_SPACE_REGEX_PATTERN
                + platformCatalogRegularExpressionCaptureGroupString);
        p = Pattern.compile(catalogReplace1, Pattern.CASE_INSENSITIVE);
        m = p.matcher(sqlQuery);
        sqlQuery = m.replaceAll(" ");

        // Handle the following query example:
        //
        // "foo(CATALOGNAME.SCHEMANAME.TABLENAME.COLUMNNAME)"
        //
        // Search for a database/catalog name string
        String catalogReplace2 = (EXACTLY_ONE_OPEN_PAREN_REGEX_PATTERN
                + platformCatalogRegularExpressionCaptureGroupString);
        p = Pattern.compile(catalogReplace2, Pattern.CASE_INSENSITIVE);
        m = p.matcher(sqlQuery);
        sqlQuery = m.replaceAll(" (");

        return sqlQuery;
    }
}
