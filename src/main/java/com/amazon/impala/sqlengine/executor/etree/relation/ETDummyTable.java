/*
 * Produces exactly one row with no columns. doMove reports a row once, then reports no more rows
 * until reset or close clears the moved flag. Opening only sets the open flag, and any column
 * access throws IndexOutOfBoundsException.
 */
package com.amazon.impala.sqlengine.executor.etree.relation;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.dataengine.utilities.CursorType;
import com.amazon.impala.sqlengine.executor.etree.ETDataRequest;
import com.amazon.impala.sqlengine.executor.etree.IETNode;
import com.amazon.impala.sqlengine.executor.etree.IETNodeVisitor;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * A dummy table that produces a single row with no columns.
 */
public class ETDummyTable extends ETRelationalExpr {

  /**
   * Records whether the single row has already been returned, which is what makes doMove succeed
   * only once.
   */
  private boolean m_hasMoved = false;
  private boolean m_isOpen;

  // No data.
  private final static boolean[] NO_DATA = {};

  /** Creates a dummy table. */
  public ETDummyTable() throws ErrorException {
    // Passes an empty data-needed array because there are no columns to request.
    super(NO_DATA);
  }

  @Override
  public <T> T acceptVisitor(IETNodeVisitor<T> visitor) throws ErrorException {
    return visitor.visit(this);
  }

  @Override
  public IColumn getColumn(int i) {
    throw new IndexOutOfBoundsException("Illegal index for dummy table: " + i);
  }

  @Override
  public int getColumnCount() {
    return 0;
  }

  @Override
  public int getNumChildren() {
    return 0;
  }

  @Override
  public long getRowCount() throws ErrorException {
    // Always one, matching the single successful move in doMove.
    return 1;
  }

  @Override
  public void open(CursorType cursorType) throws ErrorException {
    m_isOpen = true;
  }

  @Override
  public void reset() throws ErrorException {
    // Only the moved flag is cleared, so the table stays open and the next move yields the row
    // again.
    m_hasMoved = false;
  }

  @Override
  public boolean isOpen() {
    return m_isOpen;
  }

  @Override
  public boolean retrieveData(
      int columnIdx, ETDataRequest request) throws ErrorException {
    throw new IndexOutOfBoundsException("Illegal index for dummy table: " + columnIdx);
  }

  @Override
  protected boolean doMove() throws ErrorException {
    if (!m_hasMoved) {
      // Move for the first time.  We moved to the (first) row.
      m_hasMoved = true;
      return true;
    } else {
      // We cannot move past the first row.
      return false;
    }
  }

  @Override
  protected IETNode getChild(int i) throws IndexOutOfBoundsException {
    throw new IndexOutOfBoundsException();
  }

  @Override
  public void close(boolean partialReset) {
    m_hasMoved = false;
    // Clearing the moved flag here as well means a later open starts before the row again.
    m_isOpen = false;
  }
}
