/*
 * A result set that has a fixed column list but never holds a row. Moving to a row returns false,
 * the row count is 0 and reported as unknown, and getData returns false. Appending, deleting and
 * writing data throw a not-implemented error. Catalog, schema and table names come from the first
 * column's metadata, and only a forward-only cursor is accepted.
 */
package com.amazon.impala.hivecommon.dataengine;

import com.amazon.impala.dsi.core.impl.DSIDriver;
import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.dataengine.utilities.CursorType;
import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.utilities.DSIMessageKey;
import com.amazon.impala.hivecommon.dataengine.metadata.HiveCommonColumnMetadata;
import com.amazon.impala.sqlengine.dsiext.dataengine.DSIExtJResultSet;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.ArrayList;

/**
 * A placeholder table with no data and a specified schema.
 */
public class HiveJDBCPlaceholderTable extends DSIExtJResultSet {
  /**
   * The list is kept as given. It is returned as the select columns, and its first element
   * supplies the catalog, schema and table names.
   */
  private ArrayList<HiveCommonColumnMetadata> m_columnMetadata;
  /**
   * Stays null until registerWarningListener is called, so getWarningListener can return null.
   */
  private IWarningListener m_warningListener;

  public HiveJDBCPlaceholderTable(ArrayList<HiveCommonColumnMetadata> columnMetadata) {
    m_columnMetadata = columnMetadata;
  }

  @Override
  public void appendRow() throws ErrorException {
    throw DSIDriver.s_DSIMessages.createGeneralException(
        DSIMessageKey.NOT_IMPLEMENTED.name());
  }

  @Override
  public void close() {
  }

  @Override
  protected void doCloseCursor() throws ErrorException {
  }

  @Override
  protected boolean doMoveToNextRow() throws ErrorException {
    // Returning false at once means the cursor never reaches a row.
    return false;
  }

  @Override
  public void closeCursor() throws ErrorException {
  }

  @Override
  public void deleteRow() throws ErrorException {
    throw DSIDriver.s_DSIMessages.createGeneralException(
        DSIMessageKey.NOT_IMPLEMENTED.name());
  }

  @Override
  public boolean getData(int columnIndex, long length, long rowIndex, DataWrapper dataWrapper) throws ErrorException {
    // No row exists, so nothing is placed in the wrapper for any column or row index.
    return false;
  }

  @Override
  public long getRowCount() throws ErrorException {
    // Zero rows is returned here, but hasRowCount returns false, so callers are told the count is
    // not known.
    return 0;
  }

  @Override
  public ArrayList<? extends IColumn> getSelectColumns() throws ErrorException {
    return m_columnMetadata;
  }

  @Override
  public IWarningListener getWarningListener() {
    return m_warningListener;
  }

  @Override
  public boolean hasRowCount() {
    return false;
  }

  @Override
  public boolean moveToNextRow() throws ErrorException {
    return false;
  }

  @Override
  public void onFinishRowUpdate() {
  }

  @Override
  public void onStartRowUpdate() {
  }

  @Override
  public void registerWarningListener(IWarningListener warningListener) {
    m_warningListener = warningListener;
  }

  @Override
  public void reset() throws ErrorException {
  }

  @Override
  public void setCursorType(CursorType cursorType) throws ErrorException {
    // Any other type, including null, is rejected with an error that carries its string form, for
    // example "null".
    if (CursorType.FORWARD_ONLY != cursorType) {
      throw DSIDriver.s_DSIMessages.createGeneralException(
          DSIMessageKey.CURSOR_NOT_SUPPORTED.name(), String.valueOf(cursorType));
    }
  }

  @Override
  public boolean writeData(int columnIndex, DataWrapper dataWrapper, long rowIndex, boolean determineLen)
      throws ErrorException {
    throw DSIDriver.s_DSIMessages.createGeneralException(DSIMessageKey.NOT_IMPLEMENTED.name());
  }

  /**
   * Get the catalog name of this placeholder table.
   *
   * @return the catalog name
   */
  @Override
  public String getCatalogName() {
    // get(0) throws IndexOutOfBoundsException when the column list is empty; the schema and table
    // getters below behave the same way.
    return m_columnMetadata.get(0).getCatalogName();
  }

  /**
   * Get the schema name of this placeholder table.
   *
   * @return the schema name
   */
  @Override
  public String getSchemaName() {
    return m_columnMetadata.get(0).getSchemaName();
  }

  /**
   * Get the table name of this placeholder table.
   *
   * @return the table name
   */
  @Override
  public String getTableName() {
    return m_columnMetadata.get(0).getTableName();
  }
}
