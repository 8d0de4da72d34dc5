package com.amazon.impala.dsi.core.impl;

import com.amazon.impala.dsi.core.interfaces.IDriver;
import com.amazon.impala.dsi.core.utilities.Variant;
import com.amazon.impala.support.IMessageSource;
import com.amazon.impala.support.MessageSource;
import com.amazon.impala.support.exceptions.ErrorException;
import com.amazon.impala.support.exceptions.ExceptionBuilder;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The base of DSI drivers: it keeps the driver properties and the message source, in which it
 * registers the DSI messages; subclasses register their own messages in m_msgSrc.
 */
public abstract class DSIDriver implements IDriver
{
    /** The component id of the DSI messages. */
    public static final int DSI_COMPONENT_ID = 2;

    /** The resource bundle of the DSI messages. */
    public static final String DSI_MESSAGES_RESOURCE = "com.amazon.impala.dsi.messages";

    /** Builds the errors of the DSI component (keys of DSIMessageKey). */
    public static ExceptionBuilder s_DSIMessages = new ExceptionBuilder(DSI_COMPONENT_ID);

    /** The source of the messages of the registered components. */
    protected IMessageSource m_msgSrc;

    private final Map<Integer, Variant> m_properties = new ConcurrentHashMap<Integer, Variant>();

    private final Locale m_locale = Locale.getDefault();

    /**
     * Creates the driver with a message source that holds the DSI messages.
     */
    protected DSIDriver()
    {
        m_msgSrc = new MessageSource();
        m_msgSrc.registerMessages(DSI_MESSAGES_RESOURCE, DSI_COMPONENT_ID, "DSI");
    }

    @Override
    public IMessageSource getMessageSource()
    {
        return m_msgSrc;
    }

    @Override
    public Locale getLocale()
    {
        return m_locale;
    }

    @Override
    public Variant getProperty(int key)
    {
        return m_properties.get(key);
    }

    @Override
    public void setProperty(int key, Variant value) throws ErrorException
    {
        if (null == value)
        {
            m_properties.remove(key);
        }
        else
        {
            m_properties.put(key, value);
        }
    }

    /**
     * Clears the driver singleton if it holds this driver.
     */
    @Override
    public void deregister()
    {
        synchronized (DSIDriverSingleton.class)
        {
            if (this == DSIDriverSingleton.getInstance())
            {
                DSIDriverSingleton.setInstance(null);
            }
        }
    }
}
