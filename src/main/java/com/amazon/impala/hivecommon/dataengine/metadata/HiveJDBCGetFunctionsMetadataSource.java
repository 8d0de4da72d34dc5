/*
 * Builds the getFunctions result in the constructor by asking the client for function rows and
 * keeping those whose catalog, schema and function names pass the request's filters. The rows are
 * then read through the base class cursor, and getMetadata returns one field of the current row
 * per call.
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
import java.util.Map;

/**
 * The source of getFunctions: the functions the server lists for the restrictions, with the filters applied.
 */
public class HiveJDBCGetFunctionsMetadataSource
    extends HiveJDBCRowListMetadataSource<HiveCommonFunctionsMetadataSourceRow>
{
    /**
     * Constructor; reads the functions.
     *
     * @param logger the logger.
     * @param restrictions the restrictions by column, or null.
     * @param patterns the restriction patterns (catalog, schema, function), or null.
     * @param filters the filters, or null.
     * @param settings the connection settings.
     * @param client the client.
     * @param statement the statement.
     * @throws ErrorException if the functions cannot be read.
     */
    public HiveJDBCGetFunctionsMetadataSource(ILogger logger, Map<MetadataSourceColumnTag, String> restrictions,
        ArrayList<String> patterns, ArrayList<IFilter> filters, HiveJDBCSettings settings, IHiveClient client,
        HiveJDBCStatement statement) throws ErrorException
    {
        super(logger);
        LogUtilities.logFunctionEntrance(logger, restrictions, patterns);
        // Only the restrictions are replaced when null; the filter list is passed on as is, and
        // passes treats a null list as having no filters.
        Map<MetadataSourceColumnTag, String> cols = (null == restrictions)
            ? new HashMap<MetadataSourceColumnTag, String>() : restrictions;
        ArrayList<HiveCommonFunctionsMetadataSourceRow> functions;
        try
        {
            functions = client.getFunctions(cols, patterns, statement);
        }
        catch (ErrorException e)
        {
            // Link failures propagate unchanged. Other errors become a metadata result-set error
            // with the original message, or "null" when it has none, and the original exception as
            // cause.
            if (MetadataUtils.checkForCommunicationLinkFailure(e))
            {
                throw e;
            }
            ErrorException err = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.HIVE_METADATA_RESULTSET_ERR.name(), String.valueOf(e.getMessage()));
            err.initCause(e);
            throw err;
        }
        for (HiveCommonFunctionsMetadataSourceRow function : functions)
        {
            // A function row is kept only when every filter for its catalog, schema and function
            // name accepts the value.
            if (passes(filters, MetadataSourceColumnTag.CATALOG_NAME, function.getCatalogName())
                && passes(filters, MetadataSourceColumnTag.SCHEMA_NAME, function.getSchemaName())
                && passes(filters, MetadataSourceColumnTag.FUNCTION_NAME, function.getFunctionName()))
            {
                m_rows.add(function);
            }
        }
    }

    @Override
    public boolean getMetadata(MetadataSourceColumnTag tag, long offset, long maxSize, DataWrapper data)
        throws ErrorException
    {
        // Needs a prior moveToNextRow; while the cursor is still at -1, the list lookup fails.
        HiveCommonFunctionsMetadataSourceRow row = current();
        switch (tag)
        {
            case CATALOG_NAME:
                return DSITypeUtilities.outputVarCharStringData(row.getCatalogName(), data, offset, maxSize);
            case SCHEMA_NAME:
                return DSITypeUtilities.outputVarCharStringData(row.getSchemaName(), data, offset, maxSize);
            case FUNCTION_NAME:
                return DSITypeUtilities.outputVarCharStringData(row.getFunctionName(), data, offset, maxSize);
            case REMARKS:
                return DSITypeUtilities.outputVarCharStringData(row.getComments(), data, offset, maxSize);
            case FUNCTION_TYPE:
                // The function type is written as a small integer taken straight from the row.
                data.setSmallInt(row.getFunctionType());
                return false;
            case SPECIFIC_NAME:
                return DSITypeUtilities.outputVarCharStringData(row.getSpecificName(), data, offset, maxSize);
            default:
                // Any other tag yields a NULL VARCHAR.
                data.setNull(Types.VARCHAR);
                return false;
        }
    }
}
