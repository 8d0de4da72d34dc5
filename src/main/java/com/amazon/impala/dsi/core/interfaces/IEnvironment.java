package com.amazon.impala.dsi.core.interfaces;

import com.amazon.impala.support.exceptions.ErrorException;

/**
 * The environment of a DSI driver, which creates its connections.
 */
public interface IEnvironment
{
    /**
     * @return A new, not yet connected connection.
     * @throws ErrorException If the connection cannot be created.
     */
    IConnection createConnection() throws ErrorException;

    /**
     * Releases the environment.
     */
    void close();
}
