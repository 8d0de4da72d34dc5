/*
 * Reports one row per column of every table that passes the catalog, schema and table filters held
 * by the parent class, with the fields a columns metadata query asks for. The parent walks the
 * helper's tables. moveToNextTable opens each table read-only through the SqlDataEngine and keeps
 * its select columns, and m_currentColumnIndex then steps through them. moveToNextRow and
 * hasMoreRows look first at the remaining columns of the current table and only then at the
 * parent's next table, so moveToNextRow passes over tables that have no columns or fail to open.
 * getMetadata derives each field from the IColumn and its TypeMetadata at the current position.
 */
package com.amazon.impala.sqlengine.dsiext.dataengine.metadata;

import com.amazon.impala.dsi.core.impl.DSIDriver;
import com.amazon.impala.dsi.dataengine.filters.IFilter;
import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.dataengine.interfaces.IResultSet;
import com.amazon.impala.dsi.dataengine.utilities.DSITypeUtilities;
import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.amazon.impala.dsi.dataengine.utilities.Nullable;
import com.amazon.impala.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.impala.dsi.dataengine.utilities.TypeUtilities;
import com.amazon.impala.dsi.utilities.DSIMessageKey;
import com.amazon.impala.sqlengine.dsiext.dataengine.IMetadataHelper;
import com.amazon.impala.sqlengine.dsiext.dataengine.Identifier;
import com.amazon.impala.sqlengine.dsiext.dataengine.OpenTableType;
import com.amazon.impala.sqlengine.dsiext.dataengine.SqlDataEngine;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.List;
import java.util.Map;

/**
 * MetadataSource for columns metadata.
 */
public class DSIExtColumnsMetadataSource extends DSIExtPartiallyFilteredMetadataSource
{
    private ILogger m_logger;

    private SqlDataEngine m_dataEngine;
    /**
     * Zero-based position in m_currentColumns; it is set to -1 when a table is loaded, so the next
     * increment lands on that table's first column.
     */
    private int m_currentColumnIndex;
    /**
     * Columns of the table being read. It is null before the first table, after closeCursor and
     * once no tables remain.
     */
    private List<? extends IColumn> m_currentColumns;

    /**
     * This contructor is deprecated, use the constructor with a <code>List&lt;IFilter&gt;</code> argument instead
     */
    @Deprecated
    public DSIExtColumnsMetadataSource(
            ILogger logger,
            Map<MetadataSourceColumnTag, String> metadataIdentifiers,
            IMetadataHelper metadataHelper,
            SqlDataEngine dataEngine)
    {
        // TABLE_NAME makes the parent walk tables instead of procedures; dataEngine is read here
        // for its ODBC 2 flag before init stores it.
        super(metadataIdentifiers, metadataHelper, MetadataSourceColumnTag.TABLE_NAME, dataEngine.getIsODBC2());
        init(logger, dataEngine);
    }

    /**
     * Constructor
     *
     * @param logger the logger
     * @param metadataHelper the metadata helper
     * @param dataEngine the data engine
     * @param passdownFilters the filters, may be empty, must be non-null
     */
    public DSIExtColumnsMetadataSource(
            ILogger logger,
            IMetadataHelper metadataHelper,
            SqlDataEngine dataEngine,
            List<IFilter> passdownFilters
            )
    {
        super(metadataHelper, MetadataSourceColumnTag.TABLE_NAME, dataEngine.getIsODBC2(), passdownFilters);
        init(logger, dataEngine);
    }

    @Override
    public void close()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Closing only drops the current column list; the parent's table iteration is not reset.
        closeCursor();
    }

    @Override
    public void closeCursor()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        m_currentColumns = null;
    }

    @Override
    public boolean getMetadata(MetadataSourceColumnTag columnTag, long startIndex,
            long lengthOrPrecision, DataWrapper dataWrapper) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, columnTag, startIndex, lengthOrPrecision);

        // No row is current until moveToNextRow has returned true; before that, m_currentColumns
        // is null or the index is -1, and this lookup fails.
        IColumn column = m_currentColumns.get(m_currentColumnIndex);

        switch (columnTag)
        {
            case CATALOG_NAME:
                return DSITypeUtilities.outputVarCharStringData(
                    column.getCatalogName(), dataWrapper, startIndex, lengthOrPrecision);

            case SCHEMA_NAME:
                return DSITypeUtilities.outputVarCharStringData(
                    column.getSchemaName(), dataWrapper, startIndex, lengthOrPrecision);

            case TABLE_NAME:
                return DSITypeUtilities.outputVarCharStringData(
                    column.getTableName(), dataWrapper, startIndex, lengthOrPrecision);

            case COLUMN_NAME:
                return DSITypeUtilities.outputVarCharStringData(
                    column.getName(), dataWrapper, startIndex, lengthOrPrecision);

            case DATA_TYPE: // The type corresponding to the concise type for this column
                // The concise type goes through the parent's normalization, which passes the
                // engine's ODBC 2 flag to TypeUtilities.
                dataWrapper.setSmallInt(NormalizeDateTimeTypeForODBC2(column.getTypeMetadata().getType()));
                break;
    
            case DATA_TYPE_NAME: // The type name
                return DSITypeUtilities.outputVarCharStringData(
                    column.getTypeMetadata().getTypeName(), dataWrapper, startIndex, lengthOrPrecision);

            case COLUMN_SIZE:
                {
                    // getColumnSize gives a long, which is narrowed to int here.
                    int size = (int) TypeUtilities.getColumnSize(column.getTypeMetadata(), column.getColumnLength());
                    dataWrapper.setInteger(size);
                }
                break;

            case BUFFER_LENGTH:
                {
                    long bufferLength;

                    TypeMetadata typeMetadata = column.getTypeMetadata();
                    short conciseType = typeMetadata.getType();

                    // SQL_WCHAR, SQL_WVARCHAR, SQL_WLONGVARCHAR
                    if (-8 == conciseType ||
                        -9 == conciseType ||
                        -10 == conciseType)
                    {
                        // Wide character types count two bytes per character, so a column of
                        // length 10 reports 20.
                        bufferLength = 2 * column.getColumnLength();
                    }
                    else
                    {
                        if (typeMetadata.isCharacterOrBinaryType())
                        {
                            bufferLength = column.getColumnLength();
                        }
                        else
                        {
                            // Types that are neither wide nor character or binary report the byte
                            // size of their concise type, not the column length.
                            bufferLength = TypeUtilities.getSizeInBytes(conciseType);
                        }
                    }

                    dataWrapper.setInteger(bufferLength);
                }
                break;

            case DECIMAL_DIGITS:
                {
                    TypeMetadata typeMetadata = column.getTypeMetadata();

                    // SQL_TYPE_TIME, SQL_TYPE_TIMESTAMP
                    if (typeMetadata.isIntervalType()
                            || 92 == typeMetadata.getType()
                            || 93 == typeMetadata.getType())
                    {
                        dataWrapper.setSmallInt(typeMetadata.getPrecision()); //  Return the precision
                    }
                    else if (typeMetadata.isExactNumericType())
                    {
                        dataWrapper.setSmallInt(typeMetadata.getScale());
                    }
                    else if (typeMetadata.isIntegerType())
                    {
                        dataWrapper.setSmallInt(0);
                    }
                    else
                    {
                        dataWrapper.setNull(5); // SMALLINT
                    }
                }
                break;

            case NUM_PREC_RADIX:
                {
                    TypeMetadata typeMetadata = column.getTypeMetadata();

                    // Stays null for non-numeric types, and that null is what is passed to
                    // setSmallInt. Integer and exact numeric types use radix 10 and approximate
                    // numeric types use radix 2.
                    Integer base = null;

                    if (typeMetadata.isIntegerType() || typeMetadata.isExactNumericType())
                    {
                        base = 10;
                    }
                    else if (typeMetadata.isApproximateNumericType())
                    {
                        base = 2;
                    }

                    dataWrapper.setSmallInt(base);
                }
                break;

            case NULLABLE:
                // The value is the ordinal of the Nullable enum, so it depends on the order in
                // which Nullable declares its constants.
                dataWrapper.setSmallInt(column.getNullable().ordinal());
                break;

            case REMARKS:
                dataWrapper.setNull(12); // VARCHAR; NULL, column descriptions are not captured.
                break;

            case COLUMN_DEF:   // This metadata source uses NULL, which implies unknown
                dataWrapper.setNull(12); // VARCHAR
                break;

            case SQL_DATA_TYPE:
                dataWrapper.setSmallInt(
                    TypeUtilities.getVerboseTypeFromConciseType(column.getTypeMetadata().getType()));
                break;

            case SQL_DATETIME_SUB:
                {
                    TypeMetadata typeMetadata = column.getTypeMetadata();
                    // The interval code is derived from the concise type, and 0 marks types that
                    // have none.
                    short sqlDateTimeSub = TypeUtilities.getIntervalCodeFromConciseType(typeMetadata.getType());
                    if (0 == sqlDateTimeSub) // Non datetime and interval types have a NULL DATETIME_SUB value
                    {
                        dataWrapper.setNull(5); // SMALLINT
                    }
                    else
                    {
                        dataWrapper.setSmallInt(sqlDateTimeSub);
                    }
                }
                break;

            case CHAR_OCTET_LENGTH:
                {
                    TypeMetadata typeMetadata = column.getTypeMetadata();

                    short conciseType = typeMetadata.getType();

                    // SQL_WCHAR, SQL_WVARCHAR, SQL_WLONGVARCHAR
                    if (-8 == conciseType ||
                        -9 == conciseType ||
                        -10 == conciseType)
                    {
                        dataWrapper.setInteger(2 * column.getColumnLength());
                    }
                    else if (typeMetadata.isCharacterOrBinaryType())
                    {
                        dataWrapper.setInteger(column.getColumnLength());
                    }
                    else
                    {
                        dataWrapper.setNull(4); // INTEGER
                    }
                }
                break;

            case ORDINAL_POSITION:
                // The index counts from 0 and ORDINAL_POSITION counts from 1, so the first column
                // reports 1.
                dataWrapper.setInteger(m_currentColumnIndex + 1);
                break;

            case IS_NULLABLE:
                return DSITypeUtilities.outputVarCharStringData(nullableToIsNullable(column.getNullable()), dataWrapper, startIndex, lengthOrPrecision);

            case USER_DATA_TYPE:
                dataWrapper.setSmallInt(0);
                break;
                
            case IS_AUTOINCREMENT:
            {
                // Maps isAutoUnique straight to YES or NO, with no unknown case.
                return DSITypeUtilities.outputVarCharStringData(column.isAutoUnique() ? "YES" : "NO", dataWrapper, startIndex, lengthOrPrecision);
            }

            case IS_GENERATEDCOLUMN:
                return DSITypeUtilities.outputVarCharStringData("", dataWrapper, startIndex, lengthOrPrecision);

            default:
                throw DSIDriver.s_DSIMessages.createGeneralException(
                    DSIMessageKey.INVALID_METADATA_COLUMN_TAG.name(), columnTag.name());
        }

        // The cases that write a value into dataWrapper and break end here with false; only the
        // string cases return the result of outputVarCharStringData.
        return false;
    }

    @Override
    public boolean hasMoreRows()
    {
        LogUtilities.logFunctionEntrance(m_logger);

        // True if the current table has a column after the current one, or else if the parent
        // finds another table passing the filters. The parent caches that table, so this check
        // does not consume it before the next moveToNextTable.
        return (null != m_currentColumns && m_currentColumnIndex < m_currentColumns.size() - 1)
            || // Try next table
            hasNextProcedureOrTable();
    }

    @Override
    public boolean moveToNextRow()
    {
        LogUtilities.logFunctionEntrance(m_logger);

        // Each pass first tries the next column of the current table; when those run out,
        // moveToNextTable loads another table with the index at -1 and the loop retries. A table
        // with 0 columns fails the test because -1 < -1 is false, so the loop moves on. With 3
        // columns the index goes -1, 0, 1, 2 before the next table is loaded.
        do
        {
            if (null != m_currentColumns && m_currentColumnIndex < m_currentColumns.size() - 1)
            {
                ++m_currentColumnIndex;
                return true;
            }
        }
        while (moveToNextTable());

        return false;
    }

    private boolean moveToNextTable()
    {
        LogUtilities.logFunctionEntrance(m_logger);

        Identifier identifier;

        // Identifiers arrive from the parent already filtered, and null means no table is left.
        while (null != (identifier = getNextProcedureOrTable()))
        {
            try
            {
                // The object openTable returns is cast to IResultSet to reach its select columns;
                // an exception from the open or the cast is caught below like any other.
                m_currentColumns =
                    ((IResultSet) m_dataEngine.openTable(
                        identifier.getCatalog(), 
                        identifier.getSchema(), 
                        identifier.getName(), 
                            OpenTableType.READ_ONLY)
                    ).getSelectColumns();
                    
                m_currentColumnIndex = -1;
                return true;
            }
            catch (Exception ex)
            {
                // A table that throws on open is logged with its identifier and skipped, so the
                // listing goes on with the next table.
                LogUtilities.logWarning(ex, m_logger);
                LogUtilities.logWarning("Previous warning was for table " + identifier.toString(), m_logger);
            }
        }

        // Clearing the list makes the column checks in hasMoreRows and moveToNextRow false once
        // the tables run out.
        m_currentColumns = null;
        return false;
    }

    /**
     * Converts the nullable flag to the proper ISO nullable.
     */
    private String nullableToIsNullable(Nullable nullable)
    {
        LogUtilities.logFunctionEntrance(m_logger, nullable);

        String ret;

        // NULLABLE gives YES and NO_NULLS gives NO; the checks use ==, so any other value, null
        // included, falls to the last branch.
        if (nullable == Nullable.NULLABLE)
        {
            ret = "YES";
        }
        else if (nullable == Nullable.NO_NULLS)
        {
            ret = "NO";
        }
        else
        {
            ret = "";   // unknown is a zero length string.  Not null.
        }

        return ret;
    }

    /**
     * Stores the fields shared by both constructors. It can only run after super, which is why the
     * constructors read the ODBC 2 flag from dataEngine directly.
     */
    private void init(ILogger logger, SqlDataEngine dataEngine)
    {
        LogUtilities.logFunctionEntrance(logger);

        m_logger = logger;
        m_dataEngine = dataEngine;
    }
}
