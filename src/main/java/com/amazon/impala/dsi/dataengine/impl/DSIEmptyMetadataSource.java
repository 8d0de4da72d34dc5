/*
 * Gives a metadata source with no rows, for catalog calls that have nothing to return. Both
 * moveToNextRow and hasMoreRows return false, so a reader such as DSIMetadataResultSet stops
 * before it asks for any value. Closing the source or its cursor does nothing, because only the
 * logger is held.
 */
package com.amazon.impala.dsi.dataengine.impl;

import com.amazon.impala.dsi.core.impl.DSIDriver;
import com.amazon.impala.dsi.dataengine.interfaces.IMetadataSource;
import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.amazon.impala.dsi.utilities.DSIMessageKey;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * A metadata source without rows, for catalog calls the data source has nothing for.
 */
public class DSIEmptyMetadataSource implements IMetadataSource
{
    private final ILogger m_logger;

    /**
     * @param logger The log.
     */
    public DSIEmptyMetadataSource(ILogger logger)
    {
        m_logger = logger;
        // The entrance is logged after the logger is stored, because it is written through that
        // field.
        LogUtilities.logFunctionEntrance(m_logger);
    }

    @Override
    public void close()
    {
    }

    @Override
    public void closeCursor()
    {
    }

    /**
     * There is no row to read from.
     *
     * @throws ErrorException Always.
     */
    @Override
    public boolean getMetadata(
        MetadataSourceColumnTag columnTag, long offset, long maxSize, DataWrapper data)
        throws ErrorException
    {
        // No row is ever current, so each read is refused with the invalid-column-tag message
        // naming the tag; a null tag fails on name() before the message is built.
        throw DSIDriver.s_DSIMessages.createGeneralException(
            DSIMessageKey.INVALID_METADATA_COLUMN_TAG.name(), columnTag.name());
    }

    @Override
    public boolean hasMoreRows()
    {
        return false;
    }

    @Override
    public boolean moveToNextRow()
    {
        return false;
    }
}
