package com.amazon.impala.dsi.dataengine.filters;

import com.amazon.impala.dsi.core.interfaces.IEnvironment;
import com.amazon.impala.dsi.dataengine.interfaces.IMetadataFilterFactory;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceID;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.List;
import java.util.Map;

/**
 * Creates a StringFilter for each name restriction (catalog, schema, table, column, procedure
 * and function names) of a catalog call. A restriction is a pattern where the JDBC argument is
 * a pattern and pattern search is on; otherwise it is matched exactly.
 */
public class DSIMetadataFilterFactory implements IMetadataFilterFactory
{
    private final boolean m_stringSearchPattern;

    private final boolean m_identifierSearchPattern;

    /**
     * @param stringSearchPattern True to filter on the restrictions; false creates no filters.
     * @param identifierSearchPattern True to treat the restrictions of identifier arguments
     *        (such as the catalog) as patterns too.
     */
    public DSIMetadataFilterFactory(boolean stringSearchPattern, boolean identifierSearchPattern)
    {
        m_stringSearchPattern = stringSearchPattern;
        m_identifierSearchPattern = identifierSearchPattern;
    }

    @Override
    public void createFilters(
        MetadataSourceID metadataSourceID,
        List<String> patterns,
        String escapeChar,
        String identifierQuote,
        boolean patternSearchMode,
        IEnvironment env,
        List<IFilter> filters,
        Map<MetadataSourceColumnTag, String> restrictions) throws ErrorException
    {
        if (!m_stringSearchPattern || null == restrictions)
        {
            return;
        }
        char escape = (null != escapeChar && 1 == escapeChar.length()) ? escapeChar.charAt(0) : '\\';
        for (Map.Entry<MetadataSourceColumnTag, String> restriction : restrictions.entrySet())
        {
            MetadataSourceColumnTag tag = restriction.getKey();
            if (null == restriction.getValue() || !isNameTag(tag))
            {
                continue;
            }
            boolean isPattern = patternSearchMode
                && (m_identifierSearchPattern || isPatternArgument(metadataSourceID, tag));
            filters.add(new StringFilter(tag, restriction.getValue(), isPattern, escape));
        }
    }

    private static boolean isNameTag(MetadataSourceColumnTag tag)
    {
        switch (tag)
        {
            case CATALOG_NAME:
            case SCHEMA_NAME:
            case TABLE_NAME:
            case COLUMN_NAME:
            case PROCEDURE_NAME:
            case FUNCTION_NAME:
                return true;
            default:
                return false;
        }
    }

    /**
     * @param id The catalog call.
     * @param tag The tag of a restriction of the call.
     * @return Whether the JDBC argument of the call that restricts the tag is a pattern.
     */
    public static boolean isPatternArgument(MetadataSourceID id, MetadataSourceColumnTag tag)
    {
        switch (id)
        {
            case PRIMARY_KEYS:
            case FOREIGN_KEYS:
            case STATISTICS:
            case SPECIAL_COLUMNS:
                return false;
            case COLUMN_PRIVILEGES:
                return MetadataSourceColumnTag.COLUMN_NAME == tag;
            default:
                return MetadataSourceColumnTag.CATALOG_NAME != tag;
        }
    }
}
