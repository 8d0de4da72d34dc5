package com.amazon.impala.hivecommon.api;

/**
 * Container for the state of the current row in  the query result.
 *
 */
public class CurrentBufferContext {
  public RowsetBuffer m_currentBuffer;
  public int m_currentRowInBuffer;
  public boolean m_isCancelled;
  public short[] m_columnTypes;
}
