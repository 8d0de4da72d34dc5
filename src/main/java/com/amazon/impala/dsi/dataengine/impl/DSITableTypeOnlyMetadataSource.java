/*
 * Serves the two table types TABLE and VIEW as the rows of a catalog result, one per row, under
 * the TABLE_TYPE tag. A cursor index starts at -1, before the first row; moveToNextRow advances it
 * and closeCursor returns it to -1, so the rows can be read again. getMetadata answers only for
 * TABLE_TYPE on a current row and writes the name as varchar data, in parts through offset and
 * maxSize.
 */
package com.amazon.impala.dsi.dataengine.impl;

import com.amazon.impala.dsi.core.impl.DSIDriver;
import com.amazon.impala.dsi.dataengine.interfaces.IMetadataSource;
import com.amazon.impala.dsi.dataengine.utilities.DSITypeUtilities;
import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.amazon.impala.dsi.utilities.DSIMessageKey;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * The table types of the data source (TABLE and VIEW), one row each, under TABLE_TYPE.
 */
public class DSITableTypeOnlyMetadataSource implements IMetadataSource
{
    private static final String[] TABLE_TYPES = { "TABLE", "VIEW" };

    private final ILogger m_logger;

    /**
     * -1 means no current row, either before the first move or after closeCursor.
     */
    private int m_currentRow = -1;

    /**
     * @param logger The log.
     */
    public DSITableTypeOnlyMetadataSource(ILogger logger)
    {
        m_logger = logger;
        LogUtilities.logFunctionEntrance(m_logger);
    }

    @Override
    public void close()
    {
    }

    @Override
    public void closeCursor()
    {
        m_currentRow = -1;
    }

    @Override
    public boolean getMetadata(
        MetadataSourceColumnTag columnTag, long offset, long maxSize, DataWrapper data)
        throws ErrorException
    {
        // An error is raised for any other tag, and also for TABLE_TYPE when there is no current
        // row yet; in that case the message names TABLE_TYPE.
        if (MetadataSourceColumnTag.TABLE_TYPE != columnTag || 0 > m_currentRow)
        {
            throw DSIDriver.s_DSIMessages.createGeneralException(
                DSIMessageKey.INVALID_METADATA_COLUMN_TAG.name(), columnTag.name());
        }
        return DSITypeUtilities.outputVarCharStringData(
            TABLE_TYPES[m_currentRow], data, offset, maxSize);
    }

    @Override
    public boolean hasMoreRows()
    {
        return m_currentRow + 1 < TABLE_TYPES.length;
    }

    @Override
    public boolean moveToNextRow()
    {
        // Past the last row the index stays on VIEW, so it can never run beyond TABLE_TYPES and
        // getMetadata still returns VIEW.
        if (m_currentRow + 1 >= TABLE_TYPES.length)
        {
            return false;
        }
        m_currentRow++;
        return true;
    }
}
