/*
 * Serves a single-column result of catalog names, fetched from the Hive client once when the
 * source is built and then read through a forward-only cursor. The caller advances with
 * moveToNextRow and reads the catalog name at the current position with getMetadata. The cursor
 * index starts before the first row, and the started-fetch flag is what hasMoreRows reports on.
 */
package com.amazon.impala.hivecommon.dataengine.metadata;

import com.amazon.impala.dsi.dataengine.interfaces.IMetadataSource;
import com.amazon.impala.dsi.dataengine.utilities.DSITypeUtilities;
import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.amazon.impala.hivecommon.api.IHiveClient;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.amazon.impala.hivecommon.core.HiveJDBCStatement;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.List;

/**
 * Metadata source used to filter metadata from the Catalogs function on the IHiveClient interface
 */
public class HiveJDBCCatalogOnlyMetadataSource implements IMetadataSource {

    /**
     * Catalogs are loaded eagerly here, so a client failure surfaces when the source is
     * constructed rather than on the first fetch.
     */
    public HiveJDBCCatalogOnlyMetadataSource(ILogger in_logger, IHiveClient in_client, HiveJDBCStatement in_statement)
        throws ErrorException {
        LogUtilities.logFunctionEntrance(in_logger, in_logger);
        m_logger = in_logger;
        m_hiveClient = in_client;
        m_catalogs = null;
        m_statement = in_statement;
        initCatalog();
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
        // Makes hasMoreRows report true again; m_currentIndex is left where it is.
        m_hasStartedFetch = false;
    }

    @Override
    public boolean getMetadata(MetadataSourceColumnTag MetadataSourceColumnTag, long in_dataOffset, long in_bufferLength,
        DataWrapper in_output) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger, MetadataSourceColumnTag, in_dataOffset, in_bufferLength);

        // CATALOG_NAME is the only column; any other tag throws METADATA_COLUMN_NOT_FOUND with the
        // tag's name.
        switch (MetadataSourceColumnTag) {
            case CATALOG_NAME:
                // Reads the row at m_currentIndex, so moveToNextRow must have returned true first,
                // since the index starts at -1.
                return DSITypeUtilities.outputVarCharStringData(m_catalogs.get(m_currentIndex),
                    in_output, in_dataOffset, in_bufferLength);
            default:
            {
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.METADATA_COLUMN_NOT_FOUND.name(), new String[]
                        {MetadataSourceColumnTag.toString()});
            }
        }
    }

    @Override
    public boolean hasMoreRows() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        // This reflects only whether a row has been moved to yet, not how many rows remain.
        return !m_hasStartedFetch;
    }

    private void initCatalog() throws ErrorException {
        if (m_catalogs == null) {
            try {
                m_catalogs = m_hiveClient.getCatalogs(m_statement);
            }
            catch (Exception e) {
                // Any failure is wrapped as HIVE_METADATA_CATALOG_ERR, with the original exception
                // kept as the cause.
                ErrorException toThrow = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.HIVE_METADATA_CATALOG_ERR.name(),
                    "Metadata Initialization Error");
                toThrow.initCause(e);
                throw toThrow;
            }
        }
    }

    @Override
    public boolean moveToNextRow() {
        LogUtilities.logFunctionEntrance(m_logger);
        // With 2 catalogs the index goes -1, 0, 1, then stops because 1 >= 1; with none, -1 >= -1
        // stops at once.
        if (m_currentIndex >= m_catalogs.size()-1) {
            return false;
        }
        m_currentIndex++;
        if (!m_hasStartedFetch) {
            m_hasStartedFetch = true;
        }
        return true;
    }

    private ILogger m_logger;
    private final IHiveClient<?> m_hiveClient;
    private boolean m_hasStartedFetch = false;
    private HiveJDBCStatement m_statement;
    private int m_currentIndex = -1;
    private List<String> m_catalogs;
}
