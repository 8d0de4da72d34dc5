package com.amazon.impala.dsi.dataengine.filters;

import com.amazon.impala.dsi.core.interfaces.IEnvironment;
import com.amazon.impala.dsi.dataengine.interfaces.IMetadataFilterFactory;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceID;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.amazon.impala.dsi.dataengine.utilities.MetadataSourceColumnTag.CATALOG_NAME;
import static com.amazon.impala.dsi.dataengine.utilities.MetadataSourceColumnTag.COLUMN_NAME;
import static com.amazon.impala.dsi.dataengine.utilities.MetadataSourceColumnTag.FK_CATALOG_NAME;
import static com.amazon.impala.dsi.dataengine.utilities.MetadataSourceColumnTag.FK_SCHEMA_NAME;
import static com.amazon.impala.dsi.dataengine.utilities.MetadataSourceColumnTag.FK_TABLE_NAME;
import static com.amazon.impala.dsi.dataengine.utilities.MetadataSourceColumnTag.FUNCTION_NAME;
import static com.amazon.impala.dsi.dataengine.utilities.MetadataSourceColumnTag.PK_CATALOG_NAME;
import static com.amazon.impala.dsi.dataengine.utilities.MetadataSourceColumnTag.PK_SCHEMA_NAME;
import static com.amazon.impala.dsi.dataengine.utilities.MetadataSourceColumnTag.PK_TABLE_NAME;
import static com.amazon.impala.dsi.dataengine.utilities.MetadataSourceColumnTag.PROCEDURE_NAME;
import static com.amazon.impala.dsi.dataengine.utilities.MetadataSourceColumnTag.SCHEMA_NAME;
import static com.amazon.impala.dsi.dataengine.utilities.MetadataSourceColumnTag.TABLE_NAME;
import static com.amazon.impala.dsi.dataengine.utilities.MetadataSourceColumnTag.TABLE_TYPE;

/**
 * Creates a StringFilter for each name restriction (catalog, schema, table, column, procedure
 * and function names) of a catalog call, and a TableTypeFilter for its table types. A restriction
 * is a pattern where the JDBC argument is a pattern and pattern search is on; otherwise it is
 * matched exactly. The literal restrictions come in the map, the patterns in the list.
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
        Map<MetadataSourceColumnTag, String> all = new LinkedHashMap<MetadataSourceColumnTag, String>(restrictions);
        MetadataSourceColumnTag[] tags = restrictionTags(metadataSourceID);
        for (int i = 0; null != patterns && i < tags.length && i < patterns.size(); i++)
        {
            if (null != patterns.get(i) && !all.containsKey(tags[i]))
            {
                all.put(tags[i], patterns.get(i));
            }
        }
        for (Map.Entry<MetadataSourceColumnTag, String> restriction : all.entrySet())
        {
            MetadataSourceColumnTag tag = restriction.getKey();
            if (MetadataSourceColumnTag.TABLE_TYPE == tag && null != restriction.getValue())
            {
                filters.add(new TableTypeFilter(restriction.getValue()));
            }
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

    /**
     * @param id The catalog call.
     * @return The tags of the restrictions of a catalog call, in the order of the call's
     *         arguments.
     */
    public static MetadataSourceColumnTag[] restrictionTags(MetadataSourceID id)
    {
        switch (id)
        {
            case TABLES:
                return new MetadataSourceColumnTag[] { CATALOG_NAME, SCHEMA_NAME, TABLE_NAME, TABLE_TYPE };
            case COLUMNS:
            case COLUMN_PRIVILEGES:
            case PSEUDO_COLUMNS_JDBC41:
                return new MetadataSourceColumnTag[] { CATALOG_NAME, SCHEMA_NAME, TABLE_NAME, COLUMN_NAME };
            case TABLE_PRIVILEGES:
            case PRIMARY_KEYS:
            case STATISTICS:
            case SPECIAL_COLUMNS:
                return new MetadataSourceColumnTag[] { CATALOG_NAME, SCHEMA_NAME, TABLE_NAME };
            case FOREIGN_KEYS:
                return new MetadataSourceColumnTag[] {
                    PK_CATALOG_NAME, PK_SCHEMA_NAME, PK_TABLE_NAME, FK_CATALOG_NAME, FK_SCHEMA_NAME, FK_TABLE_NAME };
            case PROCEDURES:
                return new MetadataSourceColumnTag[] { CATALOG_NAME, SCHEMA_NAME, PROCEDURE_NAME };
            case PROCEDURE_COLUMNS:
                return new MetadataSourceColumnTag[] { CATALOG_NAME, SCHEMA_NAME, PROCEDURE_NAME, COLUMN_NAME };
            case FUNCTIONS_JDBC4:
                return new MetadataSourceColumnTag[] { CATALOG_NAME, SCHEMA_NAME, FUNCTION_NAME };
            case FUNCTION_COLUMNS_JDBC4:
                return new MetadataSourceColumnTag[] { CATALOG_NAME, SCHEMA_NAME, FUNCTION_NAME, COLUMN_NAME };
            case CATALOG_ONLY:
            case TABLETYPE_ONLY:
            case TYPE_INFO:
                return new MetadataSourceColumnTag[0];
            default:
                return new MetadataSourceColumnTag[] { CATALOG_NAME, SCHEMA_NAME };
        }
    }
}
