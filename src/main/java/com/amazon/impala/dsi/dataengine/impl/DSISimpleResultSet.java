package com.amazon.impala.dsi.dataengine.impl;

import com.amazon.impala.dsi.core.impl.DSIDriver;
import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.dataengine.interfaces.IResultSet;
import com.amazon.impala.dsi.dataengine.utilities.CursorType;
import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.utilities.DSIMessageKey;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The base of forward-only, read-only result sets: it keeps the warning listener, the fetch size
 * and the columns whose data is not needed, and moves and closes the cursor through
 * doMoveToNextRow and doCloseCursor.
 */
public abstract class DSISimpleResultSet implements IResultSet
{
    private IWarningListener m_warningListener = null;

    private int m_fetchSize = 0;

    private final Set<Integer> m_columnsNotNeeded = new HashSet<Integer>();

    @Override
    public abstract boolean getData(int column, long offset, long maxSize, DataWrapper data)
        throws ErrorException;

    @Override
    public abstract ArrayList<? extends IColumn> getSelectColumns() throws ErrorException;

    /**
     * Moves to the next row.
     *
     * @return True if there is a row.
     * @throws ErrorException If the rows cannot be read.
     */
    protected abstract boolean doMoveToNextRow() throws ErrorException;

    /**
     * Releases the rows of the cursor.
     *
     * @throws ErrorException If the rows cannot be released.
     */
    protected abstract void doCloseCursor() throws ErrorException;

    @Override
    public boolean moveToNextRow() throws ErrorException
    {
        return doMoveToNextRow();
    }

    @Override
    public void closeCursor() throws ErrorException
    {
        doCloseCursor();
    }

    /**
     * Closes the cursor; an error on closing is not reported (close reports nothing).
     */
    @Override
    public void close()
    {
        try
        {
            closeCursor();
        }
        catch (ErrorException e)
        {
            // The cursor is released either way.
        }
    }

    @Override
    public boolean getDataNeeded(int columnId)
    {
        return !m_columnsNotNeeded.contains(columnId);
    }

    @Override
    public void setDataNeeded(int columnId, boolean needsData)
    {
        if (needsData)
        {
            m_columnsNotNeeded.remove(columnId);
        }
        else
        {
            m_columnsNotNeeded.add(columnId);
        }
    }

    @Override
    public int getFetchSize() throws ErrorException
    {
        return m_fetchSize;
    }

    @Override
    public void setFetchSize(int rowCount) throws ErrorException
    {
        m_fetchSize = rowCount;
    }

    @Override
    public void registerWarningListener(IWarningListener warningListener)
    {
        m_warningListener = warningListener;
    }

    /**
     * @return The listener that receives the warnings of the result set, or null.
     */
    public IWarningListener getWarningListener()
    {
        return m_warningListener;
    }

    /**
     * Takes a FORWARD_ONLY cursor, the only kind supported.
     *
     * @throws ErrorException CURSOR_NOT_SUPPORTED for any other value (null included).
     */
    @Override
    public void setCursorType(CursorType cursorTypeHint) throws ErrorException
    {
        if (CursorType.FORWARD_ONLY != cursorTypeHint)
        {
            throw DSIDriver.s_DSIMessages.createGeneralException(
                DSIMessageKey.CURSOR_NOT_SUPPORTED.name(), String.valueOf(cursorTypeHint));
        }
    }

    @Override
    public boolean supportsHasMoreRows()
    {
        return false;
    }

    /**
     * Makes the error for a column index that is out of range.
     *
     * @param column The 0-based column index.
     * @return The error.
     */
    protected static ErrorException invalidColumn(int column)
    {
        return DSIDriver.s_DSIMessages.createGeneralException(
            DSIMessageKey.INVALID_COLUMN_INDEX.name(), String.valueOf(column + 1));
    }

    @Override
    public boolean rowDeleted()
    {
        return false;
    }

    @Override
    public boolean rowInserted()
    {
        return false;
    }

    @Override
    public boolean rowUpdated()
    {
        return false;
    }
}
