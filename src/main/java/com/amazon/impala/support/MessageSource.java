package com.amazon.impala.support;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The {@link IMessageSource} that reads the messages of each component from the resource bundle
 * (a <code>.properties</code> file on the class path) registered for it.
 */
public class MessageSource implements IMessageSource
{
    /** A leading native error code of a message, e.g. "(12010) ". */
    private static final Pattern CODE_PREFIX = Pattern.compile("^\\s*\\((-?\\d+)\\)\\s*");

    /** The message source that last registered a resource, used for messages not yet loaded. */
    private static volatile MessageSource s_default = null;

    /** Component id to registered resource name. */
    private final Map<Integer, String> m_resources = new ConcurrentHashMap<Integer, String>();

    /** Component id to component name. */
    private final Map<Integer, String> m_componentNames = new ConcurrentHashMap<Integer, String>();

    private volatile String m_vendorName = "";

    /**
     * Gets the message source that last registered a resource; used to resolve the text of
     * errors whose message was not loaded explicitly.
     *
     * @return The message source, or null if none registered anything yet.
     */
    public static MessageSource getDefault()
    {
        return s_default;
    }

    @Override
    public void registerMessages(String resourceName, int componentId, String componentName)
    {
        m_resources.put(componentId, resourceName);
        m_componentNames.put(componentId, (null == componentName) ? "" : componentName);
        s_default = this;
    }

    @Override
    public void setVendorName(String vendorName)
    {
        m_vendorName = (null == vendorName) ? "" : vendorName;
    }

    @Override
    public String loadMessage(Locale locale, int componentId, String key)
    {
        String raw = getRawMessage(locale, componentId, key);
        if (null == raw)
        {
            return key;
        }
        Matcher matcher = CODE_PREFIX.matcher(raw);
        return matcher.find() ? raw.substring(matcher.end()) : raw;
    }

    @Override
    public int getNativeErrorCode(Locale locale, int componentId, String key)
    {
        String raw = getRawMessage(locale, componentId, key);
        if (null != raw)
        {
            Matcher matcher = CODE_PREFIX.matcher(raw);
            if (matcher.find())
            {
                return Integer.parseInt(matcher.group(1));
            }
        }
        return -1;
    }

    @Override
    public String formatMessage(
        Locale locale,
        int componentId,
        String key,
        String[] params,
        int nativeErrorCode)
    {
        StringBuilder text = new StringBuilder();
        if (0 < m_vendorName.length())
        {
            text.append('[').append(m_vendorName).append(']');
        }
        String componentName = m_componentNames.get(componentId);
        if (null != componentName && 0 < componentName.length())
        {
            text.append('[').append(componentName).append(']');
        }
        if (0 <= nativeErrorCode)
        {
            text.append('(').append(nativeErrorCode).append(')');
        }
        if (0 < text.length())
        {
            text.append(' ');
        }

        if (null == getRawMessage(locale, componentId, key))
        {
            // Not a registered key: the key is the text.
            text.append(key);
        }
        else
        {
            MessageFormat format = new MessageFormat(
                loadMessage(locale, componentId, key),
                (null == locale) ? Locale.getDefault() : locale);
            text.append(format.format((null == params) ? new Object[0] : params));
        }
        return text.toString();
    }

    /**
     * Gets the message as the bundle holds it, or null if the component or key is unknown.
     */
    private String getRawMessage(Locale locale, int componentId, String key)
    {
        String resource = m_resources.get(componentId);
        if (null == resource || null == key)
        {
            return null;
        }
        try
        {
            ResourceBundle bundle = ResourceBundle.getBundle(
                resource,
                (null == locale) ? Locale.getDefault() : locale,
                MessageSource.class.getClassLoader());
            return bundle.containsKey(key) ? bundle.getString(key) : null;
        }
        catch (MissingResourceException e)
        {
            return null;
        }
    }
}
