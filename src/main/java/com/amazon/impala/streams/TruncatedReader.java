package com.amazon.impala.streams;

import java.io.IOException;
import java.io.Reader;

/**
 * Limits the number of characters which may be read from a Reader.
 *
 * This class is thread unsafe.
 */
public class TruncatedReader extends Reader {
    private final Reader m_wrapped;

    /**
     * Characters that are still allowed to be read.
     */
    private long m_allowedLength;

    public TruncatedReader(Reader wrapped, long allowedLength) {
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
    public void close() throws IOException {
        m_wrapped.close();
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        if (m_allowedLength == 0) {
            return -1;
        }

        // Determine number of elements to read.
        // The downcast is OK, since len is an int.
        int numToRead = (int)Math.min(len, m_allowedLength);

        // Read up to the maximum number of elements.
        int numRead = m_wrapped.read(cbuf, off, numToRead);

        // If we got elements, decrement m_allowedLength.
        if (numRead != -1) {
            m_allowedLength -= numRead;
        }

        // Return number of elements read.
        return numRead;
    }

    @Override
    public int read() throws IOException {
        if (m_allowedLength == 0) {
            return -1;
        }

        int c = m_wrapped.read();

        // If we actually read a number of elements, decrement m_allowedLength.
        if (c != -1) {
            m_allowedLength -= 1;
        }

        return c;
    }
}
