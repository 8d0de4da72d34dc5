package com.amazon.impala.sqlengine.dsiext.dataengine.metadata;

import com.amazon.impala.dsi.core.impl.DSIDriver;
import com.amazon.impala.dsi.dataengine.filters.IFilter;
import com.amazon.impala.dsi.dataengine.utilities.DSITypeUtilities;
import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.amazon.impala.dsi.utilities.DSIMessageKey;
import com.amazon.impala.sqlengine.dsiext.dataengine.IMetadataHelper;
import com.amazon.impala.sqlengine.dsiext.dataengine.Identifier;
import com.amazon.impala.sqlengine.dsiext.dataengine.SqlDataEngine;
import com.amazon.impala.sqlengine.dsiext.dataengine.StoredProcedure;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.DatabaseMetaData;
import java.util.List;
import java.util.Map;

/**
 * IMetadataSource implemenation for SQLProcedures ODBC function
 */
public class DSIExtProceduresMetadataSource extends
        DSIExtPartiallyFilteredMetadataSource {

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() {
       LogUtilities.logFunctionEntrance(m_logger);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void closeCursor() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);

        m_curProcedure = null;
        m_curRow = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override 
    public boolean getMetadata(MetadataSourceColumnTag tag, long offset,
                    long length, DataWrapper output) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger, tag, offset, length);

        switch (tag) {
        case CATALOG_NAME:
            return DSITypeUtilities.outputVarCharStringData(
                        m_curRow.getCatalog(), output, offset, length);
        case SCHEMA_NAME:
            return DSITypeUtilities.outputVarCharStringData(
                        m_curRow.getSchema(), output, offset, length);

        case PROCEDURE_NAME:
            return DSITypeUtilities.outputVarCharStringData(
                        m_curRow.getName(), output, offset, length);
        case NUM_INPUT_PARAMS:
            // reserved; null of integer type (4)
            output.setNull(4);
            return false;
        case NUM_OUTPUT_PARAMS:
            // reserved; null of integer type (4)
            output.setNull(4);
            return false;
        case NUM_RESULT_SETS:
            // reserved; null of integer type (4)
            output.setNull(4);
            return false;
        case REMARKS:
            // reserved; null of varchar type (12)
            output.setNull(12);
            return false;
        case PROCEDURE_TYPE:
            assert null != m_curProcedure;
            if (m_curProcedure.hasReturnValue()) {
                output.setSmallInt(DatabaseMetaData.procedureReturnsResult);
            }
            else {
                output.setSmallInt(DatabaseMetaData.procedureNoResult);
            }
            return false;
        case SPECIFIC_NAME:
            // reserved
            return DSITypeUtilities.outputVarCharStringData(
                    "", output, offset, length);

        default:
            throw DSIDriver.s_DSIMessages.createGeneralException(
               DSIMessageKey.INVALID_METADATA_COLUMN_TAG.name(), tag.name());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasMoreRows() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        return hasNextProcedureOrTable();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean moveToNextRow() {
        LogUtilities.logFunctionEntrance(m_logger);
        
        m_curRow = null;
        m_curProcedure = null;
        while (m_curProcedure == null) {
            if ((m_curRow = getNextProcedureOrTable()) == null) {
                return false;
            }
            try {
                m_curProcedure = m_dataEngine.openProcedure(
                                           m_curRow.getCatalog(), 
                                           m_curRow.getSchema(),
                                           m_curRow.getName());
            }
            catch (Exception e) {
                LogUtilities.logWarning(e, m_logger);
                LogUtilities.logWarning("Previous warning was for procedure " + 
                                        m_curRow.toString(), m_logger);
            }
        }
        
        return m_curProcedure != null;
    }
    
    /**
     * Constructs a new source.
     * @param logger The logger used in logging calls to the source.
     * @param columnFilters filters to apply to columns.
     * @param helper The metadata helper used to interact with the metadata DB.
     * @param engine The data engine associated with request
     * @deprecated DSI now has first class support for filters.  Please use
     *             {@link #DSIExtProceduresMetadataSource(ILogger, IMetadataHelper, SqlDataEngine, List)}
     *             instead.
     */
    @Deprecated
    public DSIExtProceduresMetadataSource(ILogger logger, 
                                   Map<MetadataSourceColumnTag, String> columnFilters,
                                   IMetadataHelper helper, SqlDataEngine engine) {
        super(columnFilters, helper, MetadataSourceColumnTag.PROCEDURE_NAME,
                engine.getIsODBC2());
        init(logger, engine);
    }

    /**
     * Constructs a new source.
     * @param logger The logger used in logging calls to the source.
     * @param helper The metadata helper used to interact with the metadata DB.
     * @param engine The data engine associated with request
     */
    public DSIExtProceduresMetadataSource(
                        ILogger logger, IMetadataHelper helper, 
                        SqlDataEngine engine, List<IFilter> filters) {
        super(helper, MetadataSourceColumnTag.PROCEDURE_NAME,
                engine.getIsODBC2(), filters);
        init(logger, engine);
    }

    //
    //  Implementation
    //

    private void init(ILogger logger, SqlDataEngine engine) {
        m_logger = logger;
        m_dataEngine = engine;
    }

    //
    //  Data members
    //

    private SqlDataEngine m_dataEngine;
    private ILogger m_logger;

    private Identifier m_curRow = null;
    private StoredProcedure m_curProcedure = null;
}
