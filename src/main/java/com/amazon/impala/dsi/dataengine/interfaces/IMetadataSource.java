package com.amazon.impala.dsi.dataengine.interfaces;

import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * The rows of a catalog result, one value per MetadataSourceColumnTag. DSIMetadataResultSet
 * moves a source over its rows and asks it for the values of the result's columns.
 */
public interface IMetadataSource
{
    /**
     * Releases the source.
     */
    void close();

    /**
     * Ends the current iteration over the rows.
     *
     * @throws ErrorException If the rows cannot be released.
     */
    void closeCursor() throws ErrorException;

    /**
     * Writes a value of the current row.
     *
     * @param columnTag The value asked for.
     * @param offset The first character or byte to write of a character or binary value.
     * @param maxSize The most characters or bytes to write, or -1 for all.
     * @param data The wrapper to write to.
     * @return True if the character or binary value has more data after the part written.
     * @throws ErrorException If the source has no such value.
     */
    boolean getMetadata(MetadataSourceColumnTag columnTag, long offset, long maxSize, DataWrapper data)
        throws ErrorException;

    /**
     * @return True if there may be more rows.
     * @throws ErrorException If the rows cannot be read.
     */
    boolean hasMoreRows() throws ErrorException;

    /**
     * Moves to the next row (to the first row on the first call).
     *
     * @return True if there is a row, false after the last row.
     * @throws ErrorException If the rows cannot be read.
     */
    boolean moveToNextRow() throws ErrorException;
}
