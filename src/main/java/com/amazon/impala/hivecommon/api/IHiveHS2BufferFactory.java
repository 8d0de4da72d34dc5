package com.amazon.impala.hivecommon.api;

import com.amazon.impala.support.exceptions.ErrorException;

/**
 * Makes the buffers that hold the rows of an operation's fetch responses.
 */
public interface IHiveHS2BufferFactory
{
    /**
     * Makes an empty buffer suited to the result set of the given operation.
     *
     * @param operationContext the operation whose rows the buffer will hold.
     * @return the buffer.
     * @throws ErrorException if the buffer cannot be made.
     */
    HiveServer2BaseBuffer makeHS2Buffer(HiveOperationContext operationContext) throws ErrorException;
}
