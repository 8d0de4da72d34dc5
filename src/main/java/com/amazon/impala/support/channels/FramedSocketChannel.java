package com.amazon.impala.support.channels;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SocketChannel;

/**
 * Provides a framed abstraction for a {@link SocketChannel} to
 * be read/written in the same fashion as a {@link DatagramChannel}.
 */
public abstract class FramedSocketChannel
{
    public static FramedSocketChannel open(boolean tcp)
            throws IOException
    {
        if(tcp)
        {
            return new FramedTcpSocketChannel(SocketChannel.open());
        }
        else
        {
            return new UdpSocketChannel(DatagramChannel.open());
        }
    }

    /**
     * Return the raw channel the framing is based upon
     * @return channel that is being read/written to/from
     */
    public abstract SelectableChannel getChannel();

    /**
     * Initiates a connection (if tcp) or sets the remote address.
     * @param address remote address.
     * @return true if the connection is established.
     * @throws IOException
     */
    public abstract boolean connect(SocketAddress address) throws IOException;

    /**
     * Read a frame of data into data buffer.
     * @param dst Buffer that the data is to be read into
     * @return number of bytes read or -1 if end of stream has been reached or 0 if a full frame could not be read.
     * @throws IOException
     */
    public abstract int readFrame(ByteBuffer dst) throws IOException;

    /**
     * Write a frame of data to the channel
     * @param src buffer containing the frame of data.
     * @return the amount of data written. (0 if a full chunk of data could not be written)
     * @throws IOException
     */
    public abstract int writeFrame(ByteBuffer src) throws IOException;
}
