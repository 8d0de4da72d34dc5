package com.amazon.impala.hivecommon.dataengine.filters;

import com.amazon.impala.dsi.dataengine.filters.IFilter;
import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;

public class HiveJDBCFilter implements IFilter
{
    public HiveJDBCFilter(IFilter in_filter, boolean in_acceptEmptyStringAsCatalog)
    {
        m_filter = in_filter;
        m_acceptEmptyStringAsCatalog = in_acceptEmptyStringAsCatalog;
    }

    public HiveJDBCFilter(IFilter in_filter)
    {
        this(in_filter, false);
    }

    /**
     * Checks a string value against the filter; passes everything if there is no wrapped filter.
     */
    public boolean filter(String in_input)
    {
        DataWrapper input = new DataWrapper();
        input.setChar(in_input);
        if (m_filter == null) {
            return true;
        }
        return filter(input);
    }

    /**
     * Method for checking whether a value passes the filter. An empty catalog name
     * passes when empty strings are accepted as catalogs; otherwise the wrapped
     * filter decides.
     */
    @Override
    public boolean filter(DataWrapper in_input)
    {
        if (m_filter.getColumnTag() == MetadataSourceColumnTag.CATALOG_NAME && filterOnCatalogName(in_input)) {
            return true;
        }
        return m_filter.filter(in_input);
    }

    /**
     * Get the column tag being handled by this filter
     */
    @Override
    public MetadataSourceColumnTag getColumnTag()
    {
        return m_filter.getColumnTag();
    }
    
    /**
     * Return true if an empty-string catalog is accepted as a catalog and the input is empty
     */
    private boolean filterOnCatalogName(DataWrapper in_input)
    {
        if (m_acceptEmptyStringAsCatalog) {
            try {
                if (in_input.getVarChar().equals("")) {
                    return true;
                }
            } catch (IncorrectTypeException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * The filter object to be applied to columns with relevant column tags
     */
    private IFilter m_filter;

    private boolean m_acceptEmptyStringAsCatalog;
}
