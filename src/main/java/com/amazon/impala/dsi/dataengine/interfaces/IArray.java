package com.amazon.impala.dsi.dataengine.interfaces;

import com.amazon.impala.support.exceptions.ErrorException;

/**
 * An SQL ARRAY value: its elements and the metadata of its element column.
 */
public interface IArray
{
    /**
     * Gets elements of the array.
     *
     * @param index The 0-based position of the first element.
     * @param count The number of elements, or -1 for all from the index.
     * @return An Object[] of the elements; an element of a nested array is an IArray.
     * @throws ErrorException If the index or count is out of range.
     */
    Object createArray(long index, int count) throws ErrorException;

    /**
     * Gets elements of the array as a result set of two columns: the 1-based index of an element
     * and the element.
     *
     * @param index The 0-based position of the first element.
     * @param count The number of elements, or -1 for all from the index.
     * @return The result set.
     * @throws IndexOutOfBoundsException If the index or count is out of range.
     */
    IResultSet createResultSet(long index, int count);

    /**
     * @return The metadata of the element column.
     */
    IColumn getBaseColumn();
}
