package com.amazon.impala.hivecommon.api;

import com.amazon.impala.support.exceptions.ErrorException;

/**
 * An IHiveServerBuffer wrapper class that stores additional information about whether
 * the rows in the buffer have been consumed.
 */

public class RowsetBuffer
    <ApiBufferT
        extends IHiveServerBuffer>
{
    /**
     * Initialize a RowsetBuffer with the given buffer.
     */
    public RowsetBuffer(ApiBufferT buffer)
    {
        m_buffer = buffer;
    }

    /**
     * Release any resources in use by this buffer, including the underlying
     * IHiveServerBuffer.
     */
    public void close()
    {
        if(null != m_buffer)
        {
            m_buffer.close();
        }
    }

    /**
     * The underlying IHiveServerBuffer.
     */
    public ApiBufferT getBuffer()
    {
        return m_buffer;
    }

    public int getNumRows()
    {
        return m_buffer.getNumRowsInBuffer();
    }

    public void initializeBuffer() throws ErrorException
    {
        m_buffer.initializeBuffer();
    }

    public boolean isGetNextBuffer(int numRequested) throws ErrorException
    {
        return m_buffer.isGetNextBuffer(numRequested);
    }

    // These are hive-jdbc variables, they dont belong to the IHiveServerBuffer
    public boolean m_bufferHasMoreRows = false;
    public boolean m_isConsumed = true;

    protected ApiBufferT m_buffer = null;

}
