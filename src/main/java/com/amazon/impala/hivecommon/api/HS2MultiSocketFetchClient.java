/*
 * Fetches one result set over several extra connections at once. handleFetchResultsRequest queues
 * one task per wanted row set on the shared client context and starts handler threads, each on its
 * own transport. It then polls the operation's fetch context until the row set that starts at the
 * next expected row offset arrives. In this class the client context is always locked before the
 * fetch context. disconnect stops the handlers before the base class closes the session.
 */
package com.amazon.impala.hivecommon.api;

import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.utils.HiveHS2ClientUtils;
import com.amazon.impala.jdbc42.internal.apache.http.client.CookieStore;
import com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TBinaryProtocol;
import com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TProtocol;
import com.amazon.impala.jdbc42.internal.apache.thrift.transport.TTransport;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;

/**
 * A client that fetches the rows of a result set over several connections at once: fetch requests are queued
 * for a pool of fetch handlers, each with its own transport, and the row sets they bring back are handed out
 * in the order of their row offsets.
 */
public class HS2MultiSocketFetchClient extends HS2Client
{
    /**
     * Passed to every handler this client starts; holds the task queue, the count of started
     * handlers and the semaphore released once per queued task.
     */
    private final HiveMultiSocketFetchClientContext m_clientCtx = new HiveMultiSocketFetchClientContext();
    private final List<HiveMultiSocketFetchHandler> m_handlers = new ArrayList<HiveMultiSocketFetchHandler>();

    /**
     * Constructor; connects and opens the session like HS2Client.
     */
    public HS2MultiSocketFetchClient(HiveJDBCSettings settings, TProtocol protocol, ILogger logger,
        IWarningListener warningListener) throws ErrorException
    {
        super(settings, protocol, logger, warningListener);
    }

    @Override
    public void disconnect() throws ErrorException
    {
        synchronized (m_clientCtx)
        {
            for (HiveMultiSocketFetchHandler handler : m_handlers)
            {
                handler.stop();
            }
            m_handlers.clear();
            // Releasing one permit per started handler lets any handler blocked on the semaphore
            // return after being stopped.
            m_clientCtx.m_idleHandlerSemaphore.release(m_clientCtx.m_numFetchers);
        }
        super.disconnect();
    }

    @Override
    protected void handleFetchResultsRequest(RowsetBuffer<HiveServer2BaseBuffer> buffer,
        HiveOperationContext context) throws Throwable
    {
        HiveMultiSocketFetchContext fetchCtx = context.m_multiSocketFetchCtx;
        synchronized (m_clientCtx)
        {
            synchronized (fetchCtx)
            {
                // Only the first request sets the starting point: the driver-side offset becomes
                // the offset the first row set handed out must begin at.
                if (!fetchCtx.m_isFirstFetchRequestSent)
                {
                    fetchCtx.m_isFirstFetchRequestSent = true;
                    fetchCtx.m_nextStartRowOffset = context.m_driverSideStartRowOffset;
                }
            }
        }
        int attempts = 0;
        while (true)
        {
            synchronized (m_clientCtx)
            {
                synchronized (fetchCtx)
                {
                    // An error from a handler ends the fetch, even if row sets are already cached.
                    if (null != fetchCtx.m_fetchException)
                    {
                        throw fetchCtx.m_fetchException;
                    }
                    HiveServer2BaseBuffer next = takeNextRowset(fetchCtx);
                    // An error buffer is handed out only when no in-order row set is ready, so
                    // rows before the error come first.
                    if (null == next && null != fetchCtx.m_hs2BufferWithError)
                    {
                        next = fetchCtx.m_hs2BufferWithError;
                    }
                    if (null != next)
                    {
                        buffer.getBuffer().setHiveServer2Buffer(next.getHiveServer2Buffer());
                        queueFetchTasks(context);
                        return;
                    }
                    queueFetchTasks(context);
                }
            }
            // The first attempts only yield. Later attempts sleep for the attempt count in
            // milliseconds, at least 1 and at most the cap. With 10 yielding attempts and a cap of
            // 50, attempt 11 sleeps 11 ms and attempt 80 sleeps 50 ms. The wait happens outside
            // both locks.
            if (++attempts > m_settings.m_numMultiSocketFetchConsumerAttemptsBeforeBackOff)
            {
                Thread.sleep(Math.max(1, Math.min(attempts, m_settings.m_maxMultiSocketFetchConsumerWaitTimeMS)));
            }
            else
            {
                Thread.yield();
            }
        }
    }

    // The row set that starts at the next row offset, removed from the cache; or null if it has not come yet.
    private HiveServer2BaseBuffer takeNextRowset(HiveMultiSocketFetchContext fetchCtx)
    {
        HiveServer2BaseBuffer next = null;
        // Only the head of the cache is checked, so a row set that arrived early waits until the
        // offsets before it are filled.
        if (!fetchCtx.m_orderedRowset.isEmpty())
        {
            HiveServer2BaseBuffer first = fetchCtx.m_orderedRowset.get(0);
            if (first.getHiveServer2Buffer().getResults().getStartRowOffset() == fetchCtx.m_nextStartRowOffset)
            {
                next = fetchCtx.m_orderedRowset.remove(0);
            }
        }
        else if (null != fetchCtx.m_lastRowset
            && fetchCtx.m_lastRowset.getHiveServer2Buffer().getResults().getStartRowOffset()
                <= fetchCtx.m_nextStartRowOffset)
        {
            // The last row set; handed out again (empty of new rows) if asked for after it.
            next = fetchCtx.m_lastRowset;
            // An offset below the next one means this row set was already handed out, so it is
            // returned again without moving the offset. With a last set at 500 of 20 rows, the
            // first take moves 500 to 520; later takes return it unchanged.
            if (next.getHiveServer2Buffer().getResults().getStartRowOffset() < fetchCtx.m_nextStartRowOffset)
            {
                return next;
            }
        }
        if (null != next)
        {
            fetchCtx.m_nextStartRowOffset +=
                HiveHS2ClientUtils.getNumRows(next.getHiveServer2Buffer().getResults(), m_logger);
        }
        return next;
    }

    // Queues fetch requests up to the row set limit and starts the handlers to serve them.
    private void queueFetchTasks(HiveOperationContext context) throws ErrorException
    {
        HiveMultiSocketFetchContext fetchCtx = context.m_multiSocketFetchCtx;
        // Pending requests plus cached row sets count against the limit: a limit of 4 with 1
        // pending and 2 cached queues one more task.
        int outstanding = fetchCtx.m_numPendingFetchRequests + fetchCtx.m_orderedRowset.size();
        int queued = 0;
        // Queuing stops once the last row set, an error buffer or an exception has been seen. A
        // limit of 0 or less acts as 1.
        while (null == fetchCtx.m_lastRowset && null == fetchCtx.m_hs2BufferWithError
            && null == fetchCtx.m_fetchException
            && outstanding < Math.max(1, m_settings.m_maxNumMultiSocketFetchRowsetPerOperation))
        {
            m_clientCtx.m_fetchTasks.add(context);
            fetchCtx.m_numPendingFetchRequests++;
            outstanding++;
            queued++;
        }
        // Handlers are added only while there are fewer than the handler limit and fewer than the
        // queued tasks, which include tasks of every operation.
        while (m_clientCtx.m_numFetchers < Math.max(1, m_settings.m_maxNumMultiSocketFetchHandlers)
            && m_clientCtx.m_numFetchers < m_clientCtx.m_fetchTasks.size())
        {
            startHandler();
        }
        if (0 < queued)
        {
            m_clientCtx.m_idleHandlerSemaphore.release(queued);
        }
    }

    // Opens a new transport and starts a fetch handler on it.
    private void startHandler() throws ErrorException
    {
        CookieStore cookies = null;
        // Over HTTP, the new transport gets the session transport's cookie store.
        if (m_protocol.getTransport() instanceof TETHttpClient)
        {
            cookies = ((TETHttpClient) m_protocol.getTransport()).getCookieStore();
        }
        TTransport transport = HiveServer2ClientFactory.createTransport(m_settings,
            m_warningListener.getMessageSource(), m_warningListener.getLocale(), m_logger, cookies);
        HiveMultiSocketFetchHandler handler = new HiveMultiSocketFetchHandler(
            m_settings, m_clientCtx, createHS2ClientWrapper(new TBinaryProtocol(transport)), this, m_logger);
        m_handlers.removeIf(HiveMultiSocketFetchHandler::isStopSignaled);
        m_handlers.add(handler);
        m_clientCtx.m_numFetchers++;
        Thread thread = new Thread(handler, "MultiSocketFetchHandler");
        // As a daemon thread, a running handler does not keep the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
        LogUtilities.logDebug("Started a fetch handler; handlers: " + m_clientCtx.m_numFetchers, m_logger);
    }
}
