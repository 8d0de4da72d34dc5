package com.amazon.impala.dsi.dataengine.filters;

import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceColumnTag;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters the rows of getTables on their table type: a row passes when its type is one of the
 * types asked for (a comma-separated list, as getTables joins them), regardless of case.
 */
public class TableTypeFilter implements IFilter
{
    private final List<String> m_types = new ArrayList<String>();

    /**
     * @param types The table types, separated by commas.
     */
    public TableTypeFilter(String types)
    {
        for (String type : types.split(","))
        {
            m_types.add(type.trim());
        }
    }

    @Override
    public boolean filter(DataWrapper value)
    {
        String type = (null == value || value.isNull()) ? "" : value.getObject().toString().trim();
        for (String wanted : m_types)
        {
            if (wanted.equalsIgnoreCase(type))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public MetadataSourceColumnTag getColumnTag()
    {
        return MetadataSourceColumnTag.TABLE_TYPE;
    }

    @Override
    public String toString()
    {
        return "TABLE_TYPE IN " + m_types;
    }
}
