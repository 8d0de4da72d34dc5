/*
 * Per-operation fetch state shared by the statement and handler threads under this object's lock:
 * buffers sorted by start row offset, the first error, a pending request count and the last
 * rowset.
 */
package com.amazon.impala.hivecommon.api;

import java.util.ArrayList;
import java.util.List;

public class HiveMultiSocketFetchContext {

    public List<HiveServer2BaseBuffer> m_orderedRowset = new ArrayList<HiveServer2BaseBuffer>();
    public HiveServer2BaseBuffer m_hs2BufferWithError = null;
    public int m_numPendingFetchRequests = 0;
    public Throwable m_fetchException;
    public long m_nextStartRowOffset = 0;
    public HiveServer2BaseBuffer m_lastRowset = null;
    public boolean m_isFirstFetchRequestSent = false;
}
