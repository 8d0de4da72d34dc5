package com.amazon.impala.hivecommon.dataengine.metadata;

import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * The source of the schema-only catalog call: the server's schemas belong to catalogs, so the list of schemas
 * without a catalog is empty (the schemas come from the catalog-and-schema source).
 */
public class HiveJDBCSchemaOnlyMetadataSource extends HiveJDBCRowListMetadataSource<String>
{
    /**
     * Constructor.
     */
    public HiveJDBCSchemaOnlyMetadataSource(ILogger logger)
    {
        super(logger);
    }

    @Override
    public boolean getMetadata(MetadataSourceColumnTag tag, long offset, long maxSize, DataWrapper data)
        throws ErrorException
    {
        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
            HiveJDBCMessageKey.METADATA_COLUMN_NOT_FOUND.name(), tag.toString());
    }
}
