/*
 * Builds, at construction, a sorted list of distinct catalog and schema name pairs from every
 * table the metadata helper yields. Only tables whose catalog and schema pass the matching filters
 * are kept. The list is then served as a forward-only row cursor. The constructor picks out the
 * catalog and schema filters, runs the full table scan once and stores an unmodifiable list.
 * moveToNextRow advances m_currRow over that list and getMetadata reads the pair at the current
 * row, so moveToNextRow must return true before getMetadata is called.
 */
package com.amazon.impala.sqlengine.dsiext.dataengine.metadata;

import com.amazon.impala.dsi.core.impl.DSIDriver;
import com.amazon.impala.dsi.dataengine.filters.IFilter;
import com.amazon.impala.dsi.dataengine.filters.StringFilter;
import com.amazon.impala.dsi.dataengine.interfaces.IMetadataSource;
import com.amazon.impala.dsi.dataengine.utilities.DSITypeUtilities;
import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.amazon.impala.dsi.utilities.DSIMessageKey;
import com.amazon.impala.dsi.utilities.NullSafeStringComparator;
import com.amazon.impala.sqlengine.dsiext.dataengine.IMetadataHelper;
import com.amazon.impala.sqlengine.dsiext.dataengine.Identifier;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.Pair;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * <p>This metadata source class handles getTables catalog and schema enumeration.</p>
 * 
 * <p>The metadata column tags that must be supported are <b>CATALOG_NAME</b> and 
 * <b>SCHEMA_NAME</b>.</p>
 */
public class DSIExtCatalogSchemasOnlyMetadataSource implements IMetadataSource
{
    private ILogger m_logger;
    private IMetadataHelper m_metadataHelper;
    /**
     * Null when no filter for that column was passed, in which case every catalog passes; the same
     * holds for m_schemaFilter and schemas.
     */
    private IFilter m_catalogFilter;
    private IFilter m_schemaFilter;
    /**
     * Index of the current row in m_catalogSchemaPairList. -1 means before the first row, and
     * moveToNextRow caps it at the list size, which means past the last row.
     */
    private int m_currRow = -1;
    /**
     * Filled once by findCatalogSchemas; each pair holds the catalog as key and the schema as
     * value, ordered by catalog and then by schema.
     */
    private List<Pair<String, String>> m_catalogSchemaPairList;

    /**
     * This contructor is deprecated. See the other constructor with the <code>List&lt;IFilter&gt;</code> argument
     */
    @Deprecated
    public DSIExtCatalogSchemasOnlyMetadataSource(ILogger logger,
            Map<MetadataSourceColumnTag, String> metadataIdentifiers, 
            IMetadataHelper metadataHelper)
    {
        // createFilters is static, so it can build the filter list before this() runs; each map
        // entry becomes one StringFilter on its tag.
        this(logger, metadataHelper, createFilters(metadataIdentifiers));
    }

    /**
     * Constructor
     * 
     * @param logger logger object
     * @param metadataHelper API for retrieving table definitions
     * @param filters filters, may be an empty list but must be non-null
     */
    public DSIExtCatalogSchemasOnlyMetadataSource(ILogger logger, IMetadataHelper metadataHelper, List<IFilter> filters)
    {
        LogUtilities.logFunctionEntrance(logger);

        m_logger = logger;
        m_metadataHelper = metadataHelper;

        // Filters on tags other than catalog and schema are ignored, and a later filter with the
        // same tag replaces an earlier one.
        for (IFilter filter : filters)
        {
            MetadataSourceColumnTag filterTag = filter.getColumnTag();
            if (MetadataSourceColumnTag.CATALOG_NAME == filterTag)
            {
                m_catalogFilter = filter;
            }
            else if (MetadataSourceColumnTag.SCHEMA_NAME == filterTag)
            {
                m_schemaFilter = filter;
            }
        }
        
        // The table scan happens only here, so the row count is fixed for the life of this source.
        findCatalogSchemas();
    }


    /**
     * The pair list stays in memory, so close and closeCursor only log.
     */
    @Override
    public void close()
    {   
        LogUtilities.logFunctionEntrance(m_logger);
    }

    @Override
    public void closeCursor() throws ErrorException
    {   
        LogUtilities.logFunctionEntrance(m_logger);
    }

    @Override
    public boolean getMetadata(MetadataSourceColumnTag columnTag, long startIndex, long length,
            DataWrapper dataWrapper) throws ErrorException
    {   
        LogUtilities.logFunctionEntrance(m_logger, columnTag, startIndex, length);

        // At m_currRow -1 (before the first moveToNextRow) or at the list size (after the last
        // row), this get throws an index exception.
        Pair<String, String> currCatalogSchema = m_catalogSchemaPairList.get(m_currRow);

        switch(columnTag)
        {
            case CATALOG_NAME:
            {
                return DSITypeUtilities.outputVarCharStringData(currCatalogSchema.key(), dataWrapper, startIndex, length);
            }

            case SCHEMA_NAME:
            {
                return DSITypeUtilities.outputVarCharStringData(currCatalogSchema.value(), dataWrapper, startIndex, length);
            }

            default:
            {
                // According to the IIS , this should never happen.
                // But if it does, something is very wrong.
                throw DSIDriver.s_DSIMessages.createGeneralException(
                    DSIMessageKey.INVALID_METADATA_COLUMN_TAG.name(), columnTag.name());
            }
        }
    }

    @Override
    public boolean hasMoreRows() throws ErrorException
    {   
        LogUtilities.logFunctionEntrance(m_logger);
        // True while a row remains after the current one. With 3 pairs it is true at rows -1, 0
        // and 1 and false at 2; with no pairs, -1 < -1 gives false at once.
        return m_currRow < m_catalogSchemaPairList.size() - 1;
    }

    @Override
    public boolean moveToNextRow()
    {   
        LogUtilities.logFunctionEntrance(m_logger);
        
        // The guard stops the index at the list size. With 2 pairs, the calls move -1 to 0 (true),
        // 0 to 1 (true) and 1 to 2 (false), and later calls stay at 2 and return false.
        if (m_currRow < m_catalogSchemaPairList.size())
        {
            ++m_currRow;
        }
        
        return m_currRow < m_catalogSchemaPairList.size();
    }
    
     
    /**
     * Cycles through the tables in the metadata database and
     * collects the sorted, distinct catalog and schema pairs that pass the filters.
     */
    private void findCatalogSchemas()
    {  
        LogUtilities.logFunctionEntrance(m_logger);

        // Orders pairs by catalog and then by schema with the null-safe comparator, so null names
        // can be compared; pairs that compare equal count as duplicates in the TreeSet.
        Comparator<Pair<String, String>> pairComparator = new Comparator<Pair<String, String>>(){
            @Override
            public int compare(Pair<String, String> pair1,
                    Pair<String, String> pair2) 
            {
                int comparison = NullSafeStringComparator.INSTANCE.compare(pair1.key(), pair2.key());
                return 0 != comparison ? comparison :
                       NullSafeStringComparator.INSTANCE.compare(pair1.value(), pair2.value());
            }
        };

        Identifier idObject = new Identifier();
        Set<Pair<String, String>> pairSet = new TreeSet<Pair<String, String>>(pairComparator);

        // One Identifier is reused for the whole scan, and getNextTable returns false once no
        // table remains; only the name strings read from it go into each pair.
        while (m_metadataHelper.getNextTable(idObject)) 
        {
            if (filter(m_catalogFilter, idObject.getCatalog()) && filter(m_schemaFilter,  idObject.getSchema())) {
                Pair<String, String> pair = new Pair<String, String>(idObject.getCatalog(), idObject.getSchema());
                // Tables sharing a catalog and schema add an equal pair, which the set drops;
                // tables in (c1,s1), (c1,s1) and (c1,s2) give two pairs.
                pairSet.add(pair);
            }
        }

        // Copying the sorted set into a list gives the index access that getMetadata and the row
        // methods rely on.
        m_catalogSchemaPairList = Collections.unmodifiableList(new ArrayList<Pair<String, String>>(pairSet));
    }


    /**
     * Check if filter is satisfied for the value
     * 
     * @param filter the filter, may be null
     * @param value the value to filter
     * @return true if filter is null or value satisfies filter
     */
    private boolean filter(IFilter filter, String value)
    {
        if (null == filter)
        {
            return true;
        }
        DataWrapper dataWrapper = new DataWrapper();
        // The name is wrapped as character data because IFilter.filter takes a DataWrapper rather
        // than a String.
        dataWrapper.setChar(value);
        return filter.filter(dataWrapper);
    }

    private static List<IFilter> createFilters(
            Map<MetadataSourceColumnTag, String> metadataIdentifiers) {
        List<IFilter> filters = new ArrayList<>(metadataIdentifiers.size());

        for (Iterator<MetadataSourceColumnTag> itor = metadataIdentifiers.keySet().iterator(); itor.hasNext();) {
            MetadataSourceColumnTag tag = itor.next();
            filters.add(new StringFilter(tag, metadataIdentifiers.get(tag), true));
        }
        return filters;
    }
}
