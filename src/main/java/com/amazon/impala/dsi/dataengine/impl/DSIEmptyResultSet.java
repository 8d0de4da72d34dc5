package com.amazon.impala.dsi.dataengine.impl;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.ArrayList;

/**
 * A result set without rows, whose columns are not known.
 */
public class DSIEmptyResultSet extends DSISimpleResultSet
{
    @Override
    public boolean getData(int column, long offset, long maxSize, DataWrapper data)
        throws ErrorException
    {
        throw invalidColumn(column);
    }

    /**
     * @return null: the columns are not known (e.g. of a query before it runs).
     */
    @Override
    public ArrayList<? extends IColumn> getSelectColumns()
    {
        return null;
    }

    @Override
    public long getRowCount()
    {
        return 0;
    }

    @Override
    public boolean hasRowCount()
    {
        return true;
    }

    @Override
    public boolean hasMoreRows()
    {
        return false;
    }

    @Override
    public boolean supportsHasMoreRows()
    {
        return true;
    }

    @Override
    protected boolean doMoveToNextRow()
    {
        return false;
    }

    @Override
    protected void doCloseCursor()
    {
    }
}
