package com.amazon.impala.sqlengine.aeprocessor.aetree;

import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueExpr;

/**
 * One key of an ORDER BY clause: the value sorted on, the direction and where NULLs go.
 */
public class AESortSpec
{
    /**
     * Where NULLs sort.
     */
    public enum NullOrdering
    {
        /** As the data source sorts them by default. */
        DEFAULT,
        FIRST,
        LAST
    }

    private final AEValueExpr m_key;

    private final boolean m_isAscending;

    private final NullOrdering m_nullOrdering;

    /**
     * Constructor.
     *
     * @param key           The value sorted on.
     * @param isAscending   True for ascending order.
     * @param nullOrdering  Where NULLs sort.
     */
    public AESortSpec(AEValueExpr key, boolean isAscending, NullOrdering nullOrdering)
    {
        m_key = key;
        m_isAscending = isAscending;
        m_nullOrdering = nullOrdering;
    }

    /**
     * @return The value sorted on.
     */
    public AEValueExpr getKey()
    {
        return m_key;
    }

    /**
     * @return True for ascending order.
     */
    public boolean isAscending()
    {
        return m_isAscending;
    }

    /**
     * @return Where NULLs sort.
     */
    public NullOrdering getNullOrdering()
    {
        return m_nullOrdering;
    }
}
