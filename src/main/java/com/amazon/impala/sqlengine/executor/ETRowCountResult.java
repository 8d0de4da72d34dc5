/*
 * Holds a statement's row count, with -1 as the marker for no known count; a new instance starts
 * without a count.
 */
package com.amazon.impala.sqlengine.executor;

import com.amazon.impala.dsi.dataengine.interfaces.IRowCountResult;
import com.amazon.impala.support.exceptions.ErrorException;

public class ETRowCountResult implements IRowCountResult
{
    long m_rowCount = -1;
    
    ETRowCountResult()
    {
    }

    @Override
    public boolean hasRowCount()
    {
        // False only while the -1 marker is stored; a stored count of 0 still reports true.
        return m_rowCount != -1;
    }

    @Override
    public long getRowCount() throws ErrorException
    {
        return m_rowCount;
    }

    @Override
    public void close() 
    {
    }

    public void setRowCount(long rowCount) 
    {
        // Rejects negatives other than the marker: -5 throws, while -1 clears the count back to
        // unknown.
        if(rowCount < 0 && rowCount != -1)
        {
            throw new IllegalArgumentException("Invalid row count");
        }
        m_rowCount = rowCount;
    }
}
