package com.amazon.impala.hivecommon.dataengine.filters;

import com.amazon.impala.dsi.core.interfaces.IEnvironment;
import com.amazon.impala.dsi.dataengine.filters.DSIMetadataFilterFactory;
import com.amazon.impala.dsi.dataengine.filters.IFilter;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceID;
import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The filter factory object used in the object factory to create filters specific to the Hive data source.
 */
public class HiveJDBCMetadataFilterFactory extends DSIMetadataFilterFactory
{

    /**
     * Constructor for objects of the HiveJDBCMetadataFilterFactory class.
     *
     * @param in_stringSearchPattern
     *        A Boolean representing if the string search pattern is enabled.
     * @param in_identifierSearchPattern
     *        A Boolean representing the kind of string search pattern to be used.
     */
    public HiveJDBCMetadataFilterFactory(HiveJDBCSettings in_settings, boolean in_stringSearchPattern,
        boolean in_identifierSearchPattern)
    {
        super(in_stringSearchPattern, in_identifierSearchPattern);
        m_settings = in_settings;
    }

    /**
     * Constructor for objects of the HiveJDBCMetadataFilterFactory class.
     *
     * @param in_stringSearchPattern
     *        A Boolean representing if the string search pattern is enabled.
     */
    public HiveJDBCMetadataFilterFactory(HiveJDBCSettings in_settings, boolean in_stringSearchPattern)
    {
        this(in_settings, in_stringSearchPattern, false);
    }

    /**
     * Creates a filter to be used when filtering out metadata retrieved from a specific metadata function.
     *
     * @param in_metadataSourceID
     *        Name of the metadata function for which we are creating this filter.
     * @param in_patterns
     *        Enum list of columns that contain patterns
     * @param in_matchingText
     *        Catalog name used for filtering.
     * @param in_correspondingText
     *        Schema name or Table name used for filtering.
     * @param in_patternSearchMode
     *        Controls whether or not pattern search should be used in the filter
     * @param in_env
     *        Pointer to the environment object instance
     * @param in_filters
     *        Reference to the vector of filters for each column
     * @param in_literalRestrictions
     *        Map of enums to their present filter
     */
    @Override
    public void createFilters(MetadataSourceID in_metadataSourceID, List<String> in_patterns, String in_matchingText,
        String in_correspondingText, boolean in_patternSearchMode, IEnvironment in_env, List<IFilter> in_filters,
        Map<MetadataSourceColumnTag, String> in_literalRestrictions) throws ErrorException
    {
        // Call the default implementations of all possible filters on different columns
        List<IFilter> basicFilters = new ArrayList<IFilter>();
        super.createFilters(in_metadataSourceID, in_patterns, in_matchingText, in_correspondingText, in_patternSearchMode, in_env,
            basicFilters, in_literalRestrictions);
        for (IFilter filter : basicFilters) {
            if (shouldReplaceCatalogFilter(filter)) {
                in_filters.add(createHiveJDBCFilterFromIFilter(filter));
            } else {
                in_filters.add(filter);
            }
        }
    }

    protected HiveJDBCFilter createHiveJDBCFilterFromIFilter (IFilter in_filter)
    {
        boolean acceptEmptyStringAsCatalog = false;
        if (m_settings != null) {
            acceptEmptyStringAsCatalog = m_settings.m_acceptEmptyStringAsCatalog;
        }
        return new HiveJDBCFilter(in_filter, acceptEmptyStringAsCatalog);
    }

    public void setHiveJDBCSettings(HiveJDBCSettings in_settings)
    {
        m_settings = in_settings;
    }

    /**
     * Determine whether or not the default catalog filter should be replaced with a HiveJDBC-specific catalog filter
     */
    protected boolean shouldReplaceCatalogFilter(IFilter in_filter)
    {
        if (in_filter.getColumnTag() == MetadataSourceColumnTag.CATALOG_NAME && m_settings.m_enableMultiCatalog) {
            return false;
        }
        return true;
    }

    private HiveJDBCSettings m_settings;
}
