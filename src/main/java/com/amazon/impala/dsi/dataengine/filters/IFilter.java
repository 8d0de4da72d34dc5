package com.amazon.impala.dsi.dataengine.filters;

import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceColumnTag;

/**
 * A filter on one value of the rows of a catalog result.
 */
public interface IFilter
{
    /**
     * @param value The value of the row.
     * @return True if the row passes the filter.
     */
    boolean filter(DataWrapper value);

    /**
     * @return The value of the row the filter looks at.
     */
    MetadataSourceColumnTag getColumnTag();
}
