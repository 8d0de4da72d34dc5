/*
 * Converts one fetched columnar Thrift result set into per-row arrays of DataWrapper cells plus
 * parallel Object arrays, then serves them one row at a time. setNumRows takes the row count from
 * the first column's value list. handleInitializeBuffer depends on that m_numRows to allocate
 * rows. It derives SQL types only when the shared operation context has none, decodes every
 * column's values and null bitmap into the rows, and leaves the cursor on row 0. parseRow then
 * moves both row iterators forward together, and getData and getDataWrapper read cells from the
 * current row.
 */
package com.amazon.impala.hivecommon.api;

import com.amazon.impala.dsi.dataengine.utilities.DSITypeUtilities;
import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TBinaryColumn;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TBoolColumn;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TByteColumn;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TColumn;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TDoubleColumn;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TI16Column;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TI32Column;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TI64Column;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TStringColumn;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *  The HS2v6 implementation of the buffer.
 */
public class HS2v6Buffer extends HS2Buffer {
  // Bitmask for each cell position within a byte of the null bitstring.
  private static final byte[] BITMASK_TO_CELL_MAP = { 1, 1 << 1, 1 << 2, 1 << 3,
      1 << 4, 1 << 5, 1 << 6, (byte) (1 << 7) };

  /**
   * Shared operation context. Its m_columnTypes array decides how each Thrift column is decoded,
   * and deriveColumnTypes writes a new array into it when it is null.
   */
  private HiveOperationContext m_context;

  /**
   * One DataWrapper array per fetched row, indexed by column, rebuilt on every
   * handleInitializeBuffer call with m_numRows entries.
   */
  private List<DataWrapper[]> m_rows;
  /**
   * Advanced only by parseRow and at the end of initialization, always in step with
   * m_rowObjectIter so m_currRow and m_currRowObjects refer to the same row.
   */
  private Iterator<DataWrapper[]> m_rowIter;
  /**
   * Row read by getData and getDataWrapper; it stays null when initialization finds zero rows,
   * which makes both of those calls throw.
   */
  private DataWrapper[] m_currRow;
  
  /**
   * Parallel to m_rows with the same row and column positions, filled through setObject for every
   * decoded cell.
   */
  private List<Object[]> m_rowsOfObjects;
  private Iterator<Object[]> m_rowObjectIter;
  /**
   * Object view of the current row, handed out as-is by getCurrentRowObjectArray, so it is null
   * before the first row is positioned.
   */
  private Object[] m_currRowObjects;

  // Current row parsed in buffer
  private int m_currRowParsedInBuffer = 0;

  /**
   * Construct the buffer.
   */
  public HS2v6Buffer(ILogger log, HiveJDBCSettings settings,
      HiveOperationContext context) {
    super(log, settings);
    // The context is held by reference, so column types derived later are written into that same
    // context object.
    m_context = context;
  }

  @Override
  public Object[] getCurrentRowObjectArray() {
    // Returns the buffered array itself rather than a copy; it is null when the last
    // initialization found no rows.
    return m_currRowObjects;
  }

  /* (non-Javadoc)
   * @see com.amazon.impala.hivecommon.api.HS2Buffer#getData(int, long, long,
   *  com.amazon.impala.dsi.dataengine.utilities.DataWrapper, int, short,
   *  java.lang.String)
   */
  @Override
  public boolean getData(
      int colIndex,
      long offset,
      long length,
      DataWrapper targetWrapper,
      int request,
      short requestSqlType,
      String sourceTypeName,
      HiveJDBCSettings settings)
      throws ErrorException {
    // Guards reads after an initialization that found zero rows, turning them into a driver error
    // instead of a NullPointerException.
    if (null == m_currRow) {
      throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
          HiveJDBCMessageKey.HIVE_RESULTSET_DATA_RETRIEVING_ERR.name(),
          new String[] {"Cannot get data from an empty row set."});
    }

    // colIndex is zero-based into the row array; an out-of-range index raises
    // ArrayIndexOutOfBoundsException, not an ErrorException.
    DataWrapper wrapper = m_currRow[colIndex];

    // Check for null case.
    if (wrapper.isNull()) {
      // A null cell is copied as-is so the target reflects the null, and the offset and length are
      // ignored.
      targetWrapper.copyData(wrapper);
      return false;
    }
    // Dispatch is on the requested SQL type, not the stored one; fixed-size types are copied
    // whole, and offset and length apply only to the character and binary cases.
    switch (requestSqlType) {
     case Types.TINYINT:
       // fall through
     case Types.SMALLINT:
       // fall through
     case Types.INTEGER:
       // fall through
     case Types.BIGINT:
       // fall through
     case Types.DECIMAL:
       // fall through
     case Types.REAL:
       // fall through
     case Types.DOUBLE:
       // fall through
     case Types.BOOLEAN:
       // fall through
     case Types.DATE:
       // fall through
     case Types.TIMESTAMP:
       targetWrapper.copyData(wrapper);
       return false;
     case Types.CHAR:
       // fall through
     case Types.VARCHAR:
       // fall through
     case Types.BINARY: {
       // Offset 0 with length -1 asks for the whole value and takes the plain copy. Any other
       // pair, for example offset 2 with length 3, is handed to DSITypeUtilities to output that
       // slice.
       if (0 == offset && -1 == length) {
         targetWrapper.copyData(wrapper);
         return false;
       }

       // Requested data subset. Determine type and process accordingly.
       try {
         // The typed getters used here can throw IncorrectTypeException when the stored type
         // differs from the requested one; that exception is caught and rewrapped below.
         if (Types.BINARY == requestSqlType) {
           return DSITypeUtilities.outputBinary(wrapper.getBinary(),
               targetWrapper, offset, length);
         } else if (Types.VARCHAR == requestSqlType) {
           return DSITypeUtilities.outputVarCharStringData(wrapper.getVarChar(),
               targetWrapper, offset, length);
         } else {
           return DSITypeUtilities.outputVarCharStringData(wrapper.getChar(),
               targetWrapper, offset, length);
         }
       } catch (IncorrectTypeException e) {
         ErrorException newException =
              HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.HIVE_RESULTSET_DATA_RETRIEVING_ERR.name(),
                  new String[] {"Incorrect data type."});
         // Keeps the original type exception as the cause so the mismatch stays visible in the
         // stack trace.
         newException.initCause(e);
         throw newException;
       }
     }
     default:
       // Any other requested type, such as NUMERIC or LONGVARCHAR, ends here with an error.
       throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.HIVE_RESULTSET_DATA_RETRIEVING_ERR.name(),
            new String[] {"Data Type May Not Supported"});
    }
  }

  /* (non-Javadoc)
   * @see com.amazon.impala.hivecommon.api.HS2Buffer#getDataWrapper(int)
   */
  @Override
  public DataWrapper getDataWrapper(int colIndex)
      throws ErrorException {
    if (null == m_currRow) {
      throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
          HiveJDBCMessageKey.HIVE_RESULTSET_DATA_RETRIEVING_ERR.name(),
          new String[] {"Cannot get DataWrapper from an empty row set."});
    }
    // Returns the stored wrapper itself, so changes made by the caller alter the buffered cell.
    return m_currRow[colIndex];
  }

  /* (non-Javadoc)
   * @see com.amazon.impala.hivecommon.api.HS2Buffer#getIntColumn(int)
   */
  @Override
  public List<Integer> getIntColumn(int colIndex) {
    // Reads the raw Thrift value list directly, bypassing the parsed rows and the null bitmap, so
    // callers must handle nulls on their own.
    return getHiveServer2Buffer().getResults().getColumns().get(colIndex).getI32Val()
        .getValues();
  }

  /* (non-Javadoc)
   * @see com.amazon.impala.hivecommon.api.HS2Buffer#getNumColumns()
   */
  @Override
  public int getNumColumns() {
    // The count comes from the Thrift result, not from m_context.m_columnTypes, so the two can
    // differ when the context types were set elsewhere.
    return getHiveServer2Buffer().getResults().getColumnsSize();
  }

  /* (non-Javadoc)
   * @see com.amazon.impala.hivecommon.api.HS2Buffer#getString(int, int)
   */
  @Override
  public String getString(int rowIndex, int columnIndex) {
    // Reads straight from the Thrift data by absolute row index, independent of the parseRow
    // cursor.
    TStringColumn column =
        getHiveServer2Buffer().getResults().getColumns().get(columnIndex).getStringVal();

    // The null bitmap is consulted first, so a null cell yields Java null whatever placeholder the
    // value list holds.
    if (checkIfNull(rowIndex, column.getNulls())) {
      return null;
    } else {
      return column.getValues().get(rowIndex);
    }
  }

  /* (non-Javadoc)
   * @see com.amazon.impala.hivecommon.api.HS2Buffer#getStringColumn(int)
   */
  @Override
  public List<String> getStringColumn(int colIndex) {
    return getHiveServer2Buffer().getResults().getColumns().get(colIndex).getStringVal()
        .getValues();
  }

  /* (non-Javadoc)
   * @see com.amazon.impala.hivecommon.api.HS2Buffer#parseRow(int)
   */
  @Override
  public void parseRow(int rowIndex)
      throws ErrorException {
    // Rows in the local buffer can only be consumed in order of row index.
    if (m_currRowParsedInBuffer != rowIndex) {
      // Only the current index (a no-op) or the next one is accepted. After initialization the
      // cursor is at 0, so parseRow(0) does nothing, parseRow(1) advances, and parseRow(3) or
      // parseRow(0) after moving on throws.
      if (m_currRowParsedInBuffer + 1 == rowIndex) {
        m_currRowParsedInBuffer = rowIndex;
        // Both iterators advance together to keep the wrapper row and the object row aligned;
        // stepping past m_numRows makes Iterator.next throw NoSuchElementException.
        m_currRow = m_rowIter.next();
        m_currRowObjects = m_rowObjectIter.next();
      } else {
        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
            HiveJDBCMessageKey.HIVE_ROW_FETCHING_ERR.name(),
            "Only Forward-only cursor is supported. "
                + "Current row parsed in buffer: " + m_currRowParsedInBuffer
                + ", next row index: " + rowIndex);  
      }
    }
  }

  /**
   * Set the number of rows.
   */
  @Override
  public void setNumRows()
      throws ErrorException {

    // A response without results, like one with a null column list below, is reported as a fetch
    // error rather than as zero rows.
    if (null == getHiveServer2Buffer().getResults()) {
      throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
          HiveJDBCMessageKey.HIVE_ROW_FETCHING_ERR.name(),
          "Thrift column information request error");
    }

    List<TColumn> columns = getHiveServer2Buffer().getResults().getColumns();
    if (null == columns) {
      throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
          HiveJDBCMessageKey.HIVE_ROW_FETCHING_ERR.name(),
          "Thrift column information request error");
    } else if (0 == columns.size()) {
      // A result with no columns is treated as an empty row set.
      m_numRows = 0;
    } else {
      // The row count is read from the first column only, which relies on every column carrying
      // the same number of values.
      TColumn column = columns.get(0);
      if (column.isSetBinaryVal()) {
        m_numRows = column.getBinaryVal().getValuesSize();
      } else if (column.isSetBoolVal()) {
        m_numRows = column.getBoolVal().getValuesSize();
      } else if (column.isSetByteVal()) {
        m_numRows = column.getByteVal().getValuesSize();
      } else if (column.isSetDoubleVal()) {
        m_numRows = column.getDoubleVal().getValuesSize();
      } else if (column.isSetI16Val()) {
        m_numRows = column.getI16Val().getValuesSize();
      } else if (column.isSetI32Val()) {
        m_numRows = column.getI32Val().getValuesSize();
      } else if (column.isSetI64Val()) {
        m_numRows = column.getI64Val().getValuesSize();
      } else {
        // A column with none of the typed fields above set is read as a string column.
        m_numRows = column.getStringVal().getValuesSize();
      }
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see com.amazon.impala.hivecommon.api.HS2Buffer#handleInitializeBuffer()
   */
  @Override
  protected void handleInitializeBuffer()
      throws ErrorException {
    int numColumns = getNumColumns();

    // Intialize the array of rows and the row iterator.
    m_currRowParsedInBuffer = 0;
    // Each row array is preallocated so cells can be filled column by column through random access
    // by row index.
    m_rows = new ArrayList<DataWrapper[]>();
    for (int i = 0; i < m_numRows; ++i) {
      m_rows.add(new DataWrapper[numColumns]);
    }
    // The iterators are created only after the lists are fully populated, since adding to an
    // ArrayList afterwards would invalidate them.
    m_rowIter = m_rows.iterator();
    // Clears the previous batch's row so no stale data is read before the cursor is positioned.
    m_currRow = null;

    m_rowsOfObjects = new ArrayList<Object[]>();
    for (int i = 0; i < m_numRows; i++) {
      m_rowsOfObjects.add(new Object[numColumns]);
    }
    m_rowObjectIter =  m_rowsOfObjects.iterator();
    m_currRowObjects = null;

    // Early exit; no need to continue if there are no rows
    if (0 == m_numRows) {
      // With no rows, m_currRow and m_currRowObjects stay null, and getData and getDataWrapper
      // then throw.
      return;
    }

    // If column types not set, derive them now.
    if (null == m_context.m_columnTypes) {
      // Types already present in the shared context are reused; they are derived from the Thrift
      // value fields only when absent.
      deriveColumnTypes();
    }

    // Process the data for each column.
    for (int colIndex = 0; colIndex < numColumns; colIndex++) {
      // m_context.m_columnTypes must hold at least numColumns entries, or this lookup throws
      // ArrayIndexOutOfBoundsException.
      short sqlType = m_context.m_columnTypes[colIndex];
      TColumn tColumn = getHiveServer2Buffer()
          .getResults().getColumns().get(colIndex);

      // Each case reads the Thrift value list that matches the SQL type. The loop bound is that
      // column's own value count, so if a column holds fewer values than m_numRows, its remaining
      // cells stay null references rather than null wrappers.
      switch (sqlType) {
        case Types.TINYINT: {
          TByteColumn tByteColumn = tColumn.getByteVal();
          List<Byte> values = tByteColumn.getValues();
          byte[] nulls = tByteColumn.getNulls();
          int rowCount = values.size();

          for (int rowIndex = 0; rowCount > rowIndex; rowIndex++) {
            DataWrapper wrapper = new DataWrapper();

            if (checkIfNull(rowIndex, nulls)) {
              wrapper.setNull(sqlType);
            } else {
              wrapper.setTinyInt(values.get(rowIndex));
            }

            m_rows.get(rowIndex)[colIndex] = wrapper;
            // The same wrapper and position are passed to setObject so the object rows mirror the
            // wrapper rows.
            setObject(wrapper, m_rowsOfObjects, rowIndex, colIndex);
          }
        } break;

        case Types.BIGINT: {
          TI64Column tI64Column = tColumn.getI64Val();
          List<Long> values = tI64Column.getValues();
          byte[] nulls = tI64Column.getNulls();
          int rowCount = values.size();

          for (int rowIndex = 0; rowCount > rowIndex; rowIndex++) {
            DataWrapper wrapper = new DataWrapper();

            if (checkIfNull(rowIndex, nulls)) {
              wrapper.setNull(sqlType);
            } else {
              wrapper.setBigInt(values.get(rowIndex));
            }

            m_rows.get(rowIndex)[colIndex] = wrapper;
            setObject(wrapper, m_rowsOfObjects, rowIndex, colIndex);
          }
        } break;

        case Types.BINARY: {
          TBinaryColumn tByteColumn = tColumn.getBinaryVal();
          List<ByteBuffer> values = tByteColumn.getValues();
          byte[] nulls = tByteColumn.getNulls();
          int rowCount = values.size();

          for (int rowIndex = 0; rowCount > rowIndex; rowIndex++) {
            DataWrapper wrapper = new DataWrapper();

            if (checkIfNull(rowIndex, nulls)) {
              wrapper.setNull(sqlType);
            } else {
              // duplicate() gives an independent position and limit, so copying the remaining
              // bytes leaves the shared buffer in the Thrift result unchanged.
              ByteBuffer value = values.get(rowIndex).duplicate();
              byte[] bytes = new byte[value.remaining()];
              value.get(bytes);
              wrapper.setBinary(bytes);
            }

            m_rows.get(rowIndex)[colIndex] = wrapper;
            setObject(wrapper, m_rowsOfObjects, rowIndex, colIndex);
          }
        } break;

        case Types.CHAR: {
          TStringColumn tStringColumn = tColumn.getStringVal();
          List<String> values = tStringColumn.getValues();
          byte[] nulls = tStringColumn.getNulls();
          int rowCount = values.size();

          for (int rowIndex = 0; rowCount > rowIndex; rowIndex++) {
            DataWrapper wrapper = new DataWrapper();

            if (checkIfNull(rowIndex, nulls)) {
              wrapper.setNull(sqlType);
            } else {
              wrapper.setChar(values.get(rowIndex));
            }

            m_rows.get(rowIndex)[colIndex] = wrapper;
            setObject(wrapper, m_rowsOfObjects, rowIndex, colIndex);
          }
        } break;

        case Types.DECIMAL: {
          // Decimal values arrive in a string column.
          TStringColumn tStringColumn = tColumn.getStringVal();
          List<String> values = tStringColumn.getValues();
          byte[] nulls = tStringColumn.getNulls();
          int rowCount = values.size();

          for (int rowIndex = 0; rowCount > rowIndex; rowIndex++) {
            DataWrapper wrapper = new DataWrapper();

            if (checkIfNull(rowIndex, nulls)) {
              wrapper.setNull(sqlType);
            } else {
              // new BigDecimal throws NumberFormatException for non-numeric text, and that
              // exception is not caught here.
              wrapper.setDecimal(new BigDecimal(values.get(rowIndex)));
            }

            m_rows.get(rowIndex)[colIndex] = wrapper;
            setObject(wrapper, m_rowsOfObjects, rowIndex, colIndex);
          }
        } break;
        
        case Types.INTEGER: {
          TI32Column tI32Column = tColumn.getI32Val();
          List<Integer> values = tI32Column.getValues();
          byte[] nulls = tI32Column.getNulls();
          int rowCount = values.size();

          for (int rowIndex = 0; rowCount > rowIndex; rowIndex++) {
            DataWrapper wrapper = new DataWrapper();

            if (checkIfNull(rowIndex, nulls)) {
              wrapper.setNull(sqlType);
            } else {
              // The m_isStoreIntegerAsLong setting chooses between setInteger and the generic
              // setData path for the same value.
              if (m_settings.m_isStoreIntegerAsLong) {
                wrapper.setInteger(values.get(rowIndex));
              } else {
                try {
                  // setData declares IncorrectTypeException, which is rewrapped as a driver error
                  // with the original as its cause.
                  wrapper.setData(Types.INTEGER,
                      values.get(rowIndex));
                } catch (IncorrectTypeException e) {
                  ErrorException newException =
                      HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.HIVE_RESULTSET_DATA_RETRIEVING_ERR.name(),
                          new String[] {"Unable to set data for an integer value."});
                  newException.initCause(e);
                  throw newException;
                }
              }
            }

            m_rows.get(rowIndex)[colIndex] = wrapper;
            setObject(wrapper, m_rowsOfObjects, rowIndex, colIndex);
          }
        } break;

        case Types.SMALLINT: {
          // A SMALLINT column may arrive as either an i16 or an i32 list; the branch is chosen by
          // which field is set.
          if (tColumn.isSetI16Val()) {
            TI16Column tI16Column = tColumn.getI16Val();
            List<Short> values = tI16Column.getValues();
            byte[] nulls = tI16Column.getNulls();
            int rowCount = values.size();

            for (int rowIndex = 0; rowCount > rowIndex; rowIndex++) {
              DataWrapper wrapper = new DataWrapper();

              if (checkIfNull(rowIndex, nulls)) {
                wrapper.setNull(sqlType);
              } else {
                wrapper.setSmallInt(values.get(rowIndex));
              }

              m_rows.get(rowIndex)[colIndex] = wrapper;
              setObject(wrapper, m_rowsOfObjects, rowIndex, colIndex);
            }
          } else {
            // Smallint values may also arrive in an i32 column.
            TI32Column tI32Column = tColumn.getI32Val();
            List<Integer> values = tI32Column.getValues();
            byte[] nulls = tI32Column.getNulls();
            int rowCount = values.size();

            for (int rowIndex = 0; rowCount > rowIndex; rowIndex++) {
              DataWrapper wrapper = new DataWrapper();

              if (checkIfNull(rowIndex, nulls)) {
                wrapper.setNull(sqlType);
              } else {
                wrapper.setSmallInt(values.get(rowIndex));
              }

              m_rows.get(rowIndex)[colIndex] = wrapper;
              setObject(wrapper, m_rowsOfObjects, rowIndex, colIndex);
            }
          }
        } break;

        case Types.VARCHAR: {
          TStringColumn tStringColumn = tColumn.getStringVal();
          List<String> values = tStringColumn.getValues();
          byte[] nulls = tStringColumn.getNulls();
          int rowCount = values.size();

          for (int rowIndex = 0; rowCount > rowIndex; rowIndex++) {
            DataWrapper wrapper = new DataWrapper();

            if (checkIfNull(rowIndex, nulls)) {
              wrapper.setNull(sqlType);
            } else {
              wrapper.setVarChar(values.get(rowIndex));
            }

            m_rows.get(rowIndex)[colIndex] = wrapper;
            setObject(wrapper, m_rowsOfObjects, rowIndex, colIndex);
          }
        } break;

        case Types.BOOLEAN: {
          // On server versions flagged by m_platformVersionUtils, a BOOLEAN column delivered as a
          // string column is rejected instead of being read as booleans.
          if (m_settings.m_platformVersionUtils.hasIssueWithNullTypeData(
              m_settings.m_serverVersion)
              && tColumn.getSetField().getFieldName().equals("stringVal")) {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.HIVE_RESULTSET_DATA_RETRIEVING_ERR.name(),
                new String[] {"Incorrect data type returned from server."});
          }

          TBoolColumn tBoolColumn = tColumn.getBoolVal();
          List<Boolean> values = tBoolColumn.getValues();
          byte[] nulls = tBoolColumn.getNulls();
          int rowCount = values.size();

          for (int rowIndex = 0; rowCount > rowIndex; rowIndex++) {
            DataWrapper wrapper = new DataWrapper();

            if (checkIfNull(rowIndex, nulls)) {
              wrapper.setNull(sqlType);
            } else {
              wrapper.setBoolean(values.get(rowIndex));
            }

            m_rows.get(rowIndex)[colIndex] = wrapper;
            setObject(wrapper, m_rowsOfObjects, rowIndex, colIndex);
          }
        } break;

        case Types.REAL:
        // REAL and DOUBLE share the double list; REAL narrows each value with floatValue, so 0.1
        // becomes the nearest float.
        case Types.DOUBLE: {
          TDoubleColumn tDoubleColumn = tColumn.getDoubleVal();
          List<Double> values = tDoubleColumn.getValues();
          byte[] nulls = tDoubleColumn.getNulls();
          int rowCount = values.size();

          for (int rowIndex = 0; rowCount > rowIndex; rowIndex++) {
            DataWrapper wrapper = new DataWrapper();

            if (checkIfNull(rowIndex, nulls)) {
              wrapper.setNull(sqlType);
            } else  {
              if (Types.REAL == sqlType) {
                wrapper.setReal(values.get(rowIndex).floatValue());
              } else {
                wrapper.setDouble(values.get(rowIndex));
              }
            }

            m_rows.get(rowIndex)[colIndex] = wrapper;
            setObject(wrapper, m_rowsOfObjects, rowIndex, colIndex);
          }
        } break;

        case Types.DATE: {
          TStringColumn tStringColumn = tColumn.getStringVal();
          List<String> values = tStringColumn.getValues();
          byte[] nulls = tStringColumn.getNulls();
          int rowCount = values.size();

          for (int rowIndex = 0; rowCount > rowIndex; rowIndex++) {
            DataWrapper wrapper = new DataWrapper();

            if (checkIfNull(rowIndex, nulls)) {
              wrapper.setNull(sqlType);
            } else {
              // Date.valueOf accepts only yyyy-[m]m-[d]d text; anything else throws
              // IllegalArgumentException, which is not caught here.
              wrapper.setDate(Date.valueOf(values.get(rowIndex)));
            }

            m_rows.get(rowIndex)[colIndex] = wrapper;
            setObject(wrapper, m_rowsOfObjects, rowIndex, colIndex);
          }
        } break;

        case Types.TIMESTAMP: {
          TStringColumn tStringColumn = tColumn.getStringVal();
          List<String> values = tStringColumn.getValues();
          byte[] nulls = tStringColumn.getNulls();
          int rowCount = values.size();

          for (int rowIndex = 0; rowCount > rowIndex; rowIndex++) {
            DataWrapper wrapper = new DataWrapper();

            if (checkIfNull(rowIndex, nulls)) {
              wrapper.setNull(sqlType);
            } else {
              wrapper.setTimestamp(convertTimestamp(values.get(rowIndex)));
            }

            m_rows.get(rowIndex)[colIndex] = wrapper;
            setObject(wrapper, m_rowsOfObjects, rowIndex, colIndex);
          }
        } break;

        default:
          // Reached for any SQL type without a case above, which can only come from column types
          // stored in the context.
          throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
              HiveJDBCMessageKey.HIVE_RESULTSET_DATA_RETRIEVING_ERR.name(),
              new String[] {"Unsupported data type in the row set."});
      }
    }

    // Point to the next row.
    m_currRow = m_rowIter.next();
    // With the line above, this positions the cursor on row 0, matching m_currRowParsedInBuffer =
    // 0, so the next accepted parseRow index is 1.
    m_currRowObjects = m_rowObjectIter.next();
  }

  private static boolean checkIfNull(int rowIndex,
      byte[] nulls) {
    // Splits the row index into a byte index and a bit position, least significant bit first. Row
    // 11 maps to byte 1, bit 3, mask 8.
    return checkIfNull(rowIndex / 8, rowIndex % 8, nulls);
  }

  /**
   * Check whether or not the indicated cell is null. The cell is identified
   * by the number of its byte in the string of bytes, and its position in that
   * byte.
   * @param bitId Number of byte.
   * @param cellId Position of cell within byte.
   * @param nulls String of bytes.
   * @return Returns whether or not the indicated cell is null.
   */
  private static boolean checkIfNull(int bitId,
      int cellId,
      byte[] nulls) {
    // Bytes past the end of the bitmap mean not null. With a one-byte bitmap, row 9 maps to byte 1
    // and is reported non-null; an empty bitmap marks every row non-null.
    if (bitId >= nulls.length) {
      return false;
    } else {
      // For example, nulls[0] equal to 5 (binary 101) marks rows 0 and 2 as null.
      return (nulls[bitId] & BITMASK_TO_CELL_MAP[cellId]) != 0;
    }
  }

  /**
   * Derive column types.
   */
  private void deriveColumnTypes() {
    List<TColumn> columns =
        getHiveServer2Buffer().getResults().getColumns();

    int colCount = columns.size();
    // Replaces the array on the shared context, so later buffers using the same context reuse
    // these types.
    m_context.m_columnTypes = new short[colCount];
    for (int i = 0; colCount > i; ++i) {
      // Take advantage of stored type.
      TColumn column = columns.get(i);
      // Maps the Thrift value field to a java.sql.Types code. String and unset columns become
      // VARCHAR, so DATE, TIMESTAMP, DECIMAL and CHAR are never derived here.
      if (column.isSetBinaryVal()) {
        m_context.m_columnTypes[i] = Types.BINARY;
      } else if (column.isSetBoolVal()) {
        m_context.m_columnTypes[i] = Types.BOOLEAN;
      } else if (column.isSetByteVal()) {
        m_context.m_columnTypes[i] = Types.TINYINT;
      } else if (column.isSetDoubleVal()) {
        m_context.m_columnTypes[i] = Types.DOUBLE;
      } else if (column.isSetI16Val()) {
        m_context.m_columnTypes[i] = Types.SMALLINT;
      } else if (column.isSetI32Val()) {
        m_context.m_columnTypes[i] = Types.INTEGER;
      } else if (column.isSetI64Val()) {
        m_context.m_columnTypes[i] = Types.BIGINT;
      } else {
        // All other columns are treated as VARCHAR.
        m_context.m_columnTypes[i] = Types.VARCHAR;
      }
    }
  }
}
