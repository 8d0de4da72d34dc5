package com.amazon.impala.sqlengine.dsiext.dataengine;

import com.amazon.impala.dsi.core.impl.DSIDriver;
import com.amazon.impala.dsi.dataengine.impl.DSISimpleResultSet;
import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.utilities.DSIMessageKey;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * A table of the data source as a data engine opens it ({@link SqlDataEngine#openTable}): its
 * columns and names, its rows, and the row changes it accepts.
 */
public abstract class DSIExtJResultSet extends DSISimpleResultSet
{
    /**
     * @return The catalog of the table, or null.
     */
    public abstract String getCatalogName();

    /**
     * @return The schema of the table, or null.
     */
    public abstract String getSchemaName();

    /**
     * @return The name of the table.
     */
    public abstract String getTableName();

    /**
     * Moves the cursor back before the first row.
     *
     * @throws ErrorException If the cursor can't move.
     */
    public abstract void reset() throws ErrorException;

    /**
     * Appends an empty row and moves the cursor onto it.
     *
     * @throws ErrorException If the table accepts no new rows.
     */
    public abstract void appendRow() throws ErrorException;

    /**
     * Deletes the current row.
     *
     * @throws ErrorException If the table accepts no deletes.
     */
    public abstract void deleteRow() throws ErrorException;

    /**
     * Writes a value into a column of the current row.
     *
     * @param columnIndex   The 0-based column.
     * @param data          The value.
     * @param offset        The offset into a character or binary value.
     * @param determineLen  True to take the length of the value from the value.
     * @return True if the value was cut to fit.
     * @throws ErrorException If the table accepts no writes.
     */
    public abstract boolean writeData(int columnIndex, DataWrapper data, long offset, boolean determineLen)
        throws ErrorException;

    /**
     * Called before the values of a row are written.
     */
    public abstract void onStartRowUpdate();

    /**
     * Called after the values of a row were written.
     */
    public abstract void onFinishRowUpdate();

    /**
     * A table does not tell whether rows remain ({@link #supportsHasMoreRows()} is false).
     *
     * @return Never.
     * @throws ErrorException Always.
     */
    @Override
    public boolean hasMoreRows() throws ErrorException
    {
        throw DSIDriver.s_DSIMessages.createGeneralException(DSIMessageKey.NOT_IMPLEMENTED.name());
    }
}
