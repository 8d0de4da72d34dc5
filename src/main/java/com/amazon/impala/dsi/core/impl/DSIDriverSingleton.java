package com.amazon.impala.dsi.core.impl;

import com.amazon.impala.dsi.core.interfaces.IDriver;

/**
 * Holds the one DSI driver of the process.
 */
public final class DSIDriverSingleton
{
    private static IDriver s_instance = null;

    private DSIDriverSingleton()
    {
    }

    /**
     * @return The DSI driver, or null if none is set.
     */
    public static synchronized IDriver getInstance()
    {
        return s_instance;
    }

    /**
     * Sets the DSI driver (the JDBC driver does this when it initialises).
     *
     * @param driver The driver, or null to clear it.
     */
    public static synchronized void setInstance(IDriver driver)
    {
        s_instance = driver;
    }
}
