package com.amazon.impala.dsi.dataengine.interfaces;

import com.amazon.impala.dsi.dataengine.filters.IFilter;

import java.util.List;

/**
 * A metadata source that can apply some of the filters of a catalog result itself.
 */
public interface IMetadataSourceExt extends IMetadataSource
{
    /**
     * Offers the filters of the result to the source; the source removes from the list those it
     * applies itself, and the result applies the rest.
     *
     * @param filters The filters; changed by the source.
     */
    void passdownFilters(List<IFilter> filters);
}
