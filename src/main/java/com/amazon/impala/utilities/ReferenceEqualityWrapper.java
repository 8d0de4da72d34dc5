package com.amazon.impala.utilities;

/**
 * Wraps an object so that equality and hash code follow its identity rather than its
 * <code>equals</code>, e.g. to key a map by stream instances.
 */
public final class ReferenceEqualityWrapper
{
    private final Object m_object;

    /**
     * Constructor.
     *
     * @param object The wrapped object.
     */
    public ReferenceEqualityWrapper(Object object)
    {
        m_object = object;
    }

    /**
     * @return The wrapped object.
     */
    public Object getObject()
    {
        return m_object;
    }

    @Override
    public boolean equals(Object other)
    {
        return (other instanceof ReferenceEqualityWrapper)
            && ((ReferenceEqualityWrapper) other).m_object == m_object;
    }

    @Override
    public int hashCode()
    {
        return System.identityHashCode(m_object);
    }
}
