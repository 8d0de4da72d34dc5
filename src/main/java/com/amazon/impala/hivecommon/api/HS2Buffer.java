/*
 * Reads values out of a row-oriented Thrift result set held by the base buffer, where each row
 * carries a list of per-column TColumnValue unions. getData picks the union member to read from
 * the JDBC wire type, writes it into a DataWrapper, and marks the output null when that member is
 * unset or holds a null string. The column helpers walk rows 0 up to getNumRowsInBuffer() minus
 * one and pull one field from each row. setNumRows records the row count from the same result set.
 * Some operations are unsupported: one returns null, one throws, and close and initialization do
 * nothing.
 */
package com.amazon.impala.hivecommon.api;

import com.amazon.impala.dsi.dataengine.utilities.DSITypeUtilities;
import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.amazon.impala.hivecommon.dataengine.HiveJDBCQueryAnalyserUtils;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TColumnValue;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.exceptions.ErrorException;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class HS2Buffer extends HiveServer2BaseBuffer {

    /**
     * Passes the logger and settings to the base buffer, which owns the fetched results that every
     * accessor here reads.
     */
    public HS2Buffer(final ILogger logger, final HiveJDBCSettings settings) {
        super(logger, settings);
    }

    @Override
    public void close() {
        // Note: no resources being closed.
    }

    /**
     * Callers get null rather than an array, so they must not index the result.
     */
    @Override
    public Object[] getCurrentRowObjectArray() {
        // Not supported.
        return null;
    }

    @Override
    public boolean getData(final int columnNumber, final long offset, final long length,
        final DataWrapper output, final int fetchedCurrentRow, final short wireType, final String queryString,
        HiveJDBCSettings settings) throws ErrorException {
        // Only the BINARY and VARCHAR branches assign this, from the output helper's return value.
        // Every other branch leaves it false and signals nulls through output.setNull instead.
        boolean wasNull = false;
        // TColumnValue provides access to data.
        TColumnValue value =
            getHiveServer2Buffer().getResults().getRows().get(fetchedCurrentRow).getColVals()
                .get(columnNumber);
        // fetchedCurrentRow and columnNumber are zero-based list indices into the buffered rows
        // and their column values, so an out-of-range index throws from List.get. wireType is a
        // java.sql.Types constant that selects which union member is read.
        switch (wireType) {
            // Unlike the other branches, this passes the string straight through with no
            // isSetValue check.
            case Types.CHAR:
                // CHAR => STRING
                output.setChar(value.getStringVal().getValue());
                break;
            case Types.BIGINT:
                // BIGINT => LONG
                if (value.getI64Val().isSetValue()) {
                    // The 64-bit value goes through setInteger, because there is no separate long
                    // setter used here.
                    output.setInteger(value.getI64Val().getValue());
                } else {
                    output.setNull(wireType);
                }
                break;
            case Types.BINARY:
                // BINARY values are stored as String
                String fetchValue = null;
                // "UTF8" is a Java alias for UTF-8, so the string is turned back into its UTF-8
                // bytes.
                String encodingType = "UTF8";
                if (!value.getStringVal().isSetValue()) {
                    output.setNull(wireType);
                } else {
                    fetchValue = value.getStringVal().getValue();
                    if (null == fetchValue) {
                        output.setNull(wireType);
                    } else {
                        try {
                            // offset and length let the caller read a slice of the bytes rather
                            // than the whole value.
                            wasNull =
                                DSITypeUtilities.outputBytes(fetchValue.getBytes(encodingType), output,
                                    offset, length, wireType);
                        } catch (IncorrectTypeException ict) {
                            // Both a type mismatch and an unknown encoding are reported as the
                            // same general data-retrieval error.
                            throw HiveJDBCCommonDriver.s_HiveMessages
                                .createGeneralException(
                                    HiveJDBCMessageKey.HIVE_RESULTSET_DATA_RETRIEVING_ERR.name(),
                                    new String[]{"Data Type May Not Supported"});
                        } catch (UnsupportedEncodingException uee) {
                            throw HiveJDBCCommonDriver.s_HiveMessages
                                .createGeneralException(
                                    HiveJDBCMessageKey.HIVE_RESULTSET_DATA_RETRIEVING_ERR.name(),
                                    new String[]{"Data Type May Not Supported"});
                        }
                    }
                }
                break;
            case Types.BOOLEAN:
                // boolean value
                if (value.getBoolVal().isSetValue()) {
                    output.setBoolean(value.getBoolVal().isValue());
                } else {
                    output.setNull(wireType);
                }
                break;
            case Types.DECIMAL:
                // DECIMAL => STRING
                String decimalString = value.getStringVal().getValue();
                // new BigDecimal parses the text exactly and keeps its scale, so "12.50" has scale
                // 2. Malformed text throws NumberFormatException, which is not caught here.
                if (value.getStringVal().isSetValue() && decimalString != null) {
                    output.setDecimal(new BigDecimal(value.getStringVal().getValue()));
                } else {
                    output.setNull(wireType);
                }
                break;
            case Types.DATE:
                // Date => String
                String columnStringDate = value.getStringVal().getValue();
                if (value.getStringVal().isSetValue() && columnStringDate != null) {
                    // Date.valueOf accepts only the yyyy-[m]m-[d]d form and throws
                    // IllegalArgumentException for anything else.
                    output.setDate(Date.valueOf(value.getStringVal().getValue()));
                } else {
                    output.setNull(wireType);
                }
                break;
            case Types.DOUBLE:
                // DOUBLE => DOUBLE
                if (value.getDoubleVal().isSetValue()) {
                    output.setDouble(value.getDoubleVal().getValue());
                } else {
                    output.setNull(wireType);
                }
                break;
            case Types.REAL:
                // REAL => DOUBLE
                if (value.getDoubleVal().isSetValue()) {
                    // The double is narrowed to float, so values such as 0.1 become the nearest
                    // float.
                    output.setReal((float) value.getDoubleVal().getValue());
                } else {
                    output.setNull(wireType);
                }
                break;
            case Types.INTEGER:
                // INTEGER => INTEGER
                if (value.getI32Val().isSetValue()) {
                    output.setInteger(value.getI32Val().getValue());
                } else {
                    output.setNull(wireType);
                }
                break;
            case Types.SMALLINT:
                // SMALLINT => I16VAL, or I32VAL where the server does not support I16
                if (!settings.m_platformVersionUtils
                    .supportI16BufferForSmallInt(settings.m_serverVersion)) {
                    if (value.getI32Val().isSetValue()) {
                        output.setSmallInt((short) value.getI32Val().getValue());
                    } else {
                        output.setNull(wireType);
                    }
                } else {
                    if (value.getI16Val().isSetValue()) {
                        output.setSmallInt(value.getI16Val().getValue());
                    } else {
                        output.setNull(wireType);
                    }
                }
                break;
            case Types.TINYINT:
                // TINYINT => BYTEVAL
                if (value.getByteVal().isSetValue()) {
                    // Widening the byte to short keeps its sign, so -5 stays -5.
                    output.setTinyInt((short) value.getByteVal().getValue());
                } else {
                    output.setNull(wireType);
                }
                break;
            case Types.TIMESTAMP:
                // Timestamp => String
                String timestamp = value.getStringVal().getValue();
                if (value.getStringVal().isSetValue() && null != timestamp) {
                    // The timestamp text is parsed by the inherited convertTimestamp.
                    output.setTimestamp(convertTimestamp(timestamp));
                } else {
                    output.setNull(wireType);
                }
                break;
            case Types.VARCHAR:
                // VARCHAR => STRING
                String columnStringVarchar = null;
                if (!value.getStringVal().isSetValue()) {
                    output.setNull(wireType);
                } else {
                    columnStringVarchar = value.getStringVal().getValue();
                    if (null == columnStringVarchar) {
                        output.setNull(wireType);
                    } else {
                        // Results of DESCRIBE queries are trimmed of surrounding whitespace.
                        String statementType = null;
                        // The query text is analysed again for every VARCHAR cell fetched. Only a
                        // DESCRIBE result is trimmed, so "  id  " becomes "id", while all other
                        // queries keep the surrounding whitespace.
                        statementType = HiveJDBCQueryAnalyserUtils.queryAnalysis(queryString);
                        if (statementType.equalsIgnoreCase("DESCRIBE")) {
                            wasNull =
                                DSITypeUtilities.outputVarCharStringData(
                                    columnStringVarchar.trim(), output, offset, length);
                        } else {
                            wasNull =
                                DSITypeUtilities.outputVarCharStringData(columnStringVarchar,
                                    output, offset, length);
                        }
                    }
                }
                break;
            default:
                // Any wire type without a case, such as Types.FLOAT, ends the fetch with an error
                // instead of returning data.
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.HIVE_RESULTSET_DATA_RETRIEVING_ERR.name(),
                    new String[]{"Data Type May Not Supported"});
        }
        return wasNull;
    }

    @Override
    public DataWrapper getDataWrapper(int columnNumber) throws ErrorException {
        // This buffer never hands out per-column wrappers; every call throws.
        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
            HiveJDBCMessageKey.UNSUPPORTED_OPERATION_ERR.name(),
            new String[]{"The getDataWrapper method is not supported."});
    }

    // TODO: Would benefit from caching.
    public Integer getInt(final int row, final int column) {
        // Reads the i32 member directly, with no isSetValue check, boxing the value as an Integer.
        return getHiveServer2Buffer().getResults().getRows().get(row).getColVals()
            .get(column).getI32Val().getValue();
    }

    @Override
    public List<Integer> getIntColumn(int column) {
        // TODO: Would benefit from caching.
        List<Integer> columnBuffer = new ArrayList<>();
        // Rows are read in order, so list position i holds the value from buffered row i.
        final int rows = getNumRowsInBuffer();
        for (int row = 0; row < rows; ++row) {
            columnBuffer.add(getInt(row, column));
        }
        return columnBuffer;
    }

    @Override
    public int getNumColumns() {
        // Each TRow represents a row of data, and each value corresponds to the appropriate column.
        return getHiveServer2Buffer().getResults().getRows().get(0).getColVals().size();
    }

    // TODO: Would benefit from caching.
    public String getString(final int row, final int column) {
        // Reads the string member directly, so an unset or null string is added as whatever
        // getValue returns.
        return getHiveServer2Buffer().getResults().getRows().get(row).getColVals()
            .get(column).getStringVal().getValue();
    }

    @Override
    public List<String> getStringColumn(final int column) {
        // TODO: Would benefit from caching.
        List<String> columnBuffer = new ArrayList<>();
        final int rows = getNumRowsInBuffer();
        for (int row = 0; row < rows; ++row) {
            columnBuffer.add(getString(row, column));
        }
        return columnBuffer;
    }

    @Override
    public void setNumRows() throws ErrorException {
        // Must run after results are fetched, because getNumRowsInBuffer and the column helpers
        // depend on this count.
        m_numRows = getHiveServer2Buffer().getResults().getRowsSize();
    }

    @Override
    protected void handleInitializeBuffer() throws ErrorException {
        // No additional action required.
    }

    /**
     * output is column-major: output.get(column) is that column's array, and row selects the slot.
     * A null input stores null instead of calling getObject.
     */
    protected static void setObject(DataWrapper input, List<Object[]> output, int column, int row) {
        if (input.isNull()) {
            output.get(column)[row] = null;
        } else {
            output.get(column)[row] = input.getObject();
        }
    }
}
