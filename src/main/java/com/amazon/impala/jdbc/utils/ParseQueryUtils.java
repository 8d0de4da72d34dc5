package com.amazon.impala.jdbc.utils;

import java.util.ArrayList;

/**
 * Splits and cleans SQL text while respecting quoted text and comments.
 */
public final class ParseQueryUtils
{
    private ParseQueryUtils()
    {
    }

    /**
     * Removes the comments from a single query: "--" line comments and block comments. Quoted
     * text ('...', "..." and `...`) is kept as it is. A removed block comment becomes one space.
     *
     * @param query The query.
     *
     * @return the query without comments.
     */
    public static String parseCommentsOnSingleQuery(String query)
    {
        if (null == query)
        {
            return null;
        }
        StringBuilder out = new StringBuilder(query.length());
        int length = query.length();
        int i = 0;
        while (i < length)
        {
            char c = query.charAt(i);
            if (isQuote(c))
            {
                int end = skipQuoted(query, i);
                out.append(query, i, end);
                i = end;
            }
            else if (startsLineComment(query, i))
            {
                i = skipLineComment(query, i);
            }
            else if (startsBlockComment(query, i))
            {
                i = skipBlockComment(query, i);
                out.append(' ');
            }
            else
            {
                out.append(c);
                ++i;
            }
        }
        return out.toString();
    }

    /**
     * Splits text into the queries separated by semicolons outside quotes and comments. Pieces
     * that hold only white space or comments are left out; each query is trimmed.
     *
     * @param query The text.
     *
     * @return the queries, in order.
     */
    public static ArrayList<String> splitQueries(String query)
    {
        ArrayList<String> queries = new ArrayList<String>();
        if (null == query)
        {
            return queries;
        }
        int length = query.length();
        int start = 0;
        int i = 0;
        while (i < length)
        {
            char c = query.charAt(i);
            if (isQuote(c))
            {
                i = skipQuoted(query, i);
            }
            else if (startsLineComment(query, i))
            {
                i = skipLineComment(query, i);
            }
            else if (startsBlockComment(query, i))
            {
                i = skipBlockComment(query, i);
            }
            else if (';' == c)
            {
                addQuery(queries, query.substring(start, i));
                start = ++i;
            }
            else
            {
                ++i;
            }
        }
        addQuery(queries, query.substring(start));
        return queries;
    }

    /**
     * Removes the semicolons (and the white space between them) from the end of a query.
     *
     * @param query The query.
     *
     * @return the query without trailing semicolons.
     */
    public static String stripSemiColons(String query)
    {
        if (null == query)
        {
            return null;
        }
        int end = query.length();
        while (end > 0)
        {
            char c = query.charAt(end - 1);
            if (';' == c || Character.isWhitespace(c))
            {
                --end;
            }
            else
            {
                break;
            }
        }
        return query.substring(0, end);
    }

    private static void addQuery(ArrayList<String> queries, String piece)
    {
        if (0 != parseCommentsOnSingleQuery(piece).trim().length())
        {
            queries.add(piece.trim());
        }
    }

    private static boolean isQuote(char c)
    {
        return '\'' == c || '"' == c || '`' == c;
    }

    private static boolean startsLineComment(String query, int i)
    {
        return query.startsWith("--", i);
    }

    private static boolean startsBlockComment(String query, int i)
    {
        return query.startsWith("/*", i);
    }

    /**
     * Returns the index after the quoted text that starts at start. A doubled quote or a
     * backslash escape stays inside the text; an unterminated quote runs to the end.
     */
    private static int skipQuoted(String query, int start)
    {
        char quote = query.charAt(start);
        int i = start + 1;
        int length = query.length();
        while (i < length)
        {
            char c = query.charAt(i);
            if ('\\' == c && '`' != quote)
            {
                i += 2;
            }
            else if (quote == c)
            {
                if (i + 1 < length && quote == query.charAt(i + 1))
                {
                    i += 2;
                }
                else
                {
                    return i + 1;
                }
            }
            else
            {
                ++i;
            }
        }
        return length;
    }

    private static int skipLineComment(String query, int start)
    {
        int end = query.indexOf('\n', start);
        return (-1 == end) ? query.length() : end;
    }

    private static int skipBlockComment(String query, int start)
    {
        int end = query.indexOf("*/", start + 2);
        return (-1 == end) ? query.length() : end + 2;
    }
}
