/*
 * Worker loop for multi-socket fetching: a handler takes fetch tasks from the shared client
 * context queue in FIFO order, sends each task's fetch request through its client wrapper, and
 * files the returned buffer into that operation's ordered rowset. Shared state is locked client
 * context first, then the operation's fetch context, and each task processed or dropped lowers the
 * operation's pending request count. Once a last rowset, server error or exception is recorded for
 * an operation, its remaining queued tasks are removed. A handler ends when signalled,
 * interrupted, idle past its timeout or on any exception, then lowers the fetcher count and closes
 * its transport.
 */
package com.amazon.impala.hivecommon.api;

import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.amazon.impala.hivecommon.utils.HiveHS2ClientUtils;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TSparkArrowResultLink;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TStatus;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TStatusCode;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class HiveMultiSocketFetchHandler implements Runnable {

    private HiveJDBCSettings m_settings;
    /**
     * Connection every fetch request of this handler is sent on; its transport is closed when run
     * ends.
     */
    private HS2ClientWrapper m_clientWrapper = null;
    private IHiveHS2BufferFactory m_hs2BufferFactory = null;
    private HiveMultiSocketFetchClientContext m_clientCtx = null;
    /**
     * Atomic so that stop() called from another thread is seen by the run loop without locking.
     */
    private AtomicBoolean m_isStopSignaled = new AtomicBoolean(false);
    private ILogger m_logger;

    public HiveMultiSocketFetchHandler(HiveJDBCSettings in_settings, HiveMultiSocketFetchClientContext in_clientCtx, HS2ClientWrapper in_clientWrapper, IHiveHS2BufferFactory in_hs2BufferFactory, ILogger in_logger)
    {
        if (in_settings.m_isEnableLoggingInPerformanceCriticalPaths)
        {
            LogUtilities.logFunctionEntrance(in_logger);
        }

        m_settings = in_settings;
        m_logger = in_logger;
        m_clientCtx = in_clientCtx;
        m_clientWrapper = in_clientWrapper;
        m_hs2BufferFactory = in_hs2BufferFactory;
    }

    /**
     * Takes one task at a time until stopped. Any exception thrown while handling a task, not only
     * one tied to that task, leaves the loop and ends this thread.
     */
    @Override
    public void run()
    {
        if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths)
        {
            LogUtilities.logFunctionEntrance(m_logger);
            LogUtilities.logDebug("Fetch handler has started to run. Thread ID: " + String.valueOf(Thread.currentThread().getId()), m_logger);
        }

        // Holds the task currently taken from the queue; every outcome resets it to null, so the
        // catch block can tell whether a task was in hand when something failed.
        HiveOperationContext operationCtx = null;
        boolean shouldRun = true;
        boolean isIdle = false;
        // Remaining idle budget in milliseconds. Example: with a 60000 ms idle timeout and 10000
        // ms semaphore waits that all time out, six empty waits bring it to 0 and the handler
        // stops.
        long timeout = m_settings.m_multiSocketFetchHandlerIdleTimeout;

        try {

            while (shouldRun)
            {
                // An interrupt becomes a stop signal, which the check just below acts on in this
                // same pass.
                if (Thread.currentThread().isInterrupted())
                {
                    stop();
                }

                if (isStopSignaled())
                {
                    if (null != operationCtx)
                    {
                        if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths)
                        {
                            LogUtilities.logDebug("Fetch handler has been signalled to stop and there is an unhandled fetch request which would be put back to the queue of submitted tasks. Thread ID: " + String.valueOf(Thread.currentThread().getId()), m_logger);
                            HiveHS2ClientUtils.logOperationHandle(operationCtx, m_logger);
                        }

                        // Fetch request has not been sent yet, so push this back into the list
                        synchronized (m_clientCtx)
                        {
                            m_clientCtx.m_fetchTasks.add(0, operationCtx);
                            operationCtx = null;
                        }

                        shouldRun = false;
                    }
                    else
                    {
                        if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths)
                        {
                            LogUtilities.logDebug("Fetch handler has been signalled to stop. Thread ID: " + String.valueOf(Thread.currentThread().getId()), m_logger);
                        }

                        // Already processed fetch request, so just stop the thread
                        shouldRun = false;
                    }
                }
                else
                {
                    // The queue is read under the client context lock, which removeAllTasks and
                    // the other handlers also take.
                    synchronized (m_clientCtx)
                    {
                        if (m_clientCtx.m_fetchTasks.isEmpty())
                        {
                            if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths)
                            {
                                LogUtilities.logDebug("Fetch task queue is empty and the fetch handler will sleep. Thread ID: " + String.valueOf(Thread.currentThread().getId()), m_logger);
                            }

                            // Only marks this pass as idle; the wait itself happens later, outside
                            // the lock, in the branch where no task was taken.
                            isIdle = true;
                        }
                        else
                        {

                            if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths)
                            {
                                LogUtilities.logDebug("Fetch handler is taking a task from the top of the task queue to process. Thread ID: " + String.valueOf(Thread.currentThread().getId()), m_logger);
                            }

                            // Take tasks from the top of the FIFO queue
                            operationCtx = m_clientCtx.m_fetchTasks.remove(0);
                            // Taking work restores the full idle budget, so only consecutive idle
                            // waits count toward the timeout.
                            timeout = m_settings.m_multiSocketFetchHandlerIdleTimeout;
                            HiveHS2ClientUtils.logOperationHandle(operationCtx, m_logger);
                        }
                    }

                    if (null != operationCtx)
                    {
                        HiveMultiSocketFetchContext multiSocketCtx = operationCtx.m_multiSocketFetchCtx;

                        // Locks are taken client context first, then the operation's fetch
                        // context, the same order every nested block below uses.
                        synchronized (m_clientCtx)
                        {
                            synchronized (multiSocketCtx)
                            {
                                // Another handler may have finished this operation after the task
                                // was queued, so its state is checked before a request is spent on
                                // it.
                                if (null != multiSocketCtx.m_lastRowset)
                                {
                                    if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths)
                                    {
                                        LogUtilities.logDebug("The last row set has been retrieved. No need for any more fetch requests. Thread ID: " + String.valueOf(Thread.currentThread().getId()), m_logger);
                                        HiveHS2ClientUtils.logOperationHandle(operationCtx, m_logger);
                                    }

                                    // The last rowset already came back. Don't need to sent any more fetch requests to this Statement
                                    m_clientCtx.removeAllTasks(operationCtx);
                                    // This task already left the queue, so removeAllTasks did not
                                    // count it; its own decrement happens here.
                                    multiSocketCtx.m_numPendingFetchRequests--;
                                    operationCtx = null;
                                    continue;
                                }
                                else if (null != multiSocketCtx.m_hs2BufferWithError || null != multiSocketCtx.m_fetchException)
                                {
                                    if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths)
                                    {
                                        LogUtilities.logDebug("An error occurred while processing a previous fetch request. No need for any more fetch requests. Thread ID: " + String.valueOf(Thread.currentThread().getId()), m_logger);
                                        HiveHS2ClientUtils.logOperationHandle(operationCtx, m_logger);
                                    }

                                    // Exception already encountered. Don't need to send any more fetch requests to this Statement
                                    multiSocketCtx.m_numPendingFetchRequests--;
                                    // Queued tasks for this operation stay in place in this
                                    // branch; each one reaches here when taken and is dropped with
                                    // its own decrement.
                                    operationCtx = null;
                                    continue;
                                }
                            }
                        }

                        // curPos ends as the index in the ordered rowset where the new buffer is
                        // inserted.
                        int curPos = 0;
                        long curRowOffset = 0;
                        Iterator<HiveServer2BaseBuffer> orderedRowsetIterator;
                        boolean hasMoreRows = false;
                        int numRowsInRowset = 0;

                        // Send the fetch request into a new buffer
                        HiveServer2BaseBuffer hs2Buffer = m_hs2BufferFactory.makeHS2Buffer(operationCtx);

                        // The buffer is made and the request sent without holding any lock, so
                        // several handlers can fetch for the same operation at once.
                        hs2Buffer.setHiveServer2Buffer(m_clientWrapper.FetchResults(operationCtx.m_fetchResultsReq));

                        // process the results
                        TStatus returnStatus = hs2Buffer.getHiveServer2Buffer().getStatus();
                        // Any of these three status codes ends fetching for the operation; only
                        // the first error buffer is kept on the fetch context and later ones are
                        // dropped.
                        if (TStatusCode.ERROR_STATUS == returnStatus.getStatusCode()
                                || TStatusCode.STILL_EXECUTING_STATUS == returnStatus.getStatusCode()
                                || TStatusCode.INVALID_HANDLE_STATUS == returnStatus.getStatusCode())
                        {
                            if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths)
                            {
                                LogUtilities.logError("An server error occurred when processing a fetch request. Error message: " + hs2Buffer.getHiveServer2Buffer().getStatus().getErrorMessage() + " Thread ID: " + String.valueOf(Thread.currentThread().getId()), m_logger);
                                HiveHS2ClientUtils.logOperationHandle(operationCtx, m_logger);
                            }
                            synchronized (m_clientCtx)
                            {
                                synchronized (multiSocketCtx)
                                {
                                   if (null == multiSocketCtx.m_hs2BufferWithError)
                                   {
                                       multiSocketCtx.m_hs2BufferWithError = hs2Buffer;
                                   }

                                   // Server error encountered. Don't need to send any more fetch requests to this Statement
                                   m_clientCtx.removeAllTasks(operationCtx);
                                   multiSocketCtx.m_numPendingFetchRequests--;
                                   operationCtx = null;
                                }
                            }
                        }
                        else
                        {
                            hs2Buffer.initializeBuffer();

                            synchronized (m_clientCtx)
                            {
                                synchronized (multiSocketCtx)
                                {
                                    orderedRowsetIterator = multiSocketCtx.m_orderedRowset.iterator();

                                    // Check if this is the last row set of the result set
                                    numRowsInRowset = HiveHS2ClientUtils.getNumRows(hs2Buffer.getHiveServer2Buffer().getResults(), m_logger);

                                    // Update whether this is the last rowset of the query results
                                    if (hs2Buffer.getHiveServer2Buffer().getResults().isSetResultLinks())
                                    {
                                        // With result links present the row count comes from them;
                                        // the sum stops at the first positive total, since only
                                        // whether it exceeds zero matters. Example: link counts 0,
                                        // 0, 5 stop at 5 and give hasMoreRows true, while an empty
                                        // link list or all zeros give false.
                                        int numRowsInLinks = 0;
                                        for (TSparkArrowResultLink resultLink : hs2Buffer.getHiveServer2Buffer().getResults().getResultLinks())
                                        {
                                            numRowsInLinks += resultLink.getRowCount();
                                            if (numRowsInLinks > 0)
                                            {
                                                break;
                                            }
                                        }
                                        hasMoreRows = 0 < numRowsInLinks;
                                    }
                                    else
                                    {
                                        hasMoreRows = 0 < numRowsInRowset;
                                    }

                                    // When the utility returns true the server's own flag replaces
                                    // the inferred value, so a rowset that holds rows can still be
                                    // marked as the last one.
                                    if (HiveHS2ClientUtils.correctHasMoreRowsResult(m_settings, m_logger))
                                    {
                                        // Use the hasMoreRows value reported by the server
                                        hasMoreRows = hs2Buffer.getHiveServer2Buffer().isHasMoreRows();
                                    }

                                    // Checked again under the locks because another handler may
                                    // have stored a last rowset after the earlier check.
                                    if (!hasMoreRows)
                                    {
                                        if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths)
                                        {
                                            LogUtilities.logDebug("There are no more rows to retrieve, setting the fetched response as the last rowset.  Thread ID: " + String.valueOf(Thread.currentThread().getId()), m_logger);
                                            HiveHS2ClientUtils.logOperationHandle(operationCtx, m_logger);
                                        }
                                        // The first buffer with no more rows becomes m_lastRowset
                                        // and is kept out of the ordered list. A later one with
                                        // the same or a higher start offset is discarded, while
                                        // one with a lower offset falls through and is inserted
                                        // like any other rowset.
                                        if (null == multiSocketCtx.m_lastRowset)
                                        {
                                            multiSocketCtx.m_lastRowset = hs2Buffer;

                                            // Last rowset received. Don't need to send any more fetch requests to this Statement
                                            m_clientCtx.removeAllTasks(operationCtx);
                                            multiSocketCtx.m_numPendingFetchRequests--;
                                            operationCtx = null;
                                            continue;
                                        }
                                        else if (multiSocketCtx.m_lastRowset.getHiveServer2Buffer().getResults().getStartRowOffset() <= hs2Buffer.getHiveServer2Buffer().getResults().getStartRowOffset())
                                        {

                                            // A last rowset with a smaller or equal starting row offset already exists, so discard this buffer
                                            m_clientCtx.removeAllTasks(operationCtx);
                                            multiSocketCtx.m_numPendingFetchRequests--;
                                            operationCtx = null;

                                            continue;
                                        }
                                    }

                                    // Use the starting row offset the server sent back
                                    curRowOffset = hs2Buffer.getHiveServer2Buffer().getResults().getStartRowOffset();

                                    // Loop through the row sets already received and place the next rowset into the correct position
                                    while (orderedRowsetIterator.hasNext())
                                    {
                                        // Scans the sorted list: curPos counts buffers that start
                                        // before this one, and the scan stops at the first that
                                        // starts after it. Example: with buffers at 0 and 200
                                        // holding 100 rows each, a buffer at 100 passes the first,
                                        // breaks at the second and is inserted at position 1.
                                        HiveServer2BaseBuffer nextRowset = orderedRowsetIterator.next();

                                        int curRowsInIterRowset = HiveHS2ClientUtils.getNumRows(nextRowset.getHiveServer2Buffer().getResults(), m_logger);

                                        long curStartRowOffset = nextRowset.getHiveServer2Buffer().getResults().getStartRowOffset();

                                        // Catch unexpected intersecting rowsets
                                        if (curRowOffset >= curStartRowOffset
                                                && curRowOffset < (curStartRowOffset + curRowsInIterRowset))
                                        {
                                            // Only this buffer's start is tested against each
                                            // existing range [start, start + rows); a start of 150
                                            // against a buffer at 100 with 100 rows throws here,
                                            // and the catch below records the exception for the
                                            // operation.
                                            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                                                    HiveJDBCMessageKey.HIVE_ROW_FETCHING_ERR.name(), "A processed fetch request row set intersects with an existing row set in the cache.");
                                        }
                                        else if (curRowOffset < curStartRowOffset)
                                        {
                                            break;
                                        }

                                        curPos++;
                                    }

                                    if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths)
                                    {
                                        LogUtilities.logDebug("A fetched response has been added to the rowset at row offset: " + String.valueOf(curRowOffset) +
                                        " Num rows: " + String.valueOf(numRowsInRowset) +
                                        " Pos: " + String.valueOf(curPos) +
                                        " Thread ID: " + String.valueOf(Thread.currentThread().getId()), m_logger);
                                        HiveHS2ClientUtils.logOperationHandle(operationCtx, m_logger);
                                    }

                                    // Inserting at curPos keeps m_orderedRowset sorted by start
                                    // row offset.
                                    multiSocketCtx.m_orderedRowset.add(curPos, hs2Buffer);
                                    multiSocketCtx.m_numPendingFetchRequests--;
                                    operationCtx = null;
                                }
                            }
                        }
                    }
                    else
                    {
                        // No fetch tasks were found, so the handler will sleep
                        if (isIdle)
                        {
                            // Cleared so the next pass looks at the queue again before waiting
                            // another time.
                            isIdle = false;
                            long idleStartTime = System.currentTimeMillis();
                            long semaphoreDuration = m_settings.m_multiSocketFetchIdleHandlerSemaphoreTimeout;

                            if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths)
                            {
                                LogUtilities.logDebug("Fetch handler attempting to acquire m_idleHandlerSemaphore. idleStartTime: " + String.valueOf(idleStartTime) + " Thread ID: " + String.valueOf(Thread.currentThread().getId()), m_logger);
                                HiveHS2ClientUtils.logOperationHandle(operationCtx, m_logger);
                            }

                            // Waits up to the semaphore timeout; a released permit wakes one idle
                            // handler early and is used up here. Either outcome loops back to
                            // check the queue again.
                            if (!m_clientCtx.m_idleHandlerSemaphore.tryAcquire(semaphoreDuration, TimeUnit.MILLISECONDS))
                            {
                                if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths)
                                {
                                    LogUtilities.logDebug("Timed out before the m_idleHandlerSemaphore was acquired. Thread ID: " + String.valueOf(Thread.currentThread().getId()), m_logger);
                                    HiveHS2ClientUtils.logOperationHandle(operationCtx, m_logger);
                                }
                            }
                            else
                            {
                                if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths)
                                {
                                    LogUtilities.logDebug("Sucessfully acquired the m_idleHandlerSemaphore. Thread ID: " + String.valueOf(Thread.currentThread().getId()), m_logger);
                                    HiveHS2ClientUtils.logOperationHandle(operationCtx, m_logger);
                                }
                            }

                            // With a zero semaphore timeout tryAcquire returns at once and the
                            // idle budget is never charged, so the handler does not time out while
                            // idle.
                            if (0 != semaphoreDuration)
                            {
                                long idleEndTime = System.currentTimeMillis();
                                // Charges the wall-clock time actually spent waiting, including a
                                // wait cut short by a permit.
                                timeout -= (idleEndTime - idleStartTime);

                                if (0 >= timeout)
                                {
                                    if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths)
                                    {
                                        LogUtilities.logDebug("Fetch thread has exceeded the idle time limit. Shutting down. Thread ID: " + String.valueOf(Thread.currentThread().getId()), m_logger);
                                        HiveHS2ClientUtils.logOperationHandle(operationCtx, m_logger);
                                    }

                                    // Idle time limit exceeded, so shut down the handler thread
                                    stop();
                                }
                            }
                        }
                    }
                }
            }
        }
        catch(InterruptedException e)
        {
            // When this comes from the idle wait no task is in hand, so nothing is put back or
            // counted.
            if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths)
            {
                LogUtilities.logDebug("Thread has been interrupted. Thread ID: " + String.valueOf(Thread.currentThread().getId()), m_logger);
            }
        }
        catch(Throwable e)
        {
            // A task in hand carries the failure: its other queued tasks are removed, the first
            // exception is kept on its fetch context and its pending count drops for this task.
            if (null != operationCtx)
            {
                if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths)
                {
                    LogUtilities.logError("Caught exception when processing the current fetch request. Error message: " + e.getMessage() + " Thread ID: " + String.valueOf(Thread.currentThread().getId()), m_logger);
                    HiveHS2ClientUtils.logOperationHandle(operationCtx, m_logger);
                }

                // removeAllTasks takes the client context lock itself, so it runs before the fetch
                // context is locked, which keeps the lock order.
                m_clientCtx.removeAllTasks(operationCtx);

                final HiveMultiSocketFetchContext multiSocketCtx = operationCtx.m_multiSocketFetchCtx;

                synchronized (multiSocketCtx)
                {
                    if (null == multiSocketCtx.m_fetchException)
                    {
                        operationCtx.m_multiSocketFetchCtx.m_fetchException = e;
                    }
                    multiSocketCtx.m_numPendingFetchRequests--;
                    operationCtx = null;
                }
            }
            else
            {
                if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths)
                {
                    LogUtilities.logError("Caught exception when not processing a fetch request. Error message: " + e.getMessage() + " Thread ID: " + String.valueOf(Thread.currentThread().getId()), m_logger);
                }
            }
        }

        // Runs after the loop ends, whether normally or through either catch, so the fetcher count
        // drops once for each handler that finishes.
        synchronized (m_clientCtx)
        {
            m_clientCtx.m_numFetchers--;
        }

        // The null checks let a wrapper with no input protocol or transport pass; otherwise
        // closing ends this handler's connection.
        if (null != m_clientWrapper
                && null != m_clientWrapper.getInputProtocol()
                && null != m_clientWrapper.getInputProtocol().getTransport())
        {
            m_clientWrapper.getInputProtocol().getTransport().close();
        }

        if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths)
        {
            LogUtilities.logDebug("Fetch handler is terminating its run. Thread ID: " + String.valueOf(Thread.currentThread().getId()), m_logger);
        }
    }

    /**
     * Only sets the flag; a handler waiting on the semaphore sees it once the wait times out or a
     * permit arrives.
     */
    public void stop()
    {
        if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths)
        {
            LogUtilities.logFunctionEntrance(m_logger);
        }
        m_isStopSignaled.set(true);
    }

    public boolean isStopSignaled()
    {
        if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths)
        {
            LogUtilities.logFunctionEntrance(m_logger);
        }
        return m_isStopSignaled.get();
    }
}
