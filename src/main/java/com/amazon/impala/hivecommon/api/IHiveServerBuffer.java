package com.amazon.impala.hivecommon.api;

import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * A block of rows fetched from the server, independent of the protocol version that carried it.
 */
public interface IHiveServerBuffer
{
    /**
     * Releases the resources held by the buffer.
     */
    void close();

    /**
     * @return the values of the current row, one object per column.
     */
    Object[] getCurrentRowObjectArray();

    /**
     * Copies the value of a column of the given row into the target wrapper.
     *
     * @return true if the value is null.
     * @throws ErrorException if the value cannot be read.
     */
    boolean getData(
        int column,
        long offset,
        long length,
        DataWrapper target,
        int row,
        short sqlType,
        String operation,
        HiveJDBCSettings settings) throws ErrorException;

    /**
     * @return the data wrapper holding the value of the given column of the current row.
     * @throws ErrorException if the buffer does not keep data wrappers.
     */
    DataWrapper getDataWrapper(int column) throws ErrorException;

    /**
     * @return the number of rows in the buffer.
     */
    int getNumRowsInBuffer();

    /**
     * Performs the one-time initialisation of the fetched data.
     *
     * @throws ErrorException if the data cannot be read.
     */
    void initializeBuffer() throws ErrorException;

    /**
     * @return true if the given row lies beyond this buffer, so the next block must be fetched.
     * @throws ErrorException on error.
     */
    boolean isGetNextBuffer(int zeroBasedCurrentRow) throws ErrorException;

    /**
     * Parses the given row of the buffer.
     *
     * @throws ErrorException if the row cannot be read.
     */
    void parseRow(int rowIndex) throws ErrorException;
}
