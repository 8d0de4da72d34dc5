/*
 * Orders strings by their natural order, with null placed before every non-null string and two
 * nulls treated as equal, through one shared stateless instance.
 */
package com.amazon.impala.dsi.utilities;

import java.util.Comparator;

/**
 * Compares strings, null before any string.
 */
public final class NullSafeStringComparator implements Comparator<String>
{
    /** The comparator. */
    public static final NullSafeStringComparator INSTANCE = new NullSafeStringComparator();

    private NullSafeStringComparator()
    {
    }

    @Override
    public int compare(String left, String right)
    {
        if (null == left)
        {
            return (null == right) ? 0 : -1;
        }
        // Left is non-null here, so it sorts after a null right.
        return (null == right) ? 1 : left.compareTo(right);
    }
}
