package com.amazon.impala.support;

/**
 * An immutable pair of two values.
 *
 * @param <K> The type of the first value.
 * @param <V> The type of the second value.
 */
public class Pair<K, V>
{
    private final K m_key;

    private final V m_value;

    /**
     * Constructor.
     *
     * @param key The first value.
     * @param value The second value.
     */
    public Pair(K key, V value)
    {
        m_key = key;
        m_value = value;
    }

    /**
     * @return The first value.
     */
    public K key()
    {
        return m_key;
    }

    /**
     * @return The second value.
     */
    public V value()
    {
        return m_value;
    }
}
