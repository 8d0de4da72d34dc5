package com.amazon.impala.dsi.core.utilities;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The settings a connection is asked to connect with (URL and connection properties), by name.
 * Names are matched without regard to case.
 */
public class ConnSettingRequestMap
{
    private final Map<String, Variant> m_settings =
        new TreeMap<String, Variant>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Gets a setting.
     *
     * @param key The name of the setting.
     * @return The value, or null if the setting was not given.
     */
    public Variant getProperty(String key)
    {
        return m_settings.get(key);
    }

    /**
     * Sets a setting, replacing any value it had.
     *
     * @param key The name of the setting.
     * @param value The value.
     */
    public void setProperty(String key, Variant value)
    {
        m_settings.put(key, value);
    }

    /**
     * @return The names of the settings given (a copy, in order without regard to case).
     */
    public Set<String> getKeys()
    {
        Set<String> keys = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        keys.addAll(m_settings.keySet());
        return keys;
    }

    @Override
    public String toString()
    {
        return m_settings.keySet().toString();
    }
}
