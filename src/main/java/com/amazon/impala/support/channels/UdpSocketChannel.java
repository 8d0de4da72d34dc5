/*
 * Maps the framed interface onto a datagram channel, where each datagram is already one frame, so
 * no length prefix or partial state is kept.
 */
package com.amazon.impala.support.channels;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;

class UdpSocketChannel extends FramedSocketChannel
{
    private final DatagramChannel m_channel;

    UdpSocketChannel(DatagramChannel channel) throws IOException
    {
        m_channel = channel;
    }

    @Override
    public SelectableChannel getChannel()
    {
        return m_channel;
    }

    @Override
    public boolean connect(SocketAddress address) throws IOException
    {
        // This only fixes the peer address, so nothing is pending and true is returned.
        m_channel.connect(address); // Datagram channel 'connect' is used for setting the remote address.
        return true;
    }

    @Override
    public int readFrame(ByteBuffer dst) throws IOException
    {
        // A datagram larger than the buffer's remaining space loses its excess bytes.
        return m_channel.read(dst);
    }

    @Override
    public int writeFrame(ByteBuffer src) throws IOException
    {
        return m_channel.write(src);
    }
}
