package com.amazon.impala.dsi.core.interfaces;

import com.amazon.impala.dsi.core.utilities.Variant;
import com.amazon.impala.dsi.dataengine.interfaces.IDataEngine;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * A DSI statement: it holds the statement properties and creates the data engine that runs the
 * statement's SQL.
 */
public interface IStatement
{
    /**
     * @return A new data engine for the statement.
     * @throws ErrorException If the data engine cannot be created.
     */
    IDataEngine createDataEngine() throws ErrorException;

    /**
     * Asks the running execution of the statement to stop.
     */
    void cancel();

    /**
     * Releases the statement.
     */
    void close();

    /**
     * @return The connection that created the statement.
     */
    IConnection getParentConnection();

    /**
     * @param key The number of a statement property.
     * @return The value, or null if the property is not set.
     */
    Variant getProperty(int key);

    /**
     * @param key The number of a statement property.
     * @param value The value.
     * @throws ErrorException If the property does not take the value.
     */
    void setProperty(int key, Variant value) throws ErrorException;

    /**
     * @param warningListener Receives the warnings of the statement.
     */
    void registerWarningListener(IWarningListener warningListener);

    /**
     * @return The listener that receives the warnings of the statement, or null.
     */
    IWarningListener getWarningListener();

    /**
     * @return The log of the statement (its connection's log).
     */
    ILogger getLog();
}
