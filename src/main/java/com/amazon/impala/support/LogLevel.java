package com.amazon.impala.support;

/**
 * The levels of detail a logger writes, from OFF (nothing) to TRACE (everything).
 */
public enum LogLevel
{
    /** Nothing is logged. */
    OFF,

    /** Errors that end the driver's work. */
    FATAL,

    /** Errors. */
    ERROR,

    /** Warnings. */
    WARNING,

    /** General information. */
    INFO,

    /** Details for debugging. */
    DEBUG,

    /** Every function entry and the finest details. */
    TRACE;

    /**
     * Gets the level for the number of a LogLevel setting (0 = OFF ... 6 = TRACE).
     *
     * @param level The number of the level.
     * @return The level; OFF for a number below 0, TRACE for a number above 6.
     */
    public static LogLevel getLogLevel(int level)
    {
        LogLevel[] levels = values();
        if (level <= 0)
        {
            return OFF;
        }
        return (level >= levels.length) ? TRACE : levels[level];
    }
}
