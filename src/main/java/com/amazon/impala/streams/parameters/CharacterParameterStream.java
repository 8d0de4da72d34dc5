package com.amazon.impala.streams.parameters;

import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.dataengine.utilities.ParameterInputValue;
import com.amazon.impala.dsi.dataengine.utilities.ParameterMetadata;
import com.amazon.impala.dsi.exceptions.InputOutputException;
import com.amazon.impala.exceptions.JDBCMessageKey;
import com.amazon.impala.streams.TruncatedReader;
import com.amazon.impala.utilities.ReferenceEqualityWrapper;

import java.io.IOException;
import java.io.Reader;
import java.sql.Types;

public class CharacterParameterStream extends AbstractParameterStream {
    private Reader m_reader = null;

    /**
    * Constructs a CharacterParameterStream object with given Reader and
    * length.
    *
    * @param reader
    *           The Reader containing the stream.
    * @param streamLength
    *           The length of the stream or -1 if unknown.
    */
    public CharacterParameterStream(Reader reader, long streamLength) {
        super(null, streamLength);
        m_reader = reader;

        m_streamWrapper = new ReferenceEqualityWrapper(m_reader);
    }

    /**
     * Constructs a CharacterParameterStream object with given Reader and
     * length.
     *
     * @param reader
     *           The Reader containing the stream.
     * @param streamLength
     *           The length of the stream or -1 if unknown.
     * @param parameterMetadata
     *           Parameter metadata that corresponds to the value returned.
     * @param fetchSize
     *           The fetch size used to initialize the super class.
     *
     * @deprecated use {@link #CharacterParameterStream(Reader, long)} instead
     */
    @Deprecated
    public CharacterParameterStream(Reader reader, long streamLength,
            ParameterMetadata parameterMetadata, int fetchSize) {
        super(null, streamLength, parameterMetadata, fetchSize);
        m_reader = reader;

        m_streamWrapper = new ReferenceEqualityWrapper(m_reader);
    }

    @Override
  public void close() {
      super.close();
      if (!this.isClosed()) {
          try{
              m_reader.close();
          } catch(Exception e){
              // Trying to close, if it fails, ignore it.
          }
          m_reader = null;
      }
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
        char[] temp = new char[dataToFetch];
        int numRead = m_reader.read(temp);
        m_numRead += numRead;
        DataWrapper data = new DataWrapper();

        /*
         * An error should only be returned if reading is finished and it wasn't expected to be done.
         * Only trim the array if there are no errors.
         */
        if (-1L == m_streamLength) {
            m_lastChunkReadSize = numRead;
            if (numRead < temp.length && -1 != numRead) {
                char[] dest = new char[numRead];
                System.arraycopy(temp, 0, dest, 0, numRead);
                temp = dest;
                m_lastChunkReadSize = -1L;
            }
            else if (-1 == numRead){
                temp = new char[0];
            }
        } else {
            if (-1 == numRead) {
                throw new InputOutputException(
                    1,
                    JDBCMessageKey.STREAM_UNEXPECTED_END.name());
            }
            if (numRead < temp.length) {
                char[] dest = new char[numRead];
                System.arraycopy(temp, 0, dest, 0, numRead);
                temp = dest;
            }
        }

        try {
            // Checks whether the saved parameter type is VarChar or LongVarChar.
            if (Types.VARCHAR == m_parameterMetadata.getTypeMetadata().getType()) {
                data.setVarChar(new String(temp));
            } else {
                data.setLongVarChar(new String(temp));
            }
        } catch (Exception e) {
            throw new InputOutputException(1,
                JDBCMessageKey.STREAM_CORRUPT_UTF.name());
        }

        return new ParameterInputValue(m_parameterMetadata, data);
    }

    @Override
    protected boolean isClosed() {
        return null == m_reader;
    }

    @Override
    public Reader getAsReader() {
        if (this.isClosed()) {
            throw new RuntimeException("Already closed!");
        }

        Reader toReturn = m_streamLength >= 0 ? new TruncatedReader(m_reader, m_streamLength) : m_reader;
        m_reader = null;

        close();
        return toReturn;
    }

    @Override
    public boolean canGetAsReader() {
        return true;
    }


}
