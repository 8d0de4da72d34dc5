package com.amazon.impala.hivecommon.dataengine;

import com.amazon.impala.dsi.exceptions.OperationCanceledException;
import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.api.CurrentBufferContext;
import com.amazon.impala.hivecommon.api.HiveOperationContext;
import com.amazon.impala.hivecommon.api.IHiveClient;
import com.amazon.impala.hivecommon.api.IHiveServerBuffer;
import com.amazon.impala.hivecommon.api.RowsetBuffer;
import com.amazon.impala.hivecommon.core.BackgroundFetcherExecutionContextMap;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCExceptionUtils;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 *
 * Double-buffer implementation
 *
 */
public class BackgroundFetcher implements Runnable {

    private RowsetBuffer<IHiveServerBuffer>[] m_cachedBuffers;
    private int m_bufferFetchIndex;
    private int m_bufferCacheIndex;
    private IHiveClient<IHiveServerBuffer> m_client;
    private HiveOperationContext m_context;
    private Semaphore m_fetchBufferSemaphore;
    private Semaphore m_cacheBufferSemaphore;
    private AtomicBoolean m_isRunning = new AtomicBoolean();
    private ILogger m_logger;
    private HiveJDBCSettings m_settings;

    public ErrorException m_exception = null;
    public boolean m_isCancelled;
    
    public BackgroundFetcher(HiveOperationContext context,
                             IHiveClient<IHiveServerBuffer> client,
                             ILogger logger,
                             HiveJDBCSettings settings) {
        m_client = client;
        m_context = context;
        m_logger = logger;
        m_settings = settings;
        m_bufferFetchIndex = 0;
        m_bufferCacheIndex = 0;

        m_cacheBufferSemaphore = new Semaphore(0);
        m_fetchBufferSemaphore = new Semaphore(1);

        m_cachedBuffers = new RowsetBuffer[2];

        try {
            m_cachedBuffers[0] = m_client.makeRowsetBuffer(m_context);
            m_cachedBuffers[1] = m_client.makeRowsetBuffer(m_context);
        } catch (ErrorException e) {
            m_exception = e;
        }

        m_isRunning.set(true);
        m_isCancelled = false;

        m_context.m_foregroundThreadID =  Thread.currentThread().getId();
    }

    public void cleanUp() {
        for(RowsetBuffer<IHiveServerBuffer> buffer : m_cachedBuffers) {
            if (null != buffer) {
                buffer.close();
            }
        }
    }

    // Clears the stored exception once the fetcher is no longer running.

    public void resetException() {
        if (!m_isRunning.get()) {
            m_exception = null;
        }
    }

    // The main processing of this background thread for double buffer fetching
    // and driver thread for pulling from cache.

    public void run() {
        try {
            m_context.m_backgroundThreadID =  Thread.currentThread().getId();
            BackgroundFetcherExecutionContextMap.putContext(
                    m_context.m_backgroundThreadID, m_context);
        } catch (Throwable t) {
            if (t instanceof Exception) {
                HiveJDBCExceptionUtils.logException((Exception)t, m_logger);
            } else {
                LogUtilities.logWarning("Caught Throwable in BackgroundFetcher.run(): " + t.getMessage(), m_logger);
            }

            m_exception = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.DOUBLE_BUFFERED_FETCH_ERR.name(),
                    String.valueOf( m_context.m_foregroundThreadID),
                    String.valueOf( m_context.m_backgroundThreadID),
                    t.getMessage());
            m_exception.initCause(t);
            m_isRunning.set(false);
            m_cacheBufferSemaphore.release();
        }

        while (isRunning()) {
            try {
                // Block until client requests more data
                m_fetchBufferSemaphore.acquire();

                // Even if the semaphore is acquired, the thread may have stopped
                // due to error, cancellation or the result set is garbage-collected.
                // So check running status again before doing fetch

                if (m_isRunning.get()) {
                    m_client.fetchRows(m_context,
                                       m_cachedBuffers[m_bufferCacheIndex]);

                    m_cachedBuffers[m_bufferCacheIndex].m_isConsumed = false;

                    if (!m_cachedBuffers[m_bufferCacheIndex].m_bufferHasMoreRows) {
                        // We are done.

                        // Set the m_isRunning flag before releasing the
                        // m_cacheBufferSemaphore; so the driver thread does not
                        // continue to wait.

                        m_isRunning.set(false);
                    } else {
                        // There are more to be cached; bump the buffer cache index;
                        m_bufferCacheIndex =
                                (m_bufferCacheIndex + 1) %
                                m_cachedBuffers.length;
                    }
                } // if m_isRunning
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();

                HiveJDBCExceptionUtils.logException(e, m_logger);

                m_exception = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                        HiveJDBCMessageKey.DOUBLE_BUFFERED_FETCH_ERR.name(),
                        String.valueOf( m_context.m_foregroundThreadID),
                        String.valueOf( m_context.m_backgroundThreadID),
                        e.getMessage());
                m_exception.initCause(e);
                m_isRunning.set(false);
            } catch (OperationCanceledException e){
                HiveJDBCExceptionUtils.logException(e,m_logger);
                m_exception = e;
                m_isCancelled = true;
                m_isRunning.set(false);
            } catch (ErrorException e) {
                HiveJDBCExceptionUtils.logException(e, m_logger);
                m_exception = e;
                m_isRunning.set(false);
            } catch (Throwable t) {
                if (t instanceof Exception) {
                    HiveJDBCExceptionUtils.logException((Exception)t, m_logger);
                } else {
                    LogUtilities.logWarning("Caught Throwable in BackgroundFetcher.run() while the thread is running: " + t.getMessage(), m_logger);
                }

                m_exception = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                        HiveJDBCMessageKey.DOUBLE_BUFFERED_FETCH_ERR.name(),
                        String.valueOf( m_context.m_foregroundThreadID),
                        String.valueOf( m_context.m_backgroundThreadID),
                        t.getMessage());
                m_exception.initCause(t);
                m_isRunning.set(false);
            } finally {

                // Notify the driver thread of the just cached data.

                m_cacheBufferSemaphore.release();
            }
        }

        LogUtilities.logDebug("run() terminating. Foreground thread ID: "  +
                String.valueOf(m_context.m_foregroundThreadID) +
                " Background thread ID: " +
                String.valueOf(m_context.m_backgroundThreadID),
                m_logger);
    }

    // Get the next buffer for processing.

    public boolean getNextBuffer(CurrentBufferContext currentBufferContext)
            throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger, currentBufferContext);

        if (null != m_exception) {
            throw m_exception;
        }

        if (isRunning()) {

            // There seems to be more data. If cache is empty, then
            // the following thread semaphore will block until the
            // background thread to cache some buffered data.
            // If the cache is non-empty, then there is no need to block
            // waiting, so continue

            try {
                m_cacheBufferSemaphore.acquire();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();

                m_isRunning.set(false);

                m_fetchBufferSemaphore.release();

                ErrorException e2 = HiveJDBCCommonDriver.s_HiveMessages.
                        createGeneralException(
                                HiveJDBCMessageKey.DOUBLE_BUFFERED_FETCH_ERR.name(),
                                String.valueOf(m_context.m_foregroundThreadID),
                                String.valueOf(m_context.m_backgroundThreadID),
                                e.getMessage());

                e2.initCause(e);

                throw e2;
            }
        }

        // In case the above semaphore acquisition finished due to error in
        // the background fetching, check for that first before anything else
        // This is needed so the m_isRunning flag set in the background
        // thread to false due to error will be acknowledged in the following
        // checking

        if (null != m_exception)
            throw m_exception;

        // There is data in the cache; so just go with it

        currentBufferContext.m_currentBuffer =
                m_cachedBuffers[m_bufferFetchIndex];

        if (currentBufferContext.m_currentBuffer.m_isConsumed) {

            // < defensive coding; this condition should never arise >
            // This happens only if the background thread found data
            // indicating more data to be coming; but the main thread
            // had used up that data -- this should not happen; stop;
            // also stop the background thread

            m_isRunning.set(false);

            m_fetchBufferSemaphore.release();

            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.ROWSET_BUFFER_ALREADY_CONSUMED_ERR.name(),
                    String.valueOf( m_context.m_foregroundThreadID),
                    String.valueOf( m_context.m_backgroundThreadID));
        }

        if (!currentBufferContext.m_currentBuffer.m_bufferHasMoreRows) {
            // Reached the end of data; stop the background thread

            // Wait on the fetch end signal before signalling the background
            // thread to exit
            try {
                if( !m_context.m_fetchEndSemaphore.tryAcquire(
                        m_settings.m_fetchEndWaitTime, TimeUnit.SECONDS)) {

                    throw HiveJDBCCommonDriver.s_HiveMessages.
                            createGeneralException(
                                    HiveJDBCMessageKey.FETCH_END_SEMAPHORE_ERR.name(),
                                    String.valueOf(m_context.m_foregroundThreadID),
                                    String.valueOf(m_context.m_backgroundThreadID));
                }

                // if fetchend semaphore is acquired successfully, then need to
                // check the status of background fetch execution thread; if any
                // exception, need to throw out; it does not get set to the background
                // fetcher thread
                Throwable fetcherError = m_context.m_backgroundFetcherError;
                if (null != fetcherError) {
                    ErrorException e2 = HiveJDBCCommonDriver.s_HiveMessages.
                            createGeneralException(
                                    HiveJDBCMessageKey.DOUBLE_BUFFERED_FETCH_ERR.name(),
                                    String.valueOf( m_context.m_foregroundThreadID),
                                    String.valueOf( m_context.m_backgroundThreadID),
                                    fetcherError.getMessage());

                    e2.initCause(fetcherError);
                    throw e2;
                }

            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();

                ErrorException e2 = HiveJDBCCommonDriver.s_HiveMessages.
                        createGeneralException(
                                HiveJDBCMessageKey.DOUBLE_BUFFERED_FETCH_ERR.name(),
                                String.valueOf( m_context.m_foregroundThreadID),
                                String.valueOf( m_context.m_backgroundThreadID),
                                e.getMessage());

                e2.initCause(e);

                throw e2;
            } finally {
                // Issue stop to the background fetcher. The fetch end
                // semaphore has no use anymore. So leave it be.
                m_isRunning.set(false);

                // Notify the background thread. It may be waiting to fetch
                // more data to cache

                m_fetchBufferSemaphore.release();
            }

            return false;
        }

        // There is more data; cycle the buffer index around

        m_bufferFetchIndex = (m_bufferFetchIndex + 1)%m_cachedBuffers.length;

        // Validate before returning data to the client
        m_client.checkFetchErrors(currentBufferContext.m_currentBuffer);

        // If the buffer being accessed now (the next buffer to be cycle around)
        // is the same as the buffer being cache, then just let the background thread
        // knows it can start filling up the buffer.
        // Otherwise don't do anything. In either case, the main thread (driver) does
        // not block

        if (m_bufferFetchIndex == m_bufferCacheIndex) {
            m_fetchBufferSemaphore.release();
        }

        return true;
    }

    // Stop the background thread fetching
    public void stop() {

        // Clear the running flag first, so the thread loop sees it after
        // waking up from acquire() on the fetch buffer semaphore.

        m_isRunning.set(false);

        // Release a permit so a blocked acquire() in the thread returns.

        m_fetchBufferSemaphore.release();
    }

    private boolean isRunning() {
        return m_isRunning.get();
    }
}
