package com.amazon.impala.streams.parameters;

import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.dataengine.utilities.ParameterInputValue;
import com.amazon.impala.dsi.dataengine.utilities.ParameterMetadata;
import com.amazon.impala.dsi.exceptions.InputOutputException;
import com.amazon.impala.exceptions.JDBCMessageKey;
import com.amazon.impala.streams.TruncatedInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Types;

public class BinaryParameterStream extends AbstractParameterStream {
	/**
	 * Constructs a BinaryParameterStream object with given inputStream and
	 * length. Also initializes the super class.
	 * 
	 * @param inputStream
	 *            The InputStream containing the stream.
	 * @param streamLength
	 *            The length of the stream or -1 if unknown.
	 */
	public BinaryParameterStream(InputStream inputStream, long streamLength) {
		super(inputStream, streamLength);
	}

	/**
	 * Constructs a BinaryParameterStream object with given inputStream and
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
	 * @deprecated use {@link #BinaryParameterStream(InputStream, long)} instead
	 */
	@Deprecated
	public BinaryParameterStream(InputStream inputStream, long streamLength,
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

		int dataToFetch = getNumToFetch();
		byte[] temp = new byte[dataToFetch];
		int numRead = 0;
		try {
		    numRead = m_stream.read(temp, 0, dataToFetch);
		} catch (IOException io) {
		    throw new InputOutputException(1,
		            JDBCMessageKey.STREAM_UNEXPECTED_END.name());
		}

		m_numRead += numRead;

		// An error should only be returned if reading is finished and
		// it wasn't expected to be done.
        if (-1L == m_streamLength) {
            m_lastChunkReadSize = numRead;
            if (numRead < temp.length && -1 != numRead) {
                byte[] dest = new byte[numRead];
                System.arraycopy(temp, 0, dest, 0, numRead);
                temp = dest;
                m_lastChunkReadSize = -1;
            }
            // At the end of a stream of unknown length, an empty array is returned.
            else if (-1 == numRead) {
                temp = new byte[0];
            }
        } else {
            if (-1 == numRead) {
                throw new InputOutputException(1,
                        JDBCMessageKey.STREAM_UNEXPECTED_END.name());
            }
            if (numRead < temp.length) {
                byte[] dest = new byte[numRead];
                System.arraycopy(temp, 0, dest, 0, numRead);
                temp = dest;
            }
        }

		DataWrapper data = new DataWrapper();

		// Check whether the saved type is VarBinary or LongVarBinary.
		if (Types.VARBINARY == m_parameterMetadata.getTypeMetadata().getType()) {
			data.setVarBinary(temp);
		} else {
			data.setLongVarBinary(temp);
		}

		return new ParameterInputValue(m_parameterMetadata, data);
	}

	@Override
	public boolean canGetAsInputStream() {
		return true;
	}

	@Override
	public InputStream getAsInputStream() {
		if (isClosed()) {
			throw new RuntimeException("Already closed!");
		}

		try {
			return m_streamLength >= 0 ?
							new TruncatedInputStream(m_stream, m_streamLength) :
								m_stream;
		} finally {
			m_stream = null;
			close();
		}
	}
}
