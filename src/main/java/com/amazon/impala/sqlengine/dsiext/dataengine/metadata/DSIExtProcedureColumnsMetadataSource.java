/*
 * Serves the rows of a procedure-columns metadata result: one row per parameter and per result-set
 * column of each procedure that the inherited procedure filtering yields. hasMoreRows drives the
 * walk. It asks the base class for the next procedure identifier and opens it through the data
 * engine, skipping identifiers that open to null. It then walks that procedure's parameters, and
 * after them its current result metadata columns, through one ParamOrColumnIterator. getMetadata
 * reads the current row from that iterator and the current procedure, so it is only meaningful
 * after moveToNextRow has returned true. The nextRowLoaded flag lets hasMoreRows and moveToNextRow
 * share state, so a row positioned by hasMoreRows is not skipped.
 */
package com.amazon.impala.sqlengine.dsiext.dataengine.metadata;

import com.amazon.impala.dsi.core.impl.DSIDriver;
import com.amazon.impala.dsi.dataengine.filters.IFilter;
import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.dataengine.utilities.DSITypeUtilities;
import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.amazon.impala.dsi.dataengine.utilities.Nullable;
import com.amazon.impala.dsi.dataengine.utilities.ParameterType;
import com.amazon.impala.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.impala.dsi.dataengine.utilities.TypeUtilities;
import com.amazon.impala.dsi.utilities.DSIMessageKey;
import com.amazon.impala.sqlengine.dsiext.dataengine.IMetadataHelper;
import com.amazon.impala.sqlengine.dsiext.dataengine.Identifier;
import com.amazon.impala.sqlengine.dsiext.dataengine.ProcedureParameterMetadata;
import com.amazon.impala.sqlengine.dsiext.dataengine.SqlDataEngine;
import com.amazon.impala.sqlengine.dsiext.dataengine.StoredProcedure;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * IMetadataSource implementation for implementing the SQLProcedureColumns API.
 */
public class DSIExtProcedureColumnsMetadataSource extends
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
        // Only the engine reference is released here; the current procedure, iterator and
        // loaded-row flag keep their state.
        m_dataEngine = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getMetadata(MetadataSourceColumnTag tag, long offset,
               long length, DataWrapper output) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger, tag, offset, length);

        // Stays false for every tag written with a fixed-size setter; only the string tags replace
        // it with the value returned by outputVarCharStringData, which is given the offset and
        // length to write.
        boolean result = false;
        switch (tag) {
            case CATALOG_NAME:
                result = DSITypeUtilities.outputVarCharStringData(
                        m_curProcedure.getCatalogName(), output, offset, length);
                break;    
            case SCHEMA_NAME:
                result = DSITypeUtilities.outputVarCharStringData(
                        m_curProcedure.getSchemaName(), output, offset, length);
                break;    
            case PROCEDURE_NAME:
                result = DSITypeUtilities.outputVarCharStringData(
                        m_curProcedure.getProcedureName(), output, offset, length);
                break;    
            case COLUMN_NAME:
                result = DSITypeUtilities.outputVarCharStringData(
                        m_curRow.getName(), output, offset, length);
                break;    
            case PROCEDURE_COLUMN_TYPE:
                output.setSmallInt(m_curRow.getType());
                break;
            case DATA_TYPE:
                output.setSmallInt(m_curRow.getDataType());
                break;
            case DATA_TYPE_NAME:
                result = DSITypeUtilities.outputVarCharStringData(
                        m_curRow.getTypeName(), output, offset, length);
                break;    
            case COLUMN_SIZE:
                // Size is computed from both the current type metadata and the declared length of
                // the parameter or column.
                output.setInteger(TypeUtilities.getColumnSize(
                    m_curRow.m_meta, m_curRow.getLength()));
                break;    
            case BUFFER_LENGTH:
                output.setInteger(m_curRow.getBufferLength());
                break;    
            case DECIMAL_DIGITS:
                output.setSmallInt(m_curRow.getDecimalDigits());
                break;    
            case NUM_PREC_RADIX:
                output.setSmallInt(m_curRow.getNumPrecRadix());
                break;    
            case NULLABLE:
                // Reports the position of the Nullable constant within its enum, so the order of
                // those constants is part of this output.
                output.setSmallInt(m_curRow.getNullable().ordinal());
                break;    
            case REMARKS:
                output.setVarChar(m_curRow.getRemarks());
                break;    
            case COLUMN_DEF:
                output.setVarChar(m_curRow.getColumnDef());
                break;    
            case SQL_DATA_TYPE:
                // getSqlDataType returns the concise type, which is converted here to its verbose
                // form.
                output.setSmallInt(TypeUtilities.getVerboseTypeFromConciseType(
                                       m_curRow.getSqlDataType()));
                break;    
            case SQL_DATETIME_SUB:
                output.setSmallInt(m_curRow.getSqlDateTimeSub());
                break;    
            case CHAR_OCTET_LENGTH:
                output.setInteger(m_curRow.getCharOctetLength());
                break;    
            case ORDINAL_POSITION:
                output.setInteger(m_curRow.getOrdinal());
                break;    
            case IS_NULLABLE:
                // Unlike NULLABLE, this column takes the string form returned by
                // Nullable.isNullable().
                result = DSITypeUtilities.outputVarCharStringData(
                        m_curRow.getNullable().isNullable(), 
                        output, offset, length);
                break;
            case IS_RESULT_SET:
                // Parameters report false and result-set columns true, depending on which list the
                // iterator is currently walking.
                output.setBoolean(!m_curRow.m_isParam);
                break;    
            case USER_DATA_TYPE:
                output.setSmallInt(0);
                break;    
            case SPECIFIC_NAME:
                result = DSITypeUtilities.outputVarCharStringData(
                        "", output, offset, length);
                break;    
            default:
                throw DSIDriver.s_DSIMessages.createGeneralException(
               DSIMessageKey.INVALID_METADATA_COLUMN_TAG.name(), tag.name());
        }

        return result;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasMoreRows() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);

        boolean result = false;
        // A row is available when an earlier call already loaded one, or when the iterator can
        // advance; otherwise the current list is exhausted and the next list must be chosen.
        if (!nextRowLoaded && !m_curRow.moveToNext()) {
            // The parameters of the current procedure are done, so the same procedure's result
            // columns are walked next; a null column list gives a null iterator, which counts as
            // empty.
            if (m_curRow.m_isParam) {
                assert null != m_curProcedure;
                List<IColumn> columns = m_curProcedure.getCurrentResultMetadata();
                m_curRow.fromColumns(columns);
                // Recursing retries with the new list; if that list is empty too, the call falls
                // into the branch below and moves on to the next procedure.
                result = hasMoreRows();
            }
            else {
                // The columns are done, or nothing has been loaded yet because the iterator starts
                // in column mode with no list, so the search moves to the next procedure.
                m_curProcedure = null;
                Identifier curId;
                // Identifiers for which openProcedure returns null are skipped; the loop ends when
                // the base class has no more identifiers, which leaves m_curProcedure null.
                while (null == m_curProcedure) {
                    if (null == (curId = super.getNextProcedureOrTable())) {
                        result = false;
                        break;
                    }
                    m_curProcedure = m_dataEngine.openProcedure(curId.getCatalog(), 
                                                                curId.getSchema(),
                                                                curId.getName());
                }
                if (null != m_curProcedure) {
                    List<ProcedureParameterMetadata> params =
                        m_curProcedure.getParameters();
                    // Each procedure starts with its parameters. The recursion depth grows by two
                    // for each procedure that has neither parameters nor result columns passing
                    // the name filter.
                    m_curRow.fromParams(params);
                    result = hasMoreRows();
                }
            }
        }
        else {
            // Marking the row as loaded makes repeated hasMoreRows calls return true without
            // advancing, until moveToNextRow consumes the row.
            result = true;
            nextRowLoaded = true;
        }
        
        return result;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean moveToNextRow() {
        LogUtilities.logFunctionEntrance(m_logger);

        // If hasMoreRows already positioned a row, that row becomes current and no advance is
        // needed.
        boolean result = nextRowLoaded;
        if (!nextRowLoaded) {
            // hasMoreRows may throw; the error is logged and the call is repeated until it returns
            // a value.
            while (true) {
                try {
                    result = hasMoreRows();
                    break;
                }
                catch (ErrorException e) {
                    LogUtilities.logError(e, m_logger);
                }
            }
        }
        // Clearing the flag makes the following hasMoreRows call advance past the row that is now
        // current.
        nextRowLoaded = false;
        
        return result;
    }
    
    /**
     * Constructs a new source.
     * @param logger The logger used in logging calls to the source.
     * @param columnFilters filters to apply to columns.
     * @param helper The metadata helper used to interact with the metadata DB.
     * @param engine The data engine associated with request
     * @deprecated DSI now has first class support for filters.
     *             Please use {@link #DSIExtProcedureColumnsMetadataSource(ILogger, Map, IMetadataHelper, SqlDataEngine, List)}
     *             instead.
     */
    @Deprecated
    public DSIExtProcedureColumnsMetadataSource(ILogger logger, 
                                   Map<MetadataSourceColumnTag, String> columnFilters,
                                   IMetadataHelper helper, SqlDataEngine engine) {
        // This constructor passes the string filter map to the base class; in both constructors,
        // init still reads the COLUMN_NAME entry from the map.
        super(columnFilters, helper, MetadataSourceColumnTag.PROCEDURE_NAME,
              engine.getIsODBC2());
        init(logger, columnFilters, engine);
    }

    /**
     * Constructs a new source.
     * @param logger The logger used in logging calls to the source.
     * @param columnFilters Map of columns to filter names to apply to columns.
     * @param helper The metadata helper used to interact with the metadata DB.
     * @param engine The data engine associated with request
     */
    public DSIExtProcedureColumnsMetadataSource(ILogger logger,
                                   Map<MetadataSourceColumnTag, String> columnFilters,
                                   IMetadataHelper helper, SqlDataEngine engine,
                                   List<IFilter> filters) {
        super(helper, MetadataSourceColumnTag.PROCEDURE_NAME,
              engine.getIsODBC2(), filters);
        init(logger, columnFilters, engine);
    }

    private void init(ILogger logger, 
                     Map<MetadataSourceColumnTag, String> columnFilters,
                      SqlDataEngine engine) {
        m_logger = logger;
        m_dataEngine = engine;
        // Only the COLUMN_NAME filter is kept, as an exact match on parameter or column names; a
        // missing entry gives null, which lets every name through.
        m_curRow = new ParamOrColumnIterator(columnFilters.get(
                           MetadataSourceColumnTag.COLUMN_NAME));
        
    }
    
    /**
     * Private helper class to provide field access a single object that can
     * either be a param or column iterator, as well as field accessors to make
     * retrieving column metadata easier in the getMetadata() function above.
     */
    private final class ParamOrColumnIterator {
 
        ParamOrColumnIterator(String columnNameFilter) {
            m_filter = columnNameFilter;
        }

        /**
         * Switches to result-set column mode. The ordinal restarts at 0, and moveToNext adds one
         * before returning, so the first column gets ordinal 1.
         */
        void fromColumns(List<IColumn> columns) {
            m_iterator = null == columns ? null : columns.iterator();
            m_isParam = false;
            m_ordinal = 0;
            m_param = null;
        }

        /**
         * Switches to parameter mode. The ordinal restarts at 0, or at -1 when the first parameter
         * is the return value, because moveToNext adds one before returning: the return value then
         * gets 0 and the next parameter gets 1.
         */
        void fromParams(List<ProcedureParameterMetadata> params) {
           m_iterator = null == params ? null : params.iterator();
           m_isParam = true;
           m_ordinal = 0;
           if (null != params && !params.isEmpty()) {
               if (params.get(0).getParameterType() == 
                   ParameterType.RETURN_VALUE) {
                   // ordinal position 0 for the return value
                   m_ordinal = -1;   
               }
           }
           m_col = null;
        }

        /**
         * Helper function to implement iterator-style access to move the
         * current row to the next one
         * @post current row holds the item accessible by named getters
         */
        boolean moveToNext() {
            // The ordinal advances for every item, including items the name filter rejects, so
            // ordinals keep the position in the full list; with the filter "b" over the parameters
            // a and b, the row for b has ordinal 2.
            while (null != m_iterator && m_iterator.hasNext()) {
                if (m_isParam) {
                    m_param = (ProcedureParameterMetadata)m_iterator.next();
                    m_meta = m_param.getTypeMetadata();
                }
                else {
                    m_col = (IColumn)m_iterator.next();
                    m_meta = m_col.getTypeMetadata();
                }
                m_ordinal++;

                // filter based on name before returning
                if (null == m_filter || m_filter.equals(getName())) {
                    return true;
                }
            }
            // On exhaustion all row state is cleared, so no getter may be called until the next
            // successful move.
            m_iterator = null;
            m_col = null;
            m_param = null;
            m_meta = null;
            return false;
        }

        String getName() { 
            return m_isParam ? m_param.getName() : m_col.getName(); 
        }
        short getType() { 
            // parameters report their own type; result set columns use 3
            return m_isParam ? (short) m_param.getParameterType().getIntValue() : 3; 
        }
        int getDataType() { 
            return m_meta.getType(); 
        }
        String getTypeName() { 
            return m_meta.getTypeName(); 
        }
        
        int getPrecision() {
            return m_meta.getPrecision();
        }
        
        long getLength() {
            return m_isParam ? m_param.getColumnLength() : m_col.getColumnLength();
        }

        int getSize() throws ErrorException { 
            return (int)TypeUtilities.getColumnSize(m_meta, getLength());
        }

        long getBufferLength() {
            // if the column is character or binary data, always
            // return the length send to the client
            if(m_meta.isCharacterOrBinaryType()) {
                return getCharOctetLength();
            }
            // otherwise return the maximum number of bytes
            // send to the client for this type
            return TypeUtilities.getSizeInBytes(m_meta.getType());
        }
        

        /**
         * Time, timestamp and interval types report their precision, exact numerics their scale,
         * and integers 0; any other type keeps -1 and returns null. So a decimal with scale 2
         * gives 2 and a character type gives null.
         */
        Integer getDecimalDigits() { 
            short result = -1;
            // 92 and 93 are the time and timestamp type codes
            if (m_meta.isIntervalType()
                || 92 == m_meta.getType()
                || 93 == m_meta.getType()
            ) {
                result = m_meta.getPrecision();
            }
            else if (m_meta.isExactNumericType()) {
                result = m_meta.getScale();
            }
            else if (m_meta.isIntegerType()) {
                result = 0;
            }
            return result < 0 ? null : (int)result; 
        }

        /**
         * Integer and exact numeric types use radix 10, approximate numeric types radix 2, and
         * every other type yields null.
         */
        Integer getNumPrecRadix() {
            int result = -1;

            if (m_meta.isIntegerType() || m_meta.isExactNumericType()) {
                result = 10;
            }
            else if (m_meta.isApproximateNumericType()) {
                result = 2;
            }
            
            return result < 0 ? null : result;
        }
        
        long getScale() { 
            return (long)m_meta.getScale(); 
        }

        Nullable getNullable() { 
            return m_isParam ? m_param.getNullable() 
                             : m_col.getNullable(); 
        }

        String getRemarks() { 
            return null; 
        }

        String getColumnDef() { 
            return null; 
        }

        int getSqlDataType() {
            return getDataType(); 
        }

        Integer getSqlDateTimeSub() {
            // get the sub code for the column.
            int conciseType = getDataType();
            short subCode = TypeUtilities.getIntervalCodeFromConciseType(conciseType);
           
            // An interval code of 0 means the type has no datetime subcode, which is reported as
            // null.
            return subCode==0 ? null : (int)subCode;
        }

        Long getCharOctetLength() { 
            long result = -1;
            long byteCount = 1;
            // Types that are neither character nor binary keep -1, which stays negative after
            // scaling and is returned as null.
            if (m_meta.isCharacterOrBinaryType()) {
                result = getLength();
            }
            
            // if the type is a wide character type (-8, -9, -10) set the
            // byte count to two.
            short isRepUnicode = m_meta.getType();
            if ((-8 == isRepUnicode)  
                || (-9 == isRepUnicode)
                || (-10 == isRepUnicode)) {
                byteCount = 2;
            }

            // calculate the result for nChar using the byte count above.
            result *= byteCount;
            
            return result < 0 ? null : result;
        }

        int getOrdinal() {
            return m_ordinal;
        }

        /**
         * m_isParam starts false with no iterator, so the first hasMoreRows call finds column mode
         * already exhausted and fetches the first procedure.
         */
        boolean m_isParam = false;
        Iterator<?> m_iterator = null;
        IColumn m_col = null;
        ProcedureParameterMetadata m_param = null;
        TypeMetadata m_meta = null;
        /**
         * fromParams and fromColumns overwrite this before any row is read.
         */
        int m_ordinal = -1;
        String m_filter = null;
    }

    //
    //  Data members
    //

    private SqlDataEngine m_dataEngine;
    private ILogger m_logger;

    /**
     * The procedure whose parameters and columns m_curRow walks; it is null once the walk has
     * moved past that procedure's result columns and no further procedure opens.
     */
    private StoredProcedure m_curProcedure = null;
    private ParamOrColumnIterator m_curRow;
    /**
     * Set by hasMoreRows once a row is positioned but not yet consumed; cleared by moveToNextRow.
     */
    private boolean nextRowLoaded = false;
}
