/*
 * Serves column metadata with no rows. getSelectColumns returns the list handed to the
 * constructor, while getData, hasMoreRows and doMoveToNextRow all report false and getRowCount
 * reports zero, so any attempt to read rows ends at once.
 */
package com.amazon.impala.dsi.dataengine.impl;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.ArrayList;

public final class DSIMetadataOnlyResultSet extends DSISimpleResultSet {
    private final ArrayList<? extends IColumn> m_columns;
    
    public DSIMetadataOnlyResultSet(ArrayList<? extends IColumn> columns) {
        // The caller's list is kept by reference, so later changes to it show up in
        // getSelectColumns.
        m_columns = columns;
    }
    
    @Override
    public boolean getData(int columnIndex, long rowOffset, long length, DataWrapper data)
            throws ErrorException {
        return false;
    }

    @Override
    public long getRowCount() throws ErrorException {
        return 0;
    }

    @Override
    public ArrayList<? extends IColumn> getSelectColumns() throws ErrorException {
        return m_columns;
    }

    @Override
    public boolean hasMoreRows() throws ErrorException {
        return false;
    }

    @Override
    public final boolean supportsHasMoreRows() {
        return false;
    }
    
    /**
     * Reports that no row count is available, even though getRowCount answers zero.
     */
    @Override
    public boolean hasRowCount() {
        return false;
    }

    @Override
    protected void doCloseCursor() throws ErrorException {
    }

    @Override
    protected boolean doMoveToNextRow() throws ErrorException {
        return false;
    }
}
