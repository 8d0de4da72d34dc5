/*
 * Sends and receives frames over a stream socket, each frame being a two-byte little-endian length
 * followed by that many bytes. A frame may take several non-blocking calls: partial progress is
 * kept in the length buffers and the pending discard count, and each call returns 0 until the
 * frame is done, so the same buffer must be passed again.
 */
package com.amazon.impala.support.channels;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SocketChannel;

class FramedTcpSocketChannel extends FramedSocketChannel
{
    private final SocketChannel m_channel;
    private final ByteBuffer m_lenBuf = ByteBuffer.allocate(2);
    private final ByteBuffer m_writeLenBuf = ByteBuffer.allocate(2);
    /**
     * Bytes of the current incoming frame that did not fit in the destination and must still be
     * read and dropped.
     */
    private char m_truncatedLen = 0;

    FramedTcpSocketChannel(SocketChannel channel)
    {
        m_channel = channel;
        m_lenBuf.order(ByteOrder.LITTLE_ENDIAN);
        m_writeLenBuf.order(ByteOrder.LITTLE_ENDIAN);
    }

    @Override
    public SelectableChannel getChannel()
    {
        return m_channel;
    }

    @Override
    public boolean connect(SocketAddress address) throws IOException
    {
        return m_channel.connect(address);
    }

    @Override
    public int readFrame(ByteBuffer dst) throws IOException
    {
        int ret;
        if(m_lenBuf.hasRemaining())
        {
            ret = m_channel.read(m_lenBuf);
            if(ret <= 0)
            {
                return ret;
            }
            if(m_lenBuf.hasRemaining())
            {
                return 0;
            }
            m_lenBuf.flip();
            // Example: bytes 0xE8 0x03 give 1000; with a 512-byte destination the limit becomes
            // 512 and 488 bytes are left to discard.
            char frameLength = m_lenBuf.getChar();
            dst.limit(Math.min(frameLength, dst.capacity()));
            m_truncatedLen = (char)(frameLength - dst.limit());
        }

        if(dst.hasRemaining())
        {
            ret = m_channel.read(dst);
            if(ret <= 0)
            {
                return ret;
            }
            if(dst.hasRemaining())
            {
                return 0;
            }
        }

        // Reads off the cut part of an oversized frame so the next length prefix starts at the
        // right byte.
        if(m_truncatedLen > 0)
        {
            // TODO throw away the remaining truncated data & don't allocate.
            ByteBuffer discardBuffer = ByteBuffer.allocate(m_truncatedLen);
            if((ret = m_channel.read(discardBuffer)) <= 0)
            {
                return ret;
            }
            m_truncatedLen -= discardBuffer.position();
            if(m_truncatedLen > 0)
            {
                return 0;
            }
        }
        // Cleared only once the frame and any discard are consumed, so the next call reads a fresh
        // prefix.
        m_lenBuf.clear();
        return dst.limit();
    }

    @Override
    public int writeFrame(ByteBuffer src) throws IOException
    {
        int ret;
        if(m_writeLenBuf.hasRemaining())
        {
            // Position zero means no prefix is built yet; a partly sent prefix is resumed instead.
            if(m_writeLenBuf.position() == 0) //beginning of the buffer
            {
                assert src.limit() <= 65535;
                m_writeLenBuf.putChar((char)src.limit());
                m_writeLenBuf.flip(); // as we are reading from it to write out.
            }
            ret = m_channel.write(m_writeLenBuf);
            if(ret <= 0)
            {
                return ret;
            }
            if(m_writeLenBuf.hasRemaining())
            {
                return 0;
            }
        }

        ret = m_channel.write(src);
        if(ret <= 0)
        {
            return ret;
        }
        if(src.hasRemaining())
        {
            return 0;
        }
        m_writeLenBuf.clear();
        ret = src.limit();
        return ret;
    }

}
