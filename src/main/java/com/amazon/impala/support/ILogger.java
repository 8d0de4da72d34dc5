package com.amazon.impala.support;

/**
 * A logger of the driver. Each message names the package, class and method it comes from.
 */
public interface ILogger
{
    /**
     * @return True if the logger writes anything (its level is above OFF).
     */
    boolean isEnabled();

    /**
     * @return The level of detail the logger writes.
     */
    LogLevel getLogLevel();

    /**
     * Sets the level of detail the logger writes.
     *
     * @param level The new level.
     */
    void setLogLevel(LogLevel level);

    /**
     * Logs an error.
     *
     * @param packageName The package of the caller.
     * @param className The class of the caller.
     * @param methodName The method of the caller.
     * @param message The message.
     */
    void logError(String packageName, String className, String methodName, String message);

    /**
     * Logs a warning.
     *
     * @param packageName The package of the caller.
     * @param className The class of the caller.
     * @param methodName The method of the caller.
     * @param message The message.
     */
    void logWarning(String packageName, String className, String methodName, String message);

    /**
     * Logs general information.
     *
     * @param packageName The package of the caller.
     * @param className The class of the caller.
     * @param methodName The method of the caller.
     * @param message The message.
     */
    void logInfo(String packageName, String className, String methodName, String message);

    /**
     * Logs a debugging detail.
     *
     * @param packageName The package of the caller.
     * @param className The class of the caller.
     * @param methodName The method of the caller.
     * @param message The message.
     */
    void logDebug(String packageName, String className, String methodName, String message);

    /**
     * Logs a trace detail (function entries and the finest details).
     *
     * @param packageName The package of the caller.
     * @param className The class of the caller.
     * @param methodName The method of the caller.
     * @param message The message.
     */
    void logTrace(String packageName, String className, String methodName, String message);
}
