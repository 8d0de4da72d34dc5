package com.amazon.impala.jdbc.utils;

import java.util.Locale;

/**
 * Tells which operating system the driver runs on.
 */
public final class OSUtils
{
    private static final String OS_NAME =
        System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);

    private OSUtils()
    {
    }

    /**
     * @return true if the operating system is Linux.
     */
    public static boolean isLinux()
    {
        return OS_NAME.startsWith("linux");
    }
}
