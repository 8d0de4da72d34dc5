/*
 * Thread pool whose afterExecute hook records a task's failure on the HiveOperationContext
 * registered for the worker thread in BackgroundFetcherExecutionContextMap. It then releases that
 * context's fetch-end semaphore and unregisters the thread. BackgroundFetcher.getNextBuffer waits
 * on that semaphore and then reads the recorded error, so the release has to happen even when the
 * lookup or get fails.
 */
package com.amazon.impala.hivecommon.core;

import com.amazon.impala.hivecommon.api.HiveOperationContext;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Extended version of ThreadPoolExecutor that propagates any exception from
 * the executing thread
 *
 */
public class ThreadPoolExecutorExt extends ThreadPoolExecutor {

    public ThreadPoolExecutorExt(int corePoolSize,
                                 int maximumPoolSize,
                                 long keepAliveTime,
                                 TimeUnit unit,
                                 BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        // Stays -1 if reading the thread id throws, and removeContext is then called with -1.
        long threadId = -1;
        HiveOperationContext context = null;

        try {
            threadId = Thread.currentThread().getId();
            context = BackgroundFetcherExecutionContextMap.getContext(threadId);

            super.afterExecute(r, t);

            // Get any error from the execution
            if (null != t) {
                // With no registered context, the error is not recorded anywhere.
                if (null != context) {
                    context.m_backgroundFetcherError = t;
                }
            } else if (r instanceof Future<?>) {
                ((Future<?>) r).get();
            }
        } catch (Throwable th) {
            // Mostly reached from Future.get, which rethrows a submitted task's failure wrapped in
            // ExecutionException. If get was interrupted, the interrupt flag is restored.
            if (th instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }

            if (null != context) {
                context.m_backgroundFetcherError = th;
            }
        } finally {
            if (null != context) {
                // Released on success and on failure, so a waiter on fetch end is woken once for
                // each finished task that has a context.
                context.m_fetchEndSemaphore.release();
            }

            // Unregistering keeps a reused pool thread from reporting into a stale context.
            BackgroundFetcherExecutionContextMap.removeContext(threadId);
        }
    }
}
