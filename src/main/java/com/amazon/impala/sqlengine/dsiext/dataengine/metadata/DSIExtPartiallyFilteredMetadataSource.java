package com.amazon.impala.sqlengine.dsiext.dataengine.metadata;

import com.amazon.impala.dsi.dataengine.filters.IFilter;
import com.amazon.impala.dsi.dataengine.filters.StringFilter;
import com.amazon.impala.dsi.dataengine.interfaces.IMetadataSourceExt;
import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.amazon.impala.dsi.dataengine.utilities.TypeUtilities;
import com.amazon.impala.sqlengine.dsiext.dataengine.IMetadataHelper;
import com.amazon.impala.sqlengine.dsiext.dataengine.Identifier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Parent class for metadata source implementations that apply the catalog, schema and
 * procedure or table name filters themselves while walking the metadata helper's identifiers.
 */
abstract class DSIExtPartiallyFilteredMetadataSource implements IMetadataSourceExt
{
    private final IMetadataHelper m_metadataHelper;
    private IFilter m_catalogFilter;
    private IFilter m_schemaFilter;
    private IFilter m_procedureOrTableFilter;    // This filter is for both PROCEDURE_NAME and TABLE_NAME
    private Identifier m_nextIdentifier;
    private final MetadataSourceColumnTag m_procedureOrTableColumnTag;
    private final boolean m_isODBC2;

    /**
     * @deprecated This constructor is deprecated
     */
    @Deprecated
    protected DSIExtPartiallyFilteredMetadataSource(
        Map<MetadataSourceColumnTag, String> metadataIdentifiers, 
        IMetadataHelper metadataHelper, 
        MetadataSourceColumnTag procedureOrTableColumnTag, 
        boolean isODBC2)
    {
        this(metadataHelper, procedureOrTableColumnTag, isODBC2, createFilters(metadataIdentifiers));
    }

    /**
     * Constructor
     *
     * @param metadataHelper used to find table and procedure names
     * @param procedureOrTableColumnTag PROCEDURE_NAME or TABLE_NAME
     * @param isODBC2 true if ODBC2, false otherwise
     * @param passdownFilters the filters that were passed down, may not be null
     */
    protected DSIExtPartiallyFilteredMetadataSource(
        IMetadataHelper metadataHelper, 
        MetadataSourceColumnTag procedureOrTableColumnTag, 
        boolean isODBC2, 
        List<IFilter> passdownFilters)
    {
        if (procedureOrTableColumnTag != MetadataSourceColumnTag.TABLE_NAME
                && procedureOrTableColumnTag != MetadataSourceColumnTag.PROCEDURE_NAME)
        {
            throw new IllegalArgumentException(
                    "Invalid procedure or table tag : " + procedureOrTableColumnTag.name());
        }

        for (IFilter passdownFilter : passdownFilters)
        {
            MetadataSourceColumnTag filterTag = passdownFilter.getColumnTag();
            switch (filterTag)
            {
            case CATALOG_NAME:
                m_catalogFilter = passdownFilter;
                break;
            case SCHEMA_NAME:
                m_schemaFilter = passdownFilter;
                break;
            case PROCEDURE_NAME:
            case TABLE_NAME:
                m_procedureOrTableFilter = passdownFilter;
                break;
            default: // Ignore filters on other columns
            }
        }

        m_procedureOrTableColumnTag = procedureOrTableColumnTag;
        m_metadataHelper = metadataHelper;
        m_isODBC2 = isODBC2;
    }

    /**
     * Check if there is another procedure or table. This method is idempotent,
     * so it can be called multiple times.
     *
     * @return true if there is another procedure or table
     */
    protected boolean hasNextProcedureOrTable()
    {
        if (m_nextIdentifier == null)
        {
            m_nextIdentifier = findNextProcedureOrTable();
        }

        return m_nextIdentifier != null;
    }

    /**
     * If hasNextProcedureOrTable() returns true, gets the next procedure or table
     *
     * @return next procedure or table; null if there are no more procedures or tables
     */
    protected Identifier getNextProcedureOrTable()
    {
        Identifier identifier;

        if (m_nextIdentifier == null)
        {
            identifier = findNextProcedureOrTable();
        }
        else
        {
            identifier = m_nextIdentifier;
            m_nextIdentifier = null;
        }

        return identifier;
    }

    /**
     * Finds next procedure or table
     *
     * @return identifier for procedure or table, or null, if it's the end of the list
     */
    private Identifier findNextProcedureOrTable()
    {
        Identifier identifier;

        while ((identifier = getNextIdentifier()) != null)
        {
            if (filter(m_catalogFilter, identifier.getCatalog())
                && filter(m_schemaFilter, identifier.getSchema())
                && filter(m_procedureOrTableFilter, identifier.getName()))
            {
                return identifier;
            }
        }

        return null;
    }

    /**
     * Uses the given filter to filter the identifier string.
     *
     * @param filter the filter to use, may be null
     * @param id the identifier string
     * @return true if string passes the filter, or filter is null, false otherwise
     */
    private boolean filter(IFilter filter, String id)
    {
        if (null == filter)
        {
            return true;
        }

        DataWrapper dataWrapper = new DataWrapper();
        dataWrapper.setChar(id);
        return filter.filter(dataWrapper);
    }

    /**
     * Performs the ODBC3 type translation.  This is a nop if !m_isODBC2
     */
    protected final int NormalizeDateTimeTypeForODBC2(int type)
    {
        return TypeUtilities.NormalizeDateTimeTypeForODBC2(type, m_isODBC2);
    }

    /**
     * Gets the next table or procedure identifier.  This just gets the next identifier, doesn't
     * try filtering it in any way
     *
     * @return identifier if success, or null, if it reaches end of list
     */
    private Identifier getNextIdentifier()
    {
        Identifier identifier = new Identifier();

        if (m_procedureOrTableColumnTag == MetadataSourceColumnTag.TABLE_NAME)
        {
            return m_metadataHelper.getNextTable(identifier) ?
                identifier :
                null;
        }
        else
        {
            return m_metadataHelper.getNextProcedure(identifier) ?
                identifier :
                null;
        }
    }

    @Override
    public void passdownFilters(List<IFilter> passdownFilters)
    { // Always accept the catalog, schema and procedure or table filters
      for (Iterator<IFilter> i = passdownFilters.iterator(); i.hasNext();)
      {
          IFilter filter = i.next();
          MetadataSourceColumnTag columnTag = filter.getColumnTag();
          if (columnTag == MetadataSourceColumnTag.CATALOG_NAME)
          {
              m_catalogFilter = filter;
          }
          else if (columnTag == MetadataSourceColumnTag.SCHEMA_NAME)
          {
              m_schemaFilter = filter;
          }
          else if (columnTag == m_procedureOrTableColumnTag)
          {
              m_procedureOrTableFilter= filter;
          }
          else
          {
              continue;
          }
          i.remove();
      }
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
