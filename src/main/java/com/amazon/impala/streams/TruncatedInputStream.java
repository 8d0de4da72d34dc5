package com.amazon.impala.streams;

import java.io.IOException;
import java.io.InputStream;

/**
 * Limits the number of bytes which may be read from an InputStream.
 *
 * This class is thread unsafe.
 */
public class TruncatedInputStream extends InputStream {
    private final InputStream m_wrapped;

    /**
     * Bytes that are still allowed to be read.
     */
    private long m_allowedLength;

    public TruncatedInputStream(InputStream wrapped, long allowedLength) {
        if (wrapped == null) {
            throw new NullPointerException();
        }

        if (allowedLength < 0) {
            throw new IllegalArgumentException("allowedLength cannot be negative!");
        }

        m_wrapped = wrapped;
        m_allowedLength = allowedLength;
    }

    @Override
    public int read() throws IOException {
        if (m_allowedLength == 0) {
            return -1;
        }

        int c = m_wrapped.read();
        if (c != -1) {
            m_allowedLength -= 1;
        }

        return c;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (m_allowedLength == 0) {
            return -1;
        }

        // Determine number of bytes we can read.
        // The downcast is OK, since len is an int.
        int numToRead = (int)Math.min(len, m_allowedLength);

        // Read up to the maximum number of bytes.
        int numRead = m_wrapped.read(b, off, numToRead);

        // If we got bytes, decrement m_allowedLength.
        if (numRead != -1) {
            assert numRead <= m_allowedLength;
            m_allowedLength -= numRead;
        }

        // Return number of bytes read.
        return numRead;
    }

    @Override
    public int available() throws IOException {
        return (int)Math.min(m_wrapped.available(), m_allowedLength);
    }

    @Override
    public void close() throws IOException {
        m_wrapped.close();
    }
}
