package com.amazon.impala.support;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

/**
 * Static helpers that write to an {@link ILogger} on behalf of the calling method, whose package,
 * class and method name they find from the call stack. A null logger logs nothing.
 */
public final class LogUtilities
{
    private LogUtilities()
    {
        // No instances.
    }

    /**
     * Logs the entry into the calling function, with its arguments, at TRACE level.
     *
     * @param logger The logger; may be null.
     * @param params The arguments of the calling function.
     */
    public static void logFunctionEntrance(ILogger logger, Object... params)
    {
        if (isLogging(logger, LogLevel.TRACE))
        {
            String message = (null == params || 0 == params.length)
                ? "+++++ enter +++++"
                : "+++++ enter +++++ " + Arrays.deepToString(params);
            write(logger, LogLevel.TRACE, message);
        }
    }

    /**
     * Logs an error message.
     *
     * @param message The message.
     * @param logger The logger; may be null.
     */
    public static void logError(String message, ILogger logger)
    {
        log(logger, LogLevel.ERROR, message);
    }

    /**
     * Logs an exception with its stack trace at ERROR level.
     *
     * @param exception The exception.
     * @param logger The logger; may be null.
     */
    public static void logError(Throwable exception, ILogger logger)
    {
        if (isLogging(logger, LogLevel.ERROR))
        {
            write(logger, LogLevel.ERROR, describe(exception));
        }
    }

    /**
     * Logs a warning message.
     *
     * @param message The message.
     * @param logger The logger; may be null.
     */
    public static void logWarning(String message, ILogger logger)
    {
        log(logger, LogLevel.WARNING, message);
    }

    /**
     * Logs an exception with its stack trace at WARNING level.
     *
     * @param exception The exception.
     * @param logger The logger; may be null.
     */
    public static void logWarning(Throwable exception, ILogger logger)
    {
        if (isLogging(logger, LogLevel.WARNING))
        {
            write(logger, LogLevel.WARNING, describe(exception));
        }
    }

    /**
     * Logs an informational message.
     *
     * @param message The message.
     * @param logger The logger; may be null.
     */
    public static void logInfo(String message, ILogger logger)
    {
        log(logger, LogLevel.INFO, message);
    }

    /**
     * Logs a debugging message.
     *
     * @param message The message.
     * @param logger The logger; may be null.
     */
    public static void logDebug(String message, ILogger logger)
    {
        log(logger, LogLevel.DEBUG, message);
    }

    /**
     * Logs a trace message.
     *
     * @param message The message.
     * @param logger The logger; may be null.
     */
    public static void logTrace(String message, ILogger logger)
    {
        log(logger, LogLevel.TRACE, message);
    }

    private static void log(ILogger logger, LogLevel level, String message)
    {
        if (isLogging(logger, level))
        {
            write(logger, level, message);
        }
    }

    private static boolean isLogging(ILogger logger, LogLevel level)
    {
        if (null == logger)
        {
            return false;
        }
        LogLevel current = logger.getLogLevel();
        return null != current && LogLevel.OFF != current && current.compareTo(level) >= 0;
    }

    private static String describe(Throwable exception)
    {
        if (null == exception)
        {
            return "null";
        }
        StringWriter out = new StringWriter();
        exception.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    /**
     * Writes the message to the logger, naming the first caller outside this class.
     */
    private static void write(ILogger logger, LogLevel level, String message)
    {
        String packageName = "";
        String className = "";
        String methodName = "";
        for (StackTraceElement frame : new Throwable().getStackTrace())
        {
            if (!LogUtilities.class.getName().equals(frame.getClassName()))
            {
                String fullName = frame.getClassName();
                int dot = fullName.lastIndexOf('.');
                packageName = (dot < 0) ? "" : fullName.substring(0, dot);
                className = fullName.substring(dot + 1);
                methodName = frame.getMethodName();
                break;
            }
        }

        switch (level)
        {
            case ERROR:
                logger.logError(packageName, className, methodName, message);
                break;
            case WARNING:
                logger.logWarning(packageName, className, methodName, message);
                break;
            case INFO:
                logger.logInfo(packageName, className, methodName, message);
                break;
            case DEBUG:
                logger.logDebug(packageName, className, methodName, message);
                break;
            default:
                logger.logTrace(packageName, className, methodName, message);
                break;
        }
    }
}
