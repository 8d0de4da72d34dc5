/*
 * Builds the getTables result in the constructor. It first asks the client for all matching tables
 * in one call. When that call returns null, it lists the matching schemas instead, skips those
 * rejected by a schema-name filter, and gathers the tables of each remaining schema. On either
 * path, a row is kept only if its catalog, schema, table name and table type pass the filters, and
 * getMetadata later serves one field of the current cursor row at a time.
 */
package com.amazon.impala.hivecommon.dataengine.metadata;

import com.amazon.impala.dsi.dataengine.filters.IFilter;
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

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The source of getTables: the tables the server lists for the restrictions (through GetTables, or schema by
 * schema when GetTables is not used), with the filters applied.
 */
public class HiveJDBCTablesMetadataSource extends HiveJDBCRowListMetadataSource<HiveCommonTablesMetadataSourceRow>
{
    /**
     * Constructor; reads the tables.
     *
     * @param logger the logger.
     * @param restrictions the restrictions by column, or null.
     * @param patterns the restriction patterns (catalog, schema, table, table types), or null.
     * @param filters the filters, or null.
     * @param client the client.
     * @param settings the connection settings.
     * @param statement the statement.
     * @throws ErrorException if the tables cannot be read.
     */
    public HiveJDBCTablesMetadataSource(ILogger logger, Map<MetadataSourceColumnTag, String> restrictions,
        ArrayList<String> patterns, ArrayList<IFilter> filters, IHiveClient client, HiveJDBCSettings settings,
        HiveJDBCStatement statement) throws ErrorException
    {
        super(logger);
        LogUtilities.logFunctionEntrance(logger, restrictions, patterns);
        // Null restrictions become an empty map, used for both the table request and the schema
        // request.
        Map<MetadataSourceColumnTag, String> cols = (null == restrictions)
            ? new HashMap<MetadataSourceColumnTag, String>() : restrictions;
        try
        {
            List<HiveCommonTablesMetadataSourceRow> tables = client.getTables(cols, patterns, statement);
            // Only a null list, not an empty one, starts the schema-by-schema path; an empty list
            // simply yields no rows.
            if (null == tables)
            {
                tables = new ArrayList<HiveCommonTablesMetadataSourceRow>();
                ArrayList<HiveCommonSchemasMetadataSourceRow> schemas = client.getSchemas(cols, patterns, statement);
                for (HiveCommonSchemasMetadataSourceRow schema : schemas)
                {
                    // Schemas are filtered before their tables are fetched, so no request is made
                    // for a schema whose tables the schema check below would drop anyway.
                    if (passes(filters, MetadataSourceColumnTag.SCHEMA_NAME, schema.getSchemaName()))
                    {
                        // This per-schema call takes only the catalog and schema names of the
                        // schema row, so on this path table name and type are narrowed only by the
                        // filters below.
                        tables.addAll(client.getTables(schema.getCatalogName(), schema.getSchemaName()));
                    }
                }
            }
            // Rows from both paths go through the same four filter checks, so on the
            // schema-by-schema path the schema name is checked twice.
            for (HiveCommonTablesMetadataSourceRow table : tables)
            {
                if (passes(filters, MetadataSourceColumnTag.CATALOG_NAME, table.getCatalogName())
                    && passes(filters, MetadataSourceColumnTag.SCHEMA_NAME, table.getSchemaName())
                    && passes(filters, MetadataSourceColumnTag.TABLE_NAME, table.getTableName())
                    && passes(filters, MetadataSourceColumnTag.TABLE_TYPE, table.getTableType()))
                {
                    m_rows.add(table);
                }
            }
        }
        catch (ErrorException e)
        {
            // Errors from any of the client calls, including those on the schema-by-schema path,
            // land here. Link failures are rethrown as is; others become a table metadata error
            // carrying the original message and cause.
            if (MetadataUtils.checkForCommunicationLinkFailure(e))
            {
                throw e;
            }
            ErrorException err = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.HIVE_METADATA_TABLE_ERR.name(), String.valueOf(e.getMessage()));
            err.initCause(e);
            throw err;
        }
    }

    @Override
    public boolean getMetadata(MetadataSourceColumnTag tag, long offset, long maxSize, DataWrapper data)
        throws ErrorException
    {
        // Requires a prior moveToNextRow.
        HiveCommonTablesMetadataSourceRow row = current();
        // String fields return the result of outputVarCharStringData for the requested window; any
        // other tag sets a NULL VARCHAR and returns false.
        switch (tag)
        {
            case CATALOG_NAME:
                return DSITypeUtilities.outputVarCharStringData(row.getCatalogName(), data, offset, maxSize);
            case SCHEMA_NAME:
                return DSITypeUtilities.outputVarCharStringData(row.getSchemaName(), data, offset, maxSize);
            case TABLE_NAME:
                return DSITypeUtilities.outputVarCharStringData(row.getTableName(), data, offset, maxSize);
            case TABLE_TYPE:
                return DSITypeUtilities.outputVarCharStringData(row.getTableType(), data, offset, maxSize);
            case REMARKS:
                return DSITypeUtilities.outputVarCharStringData(row.getComments(), data, offset, maxSize);
            default:
                data.setNull(Types.VARCHAR);
                return false;
        }
    }
}
