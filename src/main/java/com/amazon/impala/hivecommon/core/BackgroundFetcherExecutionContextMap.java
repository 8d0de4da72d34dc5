/*
 * Keeps a process-wide registry from background fetcher thread IDs to the operation context each
 * thread serves, so a background thread can find its context by key. All reads and writes lock on
 * the single static map, so callers on different threads can use it concurrently. A context is
 * registered with putContext, looked up with getContext and dropped with one of the two
 * removeContext overloads; debug logging happens only when the context carries a logger.
 */
package com.amazon.impala.hivecommon.core;

import com.amazon.impala.hivecommon.api.HiveOperationContext;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;

import java.util.HashMap;
import java.util.Map;

/* Maps background fetcher thread IDs to their operation contexts. */

public class  BackgroundFetcherExecutionContextMap{
    /**
     * Static and shared by every caller; the large initial capacity presizes it for many
     * concurrent fetchers.
     */
    private static Map<Long, HiveOperationContext> s_backgroundThreadToContext = new HashMap<Long, HiveOperationContext>(
            65535);

    /**
     * Returns null when no context is registered under the key, and then logs nothing.
     */
    public static HiveOperationContext getContext(Long contextKey) {
        synchronized (s_backgroundThreadToContext) {
            HiveOperationContext ret = s_backgroundThreadToContext.get(contextKey);

            if (null != ret) {
                ILogger logger = ret.getLogger();
                if (null != logger) {
                    LogUtilities.logDebug("Retrieving context from map, Foreground ID: "
                            + ret.m_foregroundThreadID + ", Background ID: "
                            + contextKey, logger);
                }
            }
            return ret;
        }
    }

    /**
     * The context must be non-null because its logger is read before the lock is taken; a second
     * put under the same key replaces the earlier context.
     */
    public static void putContext(
        Long contextKey,
        HiveOperationContext context)
    {
        ILogger logger = context.getLogger();
        if (null != logger) {
            LogUtilities.logFunctionEntrance(logger, context);
        }

        synchronized (s_backgroundThreadToContext) {
            s_backgroundThreadToContext.put(contextKey, context);
            if (null != logger) {
                LogUtilities.logDebug("Adding context to map, Foreground ID: "
                        + context.m_foregroundThreadID + ", Background ID: " + contextKey, logger);
            }
        }
    }

    /**
     * Removes whatever is registered under the key, without comparing contexts and without
     * logging.
     */
    public static void removeContext(
        Long contextKey)
    {
        synchronized (s_backgroundThreadToContext) {
            s_backgroundThreadToContext.remove(contextKey);
        }
    }

    public static void removeContext(
        HiveOperationContext context)
    {
        ILogger logger = context.getLogger();
        if (null != logger) {
            LogUtilities.logFunctionEntrance(logger, context);
        }
        synchronized (s_backgroundThreadToContext) {
            // The key comes from the context's own background thread ID rather than from the
            // caller.
            Long contextKey = context.m_backgroundThreadID;
            HiveOperationContext contextinMap = s_backgroundThreadToContext.get(contextKey);
            // Removal happens only when the mapped entry equals this context, so removing a stale
            // context leaves a newer one registered under the same thread ID in place.
            if (null != contextinMap && contextinMap.equals(context)) {
                s_backgroundThreadToContext.remove(contextKey);
                if (null != logger) {
                    LogUtilities.logDebug("Removing context from map, Foreground ID: "
                            + context.m_foregroundThreadID + ", Background ID: "
                            + contextKey, logger);
                }
            }
        }
    }
}
