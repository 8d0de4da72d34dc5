/*
 * State shared by all fetch handlers of one client: the FIFO queue of fetch tasks, a fetcher
 * count, and a semaphore that starts with no permits and wakes idle handlers. The queue is guarded
 * by locking this object.
 */
package com.amazon.impala.hivecommon.api;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class HiveMultiSocketFetchClientContext {

    public List<HiveOperationContext> m_fetchTasks = new ArrayList<HiveOperationContext>();
    public int m_numFetchers = 0;
    public Semaphore m_idleHandlerSemaphore = new Semaphore(0);

    public void removeAllTasks(HiveOperationContext in_unfinishedOperationCtx)
    {
        synchronized (this)
        {
            synchronized (in_unfinishedOperationCtx)
            {
                // Every queued copy of the operation is removed, and its pending count drops once
                // per copy. Java monitors are reentrant, so callers that already hold this lock
                // may call it.
                while (m_fetchTasks.remove(in_unfinishedOperationCtx))
                {
                    in_unfinishedOperationCtx.m_multiSocketFetchCtx.m_numPendingFetchRequests--;
                }
            }
        }
    }
}
