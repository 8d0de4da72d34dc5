package com.amazon.impala.dsi.core.interfaces;

import com.amazon.impala.dsi.core.utilities.Variant;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.IMessageSource;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.Locale;

/**
 * The DSI driver: the root of the environment, connection and statement objects, with the
 * driver properties, the driver log and the message source of the error texts.
 */
public interface IDriver
{
    /**
     * @return A new environment.
     * @throws ErrorException If the environment cannot be created.
     */
    IEnvironment createEnvironment() throws ErrorException;

    /**
     * @return The driver log.
     */
    ILogger getDriverLog();

    /**
     * @return The source of the messages of the registered components.
     */
    IMessageSource getMessageSource();

    /**
     * @return The locale of the messages.
     */
    Locale getLocale();

    /**
     * @param key The number of a driver property.
     * @return The value, or null if the property is not set.
     */
    Variant getProperty(int key);

    /**
     * @param key The number of a driver property.
     * @param value The value.
     * @throws ErrorException If the property does not take the value.
     */
    void setProperty(int key, Variant value) throws ErrorException;

    /**
     * Releases the driver when it is deregistered from the DriverManager.
     */
    void deregister();
}
