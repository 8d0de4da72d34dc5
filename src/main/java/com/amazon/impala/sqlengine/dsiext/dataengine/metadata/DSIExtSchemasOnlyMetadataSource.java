/*
 * Lists the distinct schema names of all tables returned by the metadata helper, optionally
 * narrowed to tables whose catalog passes a catalog filter. The constructor builds the whole list
 * eagerly, sorted and deduplicated, and stores it as an unmodifiable list. After that, the cursor
 * methods only move an index over the list, and getMetadata serves the schema name at the current
 * index.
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
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * IMetadataSource implementation for SQLSchemas ODBC API.
 */
public class DSIExtSchemasOnlyMetadataSource implements IMetadataSource {

   /**
    * {@inheritDoc}
    */
    public void close() {
        // Nothing needs releasing: the list is built in the constructor and no cursor resource is
        // held.
        LogUtilities.logFunctionEntrance(m_logger);
    }

   /**
    * {@inheritDoc}
    */
    public void closeCursor() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
    }

   /**
    * {@inheritDoc}
    */
    public boolean getMetadata(
                    MetadataSourceColumnTag tag, 
                    long offset, 
                    long length, 
                    DataWrapper output)
                    throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger, tag, offset, length);

        switch (tag) {
        case SCHEMA_NAME:
            // Only schema names are served; m_currRow must point at a valid index, which holds
            // whenever moveToNextRow last returned true.
            return DSITypeUtilities.outputVarCharStringData(
                        m_schemaNames.get(m_currRow), output, offset, length);
        default:
            throw DSIDriver.s_DSIMessages.createGeneralException(
               DSIMessageKey.INVALID_METADATA_COLUMN_TAG.name(), tag.name());
        }
    }

   /**
    * {@inheritDoc}
    */
    public boolean hasMoreRows() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        // True when at least one row follows the current index; with two names it is true at index
        // -1 and 0 and false at 1.
        return m_currRow < m_schemaNames.size() - 1;
    }

   /**
    * {@inheritDoc}
    */
    public boolean moveToNextRow() {
        LogUtilities.logFunctionEntrance(m_logger);
        // The index stops at the list size, so calls past the end keep returning false instead of
        // moving further; with two names, successive calls return true, true, false, false.
        if (m_currRow < m_schemaNames.size())
            ++m_currRow;
        return m_currRow < m_schemaNames.size();
    }

    /**
     * Constructs a new source.
     * @param logger The logger used in logging calls to the source.
     * @param columnFilters filters to apply to columns.
     * @param helper The metadata helper used to interact with the metadata DB.
     * @deprecated DSI now has first class filter support. Please use
     *             {@link #DSIExtSchemasOnlyMetadataSource(ILogger, IMetadataHelper, List)}
     *             instead.
     */
    @Deprecated
    public DSIExtSchemasOnlyMetadataSource(
                             ILogger logger,
                             Map<MetadataSourceColumnTag, String> columnFilters,
                             IMetadataHelper helper) {
        // The map form is converted to the list form, keeping only its catalog entry as a string
        // filter.
        this(logger, helper, createFilter(columnFilters));
    }

    /**
     * Constructs a new source.
     * @param logger The logger used in logging calls to the source.
     * @param helper The metadata helper used to interact with the metadata DB.
     * @param filters List of filters to apply.
     */
    public DSIExtSchemasOnlyMetadataSource(
            ILogger logger,
            IMetadataHelper helper,
            List<IFilter> filters) {
        LogUtilities.logFunctionEntrance( logger );

        m_logger = logger;
        m_metadataHelper = helper;

        // Only catalog filters are used; if several are given the last one wins, and filters on
        // other columns are ignored.
        for (IFilter f : filters) {
            if (MetadataSourceColumnTag.CATALOG_NAME == 
                f.getColumnTag()) {
                m_catalogFilter = f;
            }
        }

        // The schema list is complete before the constructor returns, so the helper's tables are
        // walked once for each source.
        findCatalogSchemas();
    }

    //
    //  Impementation
    //

    private void findCatalogSchemas() {
        LogUtilities.logFunctionEntrance(m_logger);

        Identifier temp = new Identifier();
        // A TreeSet with a null-safe comparator sorts the names and drops duplicates, so two
        // tables in the same schema give one row.
        Set<String> schemas = 
            new TreeSet<String>(NullSafeStringComparator.INSTANCE); 
        // The helper refills the same Identifier on each call until it reports that no tables are
        // left.
        while (m_metadataHelper.getNextTable(temp)) {
            if (filter(m_catalogFilter, temp.getCatalog()))
                schemas.add(new String(temp.getSchema()));
        }
        m_schemaNames = Collections.unmodifiableList(new ArrayList<String>(schemas));
    }

    private boolean filter(IFilter filter, String storedName) {
        boolean result = true;

        // With no filter every name is accepted; otherwise the name is wrapped as character data
        // for the filter to test.
        if (null != filter) {
            DataWrapper data = new DataWrapper();
            data.setChar(storedName);

            result = filter.filter(data);
        }

        return result;
    }

    private static List<IFilter> createFilter(
                           Map<MetadataSourceColumnTag, String> filters) {
        List<IFilter> result = new ArrayList<IFilter>();
        // A map without a catalog entry gives an empty list, so no catalog filter is applied.
        if (filters.containsKey(MetadataSourceColumnTag.CATALOG_NAME)) {
            result.add(new StringFilter(MetadataSourceColumnTag.CATALOG_NAME,
                               filters.get(MetadataSourceColumnTag.CATALOG_NAME),
                               true));
        }
        return result;
    }

    //
    // Data members
    //

    private List<String> m_schemaNames;
    /**
     * Starts before the first row, so the first moveToNextRow lands on index 0.
     */
    private int m_currRow = -1;
    private ILogger m_logger;
    private IMetadataHelper m_metadataHelper;
    private IFilter m_catalogFilter;
}
