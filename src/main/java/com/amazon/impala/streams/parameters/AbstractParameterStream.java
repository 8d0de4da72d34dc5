package com.amazon.impala.streams.parameters;

import com.amazon.impala.dsi.dataengine.utilities.ParameterInputValue;
import com.amazon.impala.dsi.dataengine.utilities.ParameterMetadata;
import com.amazon.impala.streams.IStream;
import com.amazon.impala.utilities.ReferenceEqualityWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * A stream bound to a prepared statement parameter. The subclasses read it in chunks of at most
 * the fetch size, each chunk as one parameter value; the stream may also be handed over whole.
 */
public abstract class AbstractParameterStream implements IStream
{
    /** The stream read from; null once closed or handed over. */
    protected InputStream m_stream;

    /** The length of the stream, or -1 if unknown. */
    protected long m_streamLength;

    /** The metadata of the parameter the stream is bound to. */
    protected ParameterMetadata m_parameterMetadata;

    /** The number of bytes or characters read so far. */
    protected long m_numRead = 0;

    /**
     * Size of the last chunk read from a stream of unknown length; -1 once the end was reached.
     */
    protected long m_lastChunkReadSize = 0;

    /** Whether a value was already read from the stream. */
    protected boolean m_valuesPushed = false;

    /** Wraps the underlying stream or reader so that bindings of the same one can be told apart by identity. */
    protected ReferenceEqualityWrapper m_streamWrapper;

    /** The largest chunk that one value holds. */
    protected int m_fetchSize;

    /**
     * Constructor.
     *
     * @param inputStream   The stream.
     * @param streamLength  The length of the stream, or -1 if unknown.
     */
    public AbstractParameterStream(InputStream inputStream, long streamLength)
    {
        this(inputStream, streamLength, null, MAX_FETCH_SIZE);
    }

    /**
     * Constructor.
     *
     * @param inputStream        The stream.
     * @param streamLength       The length of the stream, or -1 if unknown.
     * @param parameterMetadata  The metadata of the parameter.
     * @param fetchSize          The largest chunk that one value holds.
     */
    @Deprecated
    public AbstractParameterStream(
        InputStream inputStream,
        long streamLength,
        ParameterMetadata parameterMetadata,
        int fetchSize)
    {
        m_stream = inputStream;
        m_streamLength = streamLength;
        m_parameterMetadata = parameterMetadata;
        m_fetchSize = (0 < fetchSize) ? fetchSize : MAX_FETCH_SIZE;
        m_streamWrapper = new ReferenceEqualityWrapper(inputStream);
    }

    /**
     * Reads the next chunk of the stream as a parameter value.
     *
     * @return the value.
     *
     * @throws IOException if the stream is closed, empty or cannot be read.
     */
    public abstract ParameterInputValue getNextValue() throws IOException;

    /**
     * Sets the metadata of the parameter the stream is bound to.
     *
     * @param parameterMetadata The metadata.
     */
    public void setParameterMetadata(ParameterMetadata parameterMetadata)
    {
        m_parameterMetadata = parameterMetadata;
    }

    /**
     * @return true if more data can be read.
     */
    public boolean hasMoreData()
    {
        if (isClosed())
        {
            return false;
        }
        if (-1L == m_streamLength)
        {
            return -1L != m_lastChunkReadSize;
        }
        return m_numRead < m_streamLength;
    }

    /**
     * @return true if the stream can be handed over as a Reader.
     */
    public boolean canGetAsReader()
    {
        return false;
    }

    /**
     * Hands the stream over as a Reader and closes this object.
     *
     * @return the reader.
     */
    public Reader getAsReader()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * @return true if the stream can be handed over as an InputStream.
     */
    public boolean canGetAsInputStream()
    {
        return false;
    }

    /**
     * Hands the stream over as an InputStream and closes this object.
     *
     * @return the stream.
     */
    public InputStream getAsInputStream()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Closes the stream; errors while closing are ignored.
     */
    @Override
    public void close()
    {
        if (null != m_stream)
        {
            try
            {
                m_stream.close();
            }
            catch (IOException e)
            {
                // Closing is best effort.
            }
            m_stream = null;
        }
    }

    /**
     * @return true once the stream is closed or handed over.
     */
    protected boolean isClosed()
    {
        return null == m_stream;
    }

    /**
     * @return the size of the next chunk: the fetch size, or less if less is left.
     */
    protected int getNumToFetch()
    {
        if (-1L == m_streamLength)
        {
            return m_fetchSize;
        }
        return (int) Math.min((long) m_fetchSize, m_streamLength - m_numRead);
    }
}
