package com.amazon.impala.dsi.dataengine.filters;

import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceColumnTag;

import java.util.regex.Pattern;

/**
 * Filters the rows of a catalog result on one string value: by equality, or by a search pattern
 * in which '%' matches any characters, '_' one character and the escape character makes the
 * next character literal. An empty restriction matches only empty (or null) values. Matching
 * regards case.
 */
public class StringFilter implements IFilter
{
    private final MetadataSourceColumnTag m_columnTag;

    private final String m_restriction;

    private final Pattern m_pattern;

    /**
     * Creates a filter whose patterns use '\' as the escape character.
     *
     * @param columnTag The value the filter looks at.
     * @param restriction The restriction.
     * @param isPattern True if the restriction is a search pattern, false to match it exactly.
     */
    public StringFilter(MetadataSourceColumnTag columnTag, String restriction, boolean isPattern)
    {
        this(columnTag, restriction, isPattern, '\\');
    }

    /**
     * Creates a filter.
     *
     * @param columnTag The value the filter looks at.
     * @param restriction The restriction.
     * @param isPattern True if the restriction is a search pattern, false to match it exactly.
     * @param escapeChar The escape character of the pattern.
     */
    public StringFilter(
        MetadataSourceColumnTag columnTag, String restriction, boolean isPattern, char escapeChar)
    {
        m_columnTag = columnTag;
        m_restriction = (null == restriction) ? "" : restriction;
        m_pattern = isPattern ? toRegex(m_restriction, escapeChar) : null;
    }

    @Override
    public boolean filter(DataWrapper value)
    {
        String text = (null == value || value.isNull()) ? "" : value.getObject().toString();
        if (m_restriction.isEmpty())
        {
            return text.isEmpty();
        }
        return (null == m_pattern) ? m_restriction.equals(text) : m_pattern.matcher(text).matches();
    }

    @Override
    public MetadataSourceColumnTag getColumnTag()
    {
        return m_columnTag;
    }

    private static Pattern toRegex(String pattern, char escapeChar)
    {
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++)
        {
            char c = pattern.charAt(i);
            if (c == escapeChar && i + 1 < pattern.length())
            {
                literal.append(pattern.charAt(++i));
            }
            else if ('%' == c || '_' == c)
            {
                if (0 < literal.length())
                {
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append(('%' == c) ? ".*" : ".");
            }
            else
            {
                literal.append(c);
            }
        }
        if (0 < literal.length())
        {
            regex.append(Pattern.quote(literal.toString()));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    @Override
    public String toString()
    {
        return m_columnTag + " " + ((null == m_pattern) ? "= " : "LIKE ") + m_restriction;
    }
}
