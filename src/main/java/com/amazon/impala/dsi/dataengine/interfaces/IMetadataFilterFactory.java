package com.amazon.impala.dsi.dataengine.interfaces;

import com.amazon.impala.dsi.core.interfaces.IEnvironment;
import com.amazon.impala.dsi.dataengine.filters.IFilter;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceID;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.List;
import java.util.Map;

/**
 * Creates the filters that a catalog result applies to the rows of its metadata source.
 */
public interface IMetadataFilterFactory
{
    /**
     * Creates a filter for each restriction of a catalog call.
     *
     * @param metadataSourceID The catalog call.
     * @param patterns The restrictions of the call, in the call's argument order.
     * @param escapeChar The search string escape of patterns, or null.
     * @param identifierQuote The identifier quote string, or null.
     * @param patternSearchMode True if the restrictions of pattern arguments are patterns.
     * @param env The environment of the connection.
     * @param filters Receives the filters.
     * @param restrictions The restrictions by the tag of the value they restrict.
     * @throws ErrorException If a filter cannot be created.
     */
    void createFilters(
        MetadataSourceID metadataSourceID,
        List<String> patterns,
        String escapeChar,
        String identifierQuote,
        boolean patternSearchMode,
        IEnvironment env,
        List<IFilter> filters,
        Map<MetadataSourceColumnTag, String> restrictions) throws ErrorException;
}
