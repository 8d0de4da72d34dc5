package com.amazon.impala.dsi.core.impl;

import com.amazon.impala.dsi.core.interfaces.IDriver;
import com.amazon.impala.dsi.core.interfaces.IEnvironment;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * The base of DSI environments: it keeps the driver the environment belongs to.
 */
public abstract class DSIEnvironment implements IEnvironment
{
    private final IDriver m_driver;

    /**
     * @param driver The driver the environment belongs to.
     * @throws ErrorException If the environment cannot be created.
     */
    protected DSIEnvironment(IDriver driver) throws ErrorException
    {
        m_driver = driver;
    }

    /**
     * @return The log of the environment (the driver log).
     */
    public ILogger getLog()
    {
        return m_driver.getDriverLog();
    }
}
