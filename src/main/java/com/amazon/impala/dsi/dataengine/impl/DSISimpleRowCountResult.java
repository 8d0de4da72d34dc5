package com.amazon.impala.dsi.dataengine.impl;

import com.amazon.impala.dsi.dataengine.interfaces.IRowCountResult;

/**
 * A row count known when the result is created (-1 if not known).
 */
public class DSISimpleRowCountResult implements IRowCountResult
{
    private final long m_rowCount;

    /**
     * @param rowCount The row count, or -1 if it is not known.
     */
    public DSISimpleRowCountResult(long rowCount)
    {
        m_rowCount = rowCount;
    }

    @Override
    public boolean hasRowCount()
    {
        return 0 <= m_rowCount;
    }

    @Override
    public long getRowCount()
    {
        return m_rowCount;
    }

    @Override
    public void close()
    {
    }
}
