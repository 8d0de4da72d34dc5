package com.amazon.impala.dsi.dataengine.interfaces;

import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.ArrayList;

/**
 * A result set of the data engine that hands out the values of its current row through
 * DataWrapper objects. It extends the result set API of the interfaces.future package, which
 * the JDBC object factories take, with the reading of values.
 */
public interface IResultSet extends com.amazon.impala.dsi.dataengine.interfaces.future.IResultSet
{
    /**
     * Writes a value of the current row.
     *
     * @param column The 0-based column.
     * @param offset The first character or byte to write of a character or binary value.
     * @param maxSize The most characters or bytes to write, or -1 for all.
     * @param data The wrapper to write to.
     * @return True if the character or binary value has more data after the part written.
     * @throws ErrorException If the value cannot be read.
     */
    boolean getData(int column, long offset, long maxSize, DataWrapper data) throws ErrorException;

    /**
     * @return The metadata of the columns.
     * @throws ErrorException If the metadata cannot be read.
     */
    @Override
    ArrayList<? extends IColumn> getSelectColumns() throws ErrorException;
}
