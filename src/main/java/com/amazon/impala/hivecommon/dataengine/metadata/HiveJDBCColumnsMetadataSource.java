/*
 * Builds the getColumns result once, in the constructor. It fetches column descriptions through
 * MetadataUtils.GetColumns, keeps only those whose catalog, schema, table and column names pass
 * every matching filter, and stores them in the inherited row list. Callers then step through the
 * rows with the base class cursor and ask getMetadata for one field of the current row per call.
 * Fields that depend on the type, such as size, decimal digits and radix, are derived from the
 * column's TypeMetadata. The client passed in is kept so buffer lengths can be computed during
 * those later reads.
 */
package com.amazon.impala.hivecommon.dataengine.metadata;

import com.amazon.impala.dsi.dataengine.filters.IFilter;
import com.amazon.impala.dsi.dataengine.utilities.DSITypeUtilities;
import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.amazon.impala.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.impala.dsi.dataengine.utilities.TypeUtilities;
import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.api.IHiveClient;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.amazon.impala.hivecommon.core.HiveJDBCStatement;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The source of getColumns: the columns of the tables that match the restrictions, with the filters applied.
 */
public class HiveJDBCColumnsMetadataSource extends HiveJDBCRowListMetadataSource<HiveCommonColumnMetadata>
{
    /**
     * Kept only for the buffer-size lookups in getMetadata; the constructor itself uses the client
     * argument directly.
     */
    private final IHiveClient<?> m_client;

    /**
     * Constructor; reads the columns.
     *
     * @param logger the logger.
     * @param restrictions the restrictions by column, or null.
     * @param patterns the restriction patterns (catalog, schema, table, column), or null.
     * @param filters the filters, or null.
     * @param client the client.
     * @param settings the connection settings.
     * @param statement the statement.
     * @throws ErrorException if the columns cannot be read.
     */
    public HiveJDBCColumnsMetadataSource(ILogger logger, Map<MetadataSourceColumnTag, String> restrictions,
        ArrayList<String> patterns, ArrayList<IFilter> filters, IHiveClient client, HiveJDBCSettings settings,
        HiveJDBCStatement statement) throws ErrorException
    {
        super(logger);
        LogUtilities.logFunctionEntrance(logger, restrictions, patterns);
        m_client = client;
        // A null restrictions map becomes an empty one, so GetColumns always receives a map; a
        // given map is passed on as is.
        Map<MetadataSourceColumnTag, String> cols = (null == restrictions)
            ? new HashMap<MetadataSourceColumnTag, String>() : restrictions;
        // The same non-null filter list goes both to GetColumns and to the name checks below.
        ArrayList<IFilter> allFilters = (null == filters) ? new ArrayList<IFilter>() : filters;
        List<HiveCommonColumnMetadata> columns;
        try
        {
            columns = MetadataUtils.GetColumns(cols, patterns, allFilters, client, settings, statement, logger);
        }
        catch (ErrorException e)
        {
            // A lost connection is rethrown unchanged so callers still see the link failure. Any
            // other error is wrapped in a metadata result-set error that carries the original
            // message and has the original exception as its cause; String.valueOf turns a null
            // message into the text "null".
            if (MetadataUtils.checkForCommunicationLinkFailure(e))
            {
                throw e;
            }
            ErrorException err = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.HIVE_METADATA_RESULTSET_ERR.name(), String.valueOf(e.getMessage()));
            err.initCause(e);
            throw err;
        }
        for (HiveCommonColumnMetadata column : columns)
        {
            // The four checks are joined with &&, so a column is kept only if every filter on each
            // of those tags accepts its value; a tag with no filters always passes.
            if (passes(allFilters, MetadataSourceColumnTag.CATALOG_NAME, column.getCatalogName())
                && passes(allFilters, MetadataSourceColumnTag.SCHEMA_NAME, column.getSchemaName())
                && passes(allFilters, MetadataSourceColumnTag.TABLE_NAME, column.getTableName())
                && passes(allFilters, MetadataSourceColumnTag.COLUMN_NAME, column.getName()))
            {
                m_rows.add(column);
            }
        }
    }

    @Override
    public boolean getMetadata(MetadataSourceColumnTag tag, long offset, long maxSize, DataWrapper data)
        throws ErrorException
    {
        // Reads the row the cursor points at, so moveToNextRow must have been called first.
        HiveCommonColumnMetadata column = current();
        TypeMetadata type = column.getTypeMetadata();
        // String fields return what outputVarCharStringData reports for the offset and maxSize
        // window; fixed-size fields set the wrapper, break, and reach the final return false.
        switch (tag)
        {
            case CATALOG_NAME:
                return DSITypeUtilities.outputVarCharStringData(column.getCatalogName(), data, offset, maxSize);
            case SCHEMA_NAME:
                return DSITypeUtilities.outputVarCharStringData(column.getSchemaName(), data, offset, maxSize);
            case TABLE_NAME:
                return DSITypeUtilities.outputVarCharStringData(column.getTableName(), data, offset, maxSize);
            case COLUMN_NAME:
                return DSITypeUtilities.outputVarCharStringData(column.getName(), data, offset, maxSize);
            case DATA_TYPE:
                data.setSmallInt(type.getType());
                break;
            case DATA_TYPE_NAME:
                return DSITypeUtilities.outputVarCharStringData(type.getTypeName(), data, offset, maxSize);
            case COLUMN_SIZE:
                // Column size comes from the type together with the column's own stored length.
                data.setInteger(TypeUtilities.getColumnSize(type, column.getColumnLength()));
                break;
            case BUFFER_LENGTH:
                // BUFFER_LENGTH and CHAR_OCTET_LENGTH both use this client-dependent size.
                data.setInteger(MetadataUtils.getBufferSize(column, m_client));
                break;
            case DECIMAL_DIGITS:
                // Exact numeric and TIMESTAMP types report their scale, other integer types report
                // 0, and all other types get SQL NULL. The scale test runs first, so a type that
                // matches both tests reports its scale.
                if (type.isExactNumericType() || Types.TIMESTAMP == type.getType())
                {
                    data.setSmallInt(type.getScale());
                }
                else if (type.isIntegerType())
                {
                    data.setSmallInt(0);
                }
                else
                {
                    data.setNull(Types.SMALLINT);
                }
                break;
            case NUM_PREC_RADIX:
                // Approximate types are checked first and report radix 2; the remaining number
                // types report 10, and non-numeric types get NULL.
                if (type.isApproximateNumericType())
                {
                    data.setSmallInt(2);
                }
                else if (TypeUtilities.isNumberType(type.getType()))
                {
                    data.setSmallInt(10);
                }
                else
                {
                    data.setNull(Types.SMALLINT);
                }
                break;
            case NULLABLE:
                data.setSmallInt(column.getNullable().getIntValue());
                break;
            case REMARKS:
                return DSITypeUtilities.outputVarCharStringData(column.getComment(), data, offset, maxSize);
            case SQL_DATA_TYPE:
                data.setSmallInt(TypeUtilities.getVerboseTypeFromConciseType(type.getType()));
                break;
            case SQL_DATETIME_SUB:
                // An interval code of 0 is reported as NULL rather than as a zero subcode.
                short sub = TypeUtilities.getIntervalCodeFromConciseType(type.getType());
                if (0 == sub)
                {
                    data.setNull(Types.SMALLINT);
                }
                else
                {
                    data.setSmallInt(sub);
                }
                break;
            case CHAR_OCTET_LENGTH:
                // Only character and binary types get an octet length, equal to the buffer size;
                // all other types get NULL.
                if (type.isCharacterOrBinaryType())
                {
                    data.setInteger(MetadataUtils.getBufferSize(column, m_client));
                }
                else
                {
                    data.setNull(Types.INTEGER);
                }
                break;
            case ORDINAL_POSITION:
                data.setInteger(column.getOrdinalPosition());
                break;
            case IS_NULLABLE:
                // IS_NULLABLE takes the text form of the nullability, while NULLABLE above uses
                // its integer form.
                return DSITypeUtilities.outputVarCharStringData(column.getNullable().isNullable(), data, offset, maxSize);
            case IS_AUTOINCREMENT:
                return DSITypeUtilities.outputVarCharStringData(column.isAutoUnique() ? "YES" : "NO", data, offset,
                    maxSize);
            case IS_GENERATEDCOLUMN:
                // Always an empty string, whatever the column.
                return DSITypeUtilities.outputVarCharStringData("", data, offset, maxSize);
            case USER_DATA_TYPE:
                // Same concise type code as DATA_TYPE.
                data.setSmallInt(type.getType());
                break;
            default:
                // Any tag without its own case gets a NULL VARCHAR.
                data.setNull(Types.VARCHAR);
                break;
        }
        return false;
    }
}
