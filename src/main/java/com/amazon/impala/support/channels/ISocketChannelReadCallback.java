package com.amazon.impala.support.channels;

import com.amazon.impala.support.exceptions.ErrorException;

import java.nio.ByteBuffer;

public interface ISocketChannelReadCallback
{
    /**
     * Read from the socket channel to data buffer.
     * @param dst The data is read into this buffer.
     */
    void read(ByteBuffer dst) throws ErrorException;

}
