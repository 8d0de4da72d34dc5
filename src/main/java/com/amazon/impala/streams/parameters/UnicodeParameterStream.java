package com.amazon.impala.streams.parameters;

import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.dataengine.utilities.ParameterInputValue;
import com.amazon.impala.dsi.dataengine.utilities.ParameterMetadata;
import com.amazon.impala.dsi.exceptions.InputOutputException;
import com.amazon.impala.exceptions.JDBCMessageKey;
import com.amazon.impala.streams.TruncatedInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.sql.Types;
import java.util.Arrays;

public class UnicodeParameterStream extends AbstractParameterStream {
    /**
     * Bytes of an incomplete UTF-8 sequence carried over to the next chunk.
     */
    private byte[] m_pending = new byte[0];

    /**
     * Constructs a UnicodeParameterStream object with given inputStream and
     * length. Also initializes the super class.
     *
     * @param inputStream
     *            The InputStream containing the stream.
     * @param streamLength
     *            The length of the stream or -1 if unknown.
     */
    public UnicodeParameterStream(InputStream inputStream, int streamLength) {
        super(inputStream, streamLength);
    }

    /**
     * Constructs a UnicodeParameterStream object with given inputStream and
     * length. Also initializes the super class.
     *
     * @param inputStream
     *            The InputStream containing the stream.
     * @param streamLength
     *            The length of the stream or -1 if unknown.
     * @param parameterMetadata
     *            Parameter metadata that corresponds to the value returned.
     * @param fetchSize
     *            The fetch size used to initialize the super class
     * @deprecated use {@link #UnicodeParameterStream(InputStream, int)} instead
     */
    @Deprecated
    public UnicodeParameterStream(InputStream inputStream, int streamLength,
            ParameterMetadata parameterMetadata, int fetchSize) {
        super(inputStream, streamLength, parameterMetadata, fetchSize);
    }

    @Override
    public ParameterInputValue getNextValue() throws IOException {
        // Stream has been closed.
        if (this.isClosed()) {
            throw new InputOutputException(
                1,
                JDBCMessageKey.STREAM_CLOSED.name());
        }

        if (!this.hasMoreData()) {
            throw new InputOutputException(
                1,
                JDBCMessageKey.STREAM_EMPTY.name());
        }

        if (null == m_parameterMetadata) {
            throw new InputOutputException(
                1,
                JDBCMessageKey.NULL_PARAM_METADATA.name());
        }

        if (!m_valuesPushed) {
            m_valuesPushed = true;
        }

        byte[] temp = new byte[getNumToFetch()];
        int dataRead = m_stream.read(temp);
        m_numRead += dataRead;
        DataWrapper data = new DataWrapper();

        // An error should only be returned if reading is finished and
        // it wasn't expected to be done.
        if (-1 != m_streamLength) {
            if (dataRead == -1) {
                 throw new InputOutputException(
                      1,
                      JDBCMessageKey.STREAM_UNEXPECTED_END.name());
            }
            if (dataRead < temp.length) {
                temp = Arrays.copyOf(temp, dataRead);
            }
        }
        else {
            m_lastChunkReadSize = dataRead;
            // Only trim the array if there are no errors.
            if (dataRead < temp.length && -1 != dataRead) {
                byte[] dest = new byte[dataRead];
                System.arraycopy(temp, 0, dest, 0, dataRead);
                temp = dest;
                m_lastChunkReadSize = -1;
            }
            else if (dataRead == -1) {
                temp = new byte[0];
            }
        }

        if (m_pending.length > 0) {
            byte[] joined = new byte[m_pending.length + temp.length];
            System.arraycopy(m_pending, 0, joined, 0, m_pending.length);
            System.arraycopy(temp, 0, joined, m_pending.length, temp.length);
            temp = joined;
            m_pending = new byte[0];
        }
        if (this.hasMoreData()) {
            int tail = incompleteTail(temp);
            if (tail > 0) {
                m_pending = Arrays.copyOfRange(temp, temp.length - tail, temp.length);
                temp = Arrays.copyOf(temp, temp.length - tail);
            }
        }

        // Checks whether the saved parameter type is VarChar or LongVarChar.
        try {
            if (Types.VARCHAR == m_parameterMetadata.getTypeMetadata().getType()) {
                data.setVarChar(new String(temp, "UTF-8"));
            } else {
                data.setLongVarChar(new String(temp, "UTF-8"));
            }
        } catch (Exception e) {
            throw new InputOutputException(1,
                JDBCMessageKey.STREAM_CORRUPT_UTF.name());
        }

        return new ParameterInputValue(m_parameterMetadata, data);
    }

    @Override
    public Reader getAsReader() {
        if (this.isClosed()) {
            throw new RuntimeException("Already closed!");
        }

        Reader result = new InputStreamReader(
                m_streamLength >= 0 ?
                        new TruncatedInputStream(m_stream, m_streamLength) :
                            m_stream,
            Charset.forName("UTF-8"));

        m_stream = null;
        close();

        return result;
    }

    @Override
    public boolean canGetAsReader() {
        return true;
    }

    private static int incompleteTail(byte[] bytes) {
        int end = bytes.length;
        for (int i = end - 1; i >= 0 && i >= end - 3; i--) {
            int b = bytes[i] & 0xFF;
            if (b < 0x80) {
                return 0;
            }
            if (b >= 0xC0) {
                int need = b >= 0xF0 ? 4 : (b >= 0xE0 ? 3 : 2);
                return (end - i < need) ? end - i : 0;
            }
        }
        return 0;
    }
}
