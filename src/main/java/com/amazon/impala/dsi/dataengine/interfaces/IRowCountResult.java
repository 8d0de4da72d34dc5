package com.amazon.impala.dsi.dataengine.interfaces;

import com.amazon.impala.support.exceptions.ErrorException;

/**
 * The number of rows a statement changed.
 */
public interface IRowCountResult
{
    /**
     * @return True if the row count is known.
     */
    boolean hasRowCount();

    /**
     * @return The row count, or -1 if it is not known.
     * @throws ErrorException If the row count cannot be read.
     */
    long getRowCount() throws ErrorException;

    /**
     * Releases the result.
     */
    void close();
}
