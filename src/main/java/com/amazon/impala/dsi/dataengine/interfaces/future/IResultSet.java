package com.amazon.impala.dsi.dataengine.interfaces.future;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.dataengine.utilities.CursorType;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.List;

/**
 * DataEngine IResultSet - API to the result which was the outcome of execute.
 * This interface describes the commands used to manipulate the result set and
 * retrieve data.
 *
 */
public interface IResultSet {
	/**
	 * Whenever calling setFetchSize() to set the asynchronous fetch information,
	 * this value represents to retrieve all data.
	 */
	public static final long RETRIEVE_ALL_DATA = -1;

	/**
	 * If returned from getRowCount, this represents that the row count is
	 * unknown.
	 */
	public static final long ROW_COUNT_UNKNOWN = -1;

	/**
	 * Cursor position before the first row.
	 */
	public static final int CURSOR_POSITION_BEFORE = -1;

	/**
	 * Closes the executed query.
	 */
	public void close();

	/**
	 * Closes the active cursor.
	 *
	 * @throws ErrorException
	 */
	public void closeCursor() throws ErrorException;

	/**
	 * Gets if data is needed for a specific column.
	 */
	public boolean getDataNeeded(int columnId);

	/**
	 * Returns the number of rows to partially retrieve asynchronously.
	 *
	 * @throws ErrorException
	 */
	public int getFetchSize() throws ErrorException;

	/**
	 * Returns the number of rows in the result set.
	 *
	 * @throws ErrorException
	 */
	public long getRowCount() throws ErrorException;

	/**
	 * returns result metadata.
	 *
	 * @throws ErrorException
	 */
	public List<? extends IColumn> getSelectColumns() throws ErrorException;

	/**
	 * If in forward only mode and when <B>supportsHasMoreRows() returns true</B>,
	 * use this to benefit from the DE having records buffered.
	 *
	 * @throws ErrorException
	 */
	public boolean hasMoreRows() throws ErrorException;

	/**
	 * Returns true if can get the number of rows in the result set.
	 */
	public boolean hasRowCount();

	/**
	 * Advances the cursor which points to the next record.
	 *
	 * @throws ErrorException
	 */
	public boolean moveToNextRow() throws ErrorException;

	/**
	 * use this to subscribe to getting warnings.
	 */
	public void registerWarningListener(IWarningListener warningListener);

	/**
	 * Returns true if the last row has been deleted.
	 */
	public boolean rowDeleted();

	/**
	 * Returns true if the last row has been inserted.
	 */
	public boolean rowInserted();

	/**
	 * Returns true if the last row has been updated.
	 */
	public boolean rowUpdated();

	/**
	 * defines the cursor type (forward only, static, etc).
	 *
	 * @throws ErrorException
	 */
	public void setCursorType(CursorType cursorTypeHint) throws ErrorException;

	/**
	 * Sets if a specific column needs to be retrieved.
	 */
	public void setDataNeeded(int columnId, boolean needsData);

	/**
	 * Sets the number of rows to partially retrieve asynchronously.
	 *
	 * @throws ErrorException
	 */
	public void setFetchSize(int rowCount) throws ErrorException;

	/**
	 * Returns true if {@link #hasMoreRows()} is supported.
	 */
	public boolean supportsHasMoreRows();
}
