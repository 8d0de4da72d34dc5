package com.amazon.impala.jdbc.utils;

import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.Warning;

/**
 * Posts warnings, or writes them to the debug log instead when the connection asks for that.
 */
public final class WarningsUtils
{
    /** Value of the suppress flag that posts warnings to the listener. */
    public static final boolean DO_NOT_SUPPRESS_WARNING_AS_DEBUG_LOG = false;

    private WarningsUtils()
    {
    }

    /**
     * Posts a warning to the listener, or logs it at debug level when suppressAsDebugLog is set.
     *
     * @param warning             The warning.
     * @param warningListener     The listener; if null, the warning is only logged.
     * @param logger              The logger.
     * @param suppressAsDebugLog  Whether the warning goes to the debug log instead.
     */
    public static void postWarning(
        Warning warning,
        IWarningListener warningListener,
        ILogger logger,
        boolean suppressAsDebugLog)
    {
        if (suppressAsDebugLog || null == warningListener)
        {
            LogUtilities.logDebug("Warning: " + warning.getMessage(), logger);
        }
        else
        {
            warningListener.postWarning(warning);
        }
    }
}
