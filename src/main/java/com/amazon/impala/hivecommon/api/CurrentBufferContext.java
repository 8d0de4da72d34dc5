package com.amazon.impala.hivecommon.api;

import com.amazon.impala.support.exceptions.ErrorException;

/**
 * Container for the state of the current row in  the query result.
 *
 */
public class CurrentBufferContext {
  public RowsetBuffer m_currentBuffer;
  public int m_currentRowInBuffer;
  public boolean m_isCancelled;
  public short[] m_columnTypes;
  public Object[] m_currentRowObjectArray;

  public boolean isGetNextBuffer(int row) throws ErrorException {
    return m_currentBuffer.isGetNextBuffer(row);
  }

  public void parseRow() throws ErrorException {
    m_currentBuffer.getBuffer().parseRow(m_currentRowInBuffer);
  }
}
