/*
 * Serves catalog and schema name columns for a schema listing, fetched once from the Hive client
 * at construction using the given literal restrictions and patterns. A forward-only cursor over
 * the fetched rows is advanced by moveToNextRow and read by getMetadata. The catalog column comes
 * either from each row or from the client's single current catalog, depending on the multi-catalog
 * setting. Restrictions, patterns, filters and settings are stored as given when the source is
 * constructed.
 */
package com.amazon.impala.hivecommon.dataengine.metadata;

import com.amazon.impala.dsi.dataengine.filters.IFilter;
import com.amazon.impala.dsi.dataengine.interfaces.IMetadataSource;
import com.amazon.impala.dsi.dataengine.utilities.DSITypeUtilities;
import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.api.IHiveClient;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.amazon.impala.hivecommon.core.HiveJDBCStatement;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Map;

/**
 * Metadata source used to filter metadata from the Schemas function on the IHiveClient interface
 */
public class HiveJDBCCatalogSchemaOnlyMetadataSource implements IMetadataSource {

    /**
     * Schemas are loaded eagerly, so a connection or query failure is raised from this
     * constructor.
     */
    public HiveJDBCCatalogSchemaOnlyMetadataSource(
        ILogger in_logger,
        Map<MetadataSourceColumnTag, String> in_literalRestrictions,
        ArrayList<String> in_restrictionPatterns,
        ArrayList<IFilter> in_filters,
        IHiveClient in_client,
        HiveJDBCSettings in_hiveJDBCSettings,
        HiveJDBCStatement in_statement)  throws ErrorException
    {
        LogUtilities.logFunctionEntrance(in_logger, in_logger);
        m_logger = in_logger;
        m_hiveClient = in_client;
        m_currentCatalog = null;
        m_statement = in_statement;
        m_literalRestrictions = in_literalRestrictions;
        m_restrictionPatterns = in_restrictionPatterns;
        m_filters = in_filters;
        m_settings = in_hiveJDBCSettings;
        initSchemas();
    }

    @Override
    public void close() {
        LogUtilities.logFunctionEntrance(m_logger);
        // closeCursor here only clears a flag, so the caught exception is not raised by this
        // class's own code.
        try {closeCursor();} catch (ErrorException e) {/*Won't happen*/}
    }

    @Override
    public void closeCursor() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        // Makes hasMoreRows report true again without moving m_currentIndex back.
        m_hasStartedFetch = false;
    }

    @Override
    public boolean getMetadata(MetadataSourceColumnTag MetadataSourceColumnTag, long in_dataOffset, long in_bufferLength,
        DataWrapper in_output) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger, MetadataSourceColumnTag, in_dataOffset, in_bufferLength);

        switch (MetadataSourceColumnTag) {
            case CATALOG_NAME:
                // When multi-catalog is enabled, each row carries its own catalog name; otherwise
                // every row reports the one catalog read from the client in initSchemas.
                return DSITypeUtilities.outputVarCharStringData(m_settings.m_enableMultiCatalog ?
                    m_schemas.get(m_currentIndex).getCatalogName() : m_currentCatalog, in_output, in_dataOffset, in_bufferLength);
            case SCHEMA_NAME:
                // Uses m_currentIndex, which is -1 until moveToNextRow first returns true, so it
                // must not be read before that.
                return DSITypeUtilities.outputVarCharStringData(m_schemas.get(m_currentIndex).getSchemaName(), in_output,
                    in_dataOffset, in_bufferLength);
            default:
            {
                // Columns other than catalog and schema name throw METADATA_COLUMN_NOT_FOUND with
                // the requested tag.
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.METADATA_COLUMN_NOT_FOUND.name(), new String[]
                        {MetadataSourceColumnTag.toString()});
            }
        }
    }

    @Override
    public boolean hasMoreRows() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        // Reports true before the first successful move and false afterwards, not a count of the
        // remaining rows.
        return !m_hasStartedFetch;
    }

    private void initSchemas() throws ErrorException {
        // Set to null by its initializer, so the first and only call from the constructor always
        // fetches.
        if (m_schemas == null) {
            try {
                m_schemas = m_hiveClient.getSchemas(
                    m_literalRestrictions,
                    m_restrictionPatterns,
                    m_statement);
// When multiple catalogs are supported, we will not know the (single) current catalog
                m_currentCatalog = m_hiveClient.getCurrentCatalog();
            }
            catch (Exception e) {
                // A communication link failure is rethrown unchanged so that callers can see it as
                // such, instead of as a generic schema error.
                if (MetadataUtils.checkForCommunicationLinkFailure(e)) {
                    throw (ErrorException) e;
                }
                // Every other failure becomes HIVE_METADATA_SCHEMA_ERR, with the original
                // exception attached as its cause.
                ErrorException toThrow = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.HIVE_METADATA_SCHEMA_ERR.name(),
                    "Metadata Initialization Error");
                toThrow.initCause(e);
                throw toThrow;
            }
        }
    }

    @Override
    public boolean moveToNextRow() {
        LogUtilities.logFunctionEntrance(m_logger);
        // For 3 schemas the index moves -1, 0, 1, 2, and the next call returns false since 2 >= 2;
        // an empty list returns false at once.
        if (m_currentIndex >= m_schemas.size()-1) {
            return false;
        }
        m_currentIndex++;
        if (!m_hasStartedFetch) {
            m_hasStartedFetch = true;
        }
        return true;
    }

    ArrayList<IFilter> m_filters;
    Map<MetadataSourceColumnTag, String> m_literalRestrictions;
    ArrayList<String> m_restrictionPatterns;
    HiveJDBCSettings m_settings;

    private ILogger m_logger;
    private final IHiveClient<?> m_hiveClient;
    private boolean m_hasStartedFetch = false;
    private String m_currentCatalog;
    /**
     * -1 marks the position before the first row.
     */
    private int m_currentIndex = -1;
    private ArrayList<HiveCommonSchemasMetadataSourceRow> m_schemas = null;
    private HiveJDBCStatement m_statement;
}
