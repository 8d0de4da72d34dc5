// Part of the stand-in for a HiveServer2-protocol server (Impala), not the real server: a result read from H2,
// kept in memory and handed out as the Thrift schema and row sets (columnar from protocol V6 on, row-based before).
package com.amazon.impala.stubs;

import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TBinaryColumn;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TBoolColumn;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TBoolValue;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TByteColumn;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TByteValue;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TColumn;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TColumnDesc;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TColumnValue;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TDoubleColumn;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TDoubleValue;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TI16Column;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TI16Value;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TI32Column;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TI32Value;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TI64Column;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TI64Value;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TPrimitiveTypeEntry;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TRow;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TRowSet;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TStringColumn;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TStringValue;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TTableSchema;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TTypeDesc;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TTypeEntry;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TTypeId;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TTypeQualifierValue;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TTypeQualifiers;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * A complete result in memory: column names, server types and rows of Java values (Boolean, Byte, Short, Integer,
 * Long, Double, byte[] or String, as the column's type gives).
 */
final class StandInResult {

    /** Longest VARCHAR the server dialect has; longer H2 character columns are reported as STRING. */
    private static final long MAX_VARCHAR = 65535;

    final List<String> m_names = new ArrayList<String>();
    final List<TTypeId> m_types = new ArrayList<TTypeId>();
    final List<long[]> m_sizes = new ArrayList<long[]>();
    final List<Object[]> m_rows = new ArrayList<Object[]>();
    boolean m_hasResultSet = true;
    long m_updateCount = -1;

    /** A statement that returns no rows: DDL, USE, SET, or DML with its update count. */
    static StandInResult noRows(long updateCount) {
        StandInResult result = new StandInResult();
        result.m_hasResultSet = false;
        result.m_updateCount = updateCount;
        return result;
    }

    /** Reads a whole H2 result set. */
    static StandInResult read(ResultSet rs) throws SQLException {
        // The whole H2 result is read here, before the first fetch. Real Impala instead hands out
        // rows as the query produces them, across the client's fetch calls. Here, toRowSet only
        // slices rows that are already held in memory.
        StandInResult result = new StandInResult();
        ResultSetMetaData md = rs.getMetaData();
        int count = md.getColumnCount();
        for (int i = 1; i <= count; i++) {
            long precision = md.getPrecision(i);
            result.addColumn(md.getColumnLabel(i), typeId(md.getColumnType(i), precision), precision, md.getScale(i));
        }
        while (rs.next()) {
            Object[] row = new Object[count];
            for (int i = 0; i < count; i++) {
                row[i] = value(rs, i + 1, result.m_types.get(i));
            }
            result.m_rows.add(row);
        }
        return result;
    }

    /** Adds a column; precision is the length of character types. */
    void addColumn(String name, TTypeId type, long precision, int scale) {
        m_names.add(name);
        m_types.add(type);
        m_sizes.add(new long[] { precision, scale });
    }

    /** Reports every SMALLINT column as INT, as the server's key and function listings do. */
    void smallIntsToInts() {
        for (int c = 0; c < m_types.size(); c++) {
            if (TTypeId.SMALLINT_TYPE == m_types.get(c)) {
                m_types.set(c, TTypeId.INT_TYPE);
                for (Object[] row : m_rows) {
                    row[c] = (null == row[c]) ? null : Integer.valueOf(((Number) row[c]).intValue());
                }
            }
        }
    }

    /** Replaces one string value in a column. */
    void replace(int column, String from, String to) {
        for (Object[] row : m_rows) {
            if (from.equals(row[column])) {
                row[column] = to;
            }
        }
    }

    /** Drops the rows whose column holds the given name (any case). */
    void dropRows(int column, String name) {
        for (int i = m_rows.size() - 1; i >= 0; i--) {
            if (name.equalsIgnoreCase((String) m_rows.get(i)[column])) {
                m_rows.remove(i);
            }
        }
    }

    /** The server type of a JDBC type; character types longer than the dialect's VARCHAR are STRING. */
    static TTypeId typeId(int jdbcType, long precision) {
        switch (jdbcType) {
            case Types.BOOLEAN:
            case Types.BIT:
                return TTypeId.BOOLEAN_TYPE;
            case Types.TINYINT:
                return TTypeId.TINYINT_TYPE;
            case Types.SMALLINT:
                return TTypeId.SMALLINT_TYPE;
            case Types.INTEGER:
                return TTypeId.INT_TYPE;
            case Types.BIGINT:
                return TTypeId.BIGINT_TYPE;
            case Types.REAL:
                return TTypeId.FLOAT_TYPE;
            case Types.FLOAT:
            case Types.DOUBLE:
                return TTypeId.DOUBLE_TYPE;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return TTypeId.DECIMAL_TYPE;
            case Types.CHAR:
            case Types.NCHAR:
                return TTypeId.CHAR_TYPE;
            case Types.VARCHAR:
            case Types.NVARCHAR:
                return (precision > MAX_VARCHAR) ? TTypeId.STRING_TYPE : TTypeId.VARCHAR_TYPE;
            case Types.DATE:
                return TTypeId.DATE_TYPE;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return TTypeId.TIMESTAMP_TYPE;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return TTypeId.BINARY_TYPE;
            case Types.NULL:
                return TTypeId.NULL_TYPE;
            default:
                return TTypeId.STRING_TYPE;
        }
    }

    /** The server's name of a type, e.g. {@code int}, {@code varchar(10)}, {@code decimal(10,2)}. */
    static String typeName(TTypeId type, long precision, int scale, boolean qualified) {
        String base = type.name().substring(0, type.name().length() - "_TYPE".length()).toLowerCase();
        if (!qualified) {
            return base;
        }
        switch (type) {
            case CHAR_TYPE:
            case VARCHAR_TYPE:
                return base + "(" + precision + ")";
            case DECIMAL_TYPE:
                return base + "(" + precision + "," + scale + ")";
            default:
                return base;
        }
    }

    /** The schema with type ids and the length, precision and scale qualifiers. */
    TTableSchema toSchema() {
        TTableSchema schema = new TTableSchema(new ArrayList<TColumnDesc>());
        for (int c = 0; c < m_names.size(); c++) {
            TTypeId type = m_types.get(c);
            TPrimitiveTypeEntry entry = new TPrimitiveTypeEntry(type);
            long[] size = m_sizes.get(c);
            if (TTypeId.CHAR_TYPE == type || TTypeId.VARCHAR_TYPE == type) {
                entry.setTypeQualifiers(new TTypeQualifiers(Collections.singletonMap("characterMaximumLength",
                    TTypeQualifierValue.i32Value((int) size[0]))));
            } else if (TTypeId.DECIMAL_TYPE == type) {
                TTypeQualifiers qualifiers = new TTypeQualifiers(new HashMap<String, TTypeQualifierValue>());
                qualifiers.putToQualifiers("precision", TTypeQualifierValue.i32Value((int) size[0]));
                qualifiers.putToQualifiers("scale", TTypeQualifierValue.i32Value((int) size[1]));
                entry.setTypeQualifiers(qualifiers);
            }
            TTypeDesc desc = new TTypeDesc(Collections.singletonList(TTypeEntry.primitiveEntry(entry)));
            schema.addToColumns(new TColumnDesc(m_names.get(c), desc, c + 1));
        }
        return schema;
    }

    /** The rows from {@code from}, at most {@code count} of them, columnar or one TRow per row. */
    TRowSet toRowSet(int from, int count, boolean columnar) {
        List<Object[]> rows = m_rows.subList(from, Math.min(m_rows.size(), from + count));
        TRowSet set = new TRowSet(from, new ArrayList<TRow>());
        set.setColumns(new ArrayList<TColumn>());
        if (columnar) {
            for (int c = 0; c < m_types.size(); c++) {
                set.addToColumns(column(rows, c));
            }
        } else {
            for (Object[] row : rows) {
                TRow tRow = new TRow(new ArrayList<TColumnValue>());
                for (int c = 0; c < m_types.size(); c++) {
                    tRow.addToColVals(cell(m_types.get(c), row[c]));
                }
                set.addToRows(tRow);
            }
        }
        return set;
    }

    private static Object value(ResultSet rs, int i, TTypeId type) throws SQLException {
        if (null == rs.getObject(i)) {
            return null;
        }
        switch (type) {
            case BOOLEAN_TYPE:
                return rs.getBoolean(i);
            case TINYINT_TYPE:
                return rs.getByte(i);
            case SMALLINT_TYPE:
                return rs.getShort(i);
            case INT_TYPE:
                return rs.getInt(i);
            case BIGINT_TYPE:
                return rs.getLong(i);
            case FLOAT_TYPE:
            case DOUBLE_TYPE:
                return rs.getDouble(i);
            case DECIMAL_TYPE:
                return rs.getBigDecimal(i).toPlainString();
            case TIMESTAMP_TYPE:
                String timestamp = rs.getTimestamp(i).toString();
                return timestamp.endsWith(".0") ? timestamp.substring(0, timestamp.length() - 2) : timestamp;
            case DATE_TYPE:
                return rs.getDate(i).toString();
            case BINARY_TYPE:
                return rs.getBytes(i);
            default:
                return rs.getString(i);
        }
    }

    private TColumn column(List<Object[]> rows, int c) {
        byte[] nulls = new byte[(rows.size() + 7) / 8];
        for (int i = 0; i < rows.size(); i++) {
            if (null == rows.get(i)[c]) {
                nulls[i / 8] |= (byte) (1 << (i % 8));
            }
        }
        ByteBuffer nullBits = ByteBuffer.wrap(nulls);
        switch (m_types.get(c)) {
            case BOOLEAN_TYPE:
                return TColumn.boolVal(new TBoolColumn(values(rows, c, Boolean.FALSE), nullBits));
            case TINYINT_TYPE:
                return TColumn.byteVal(new TByteColumn(values(rows, c, Byte.valueOf((byte) 0)), nullBits));
            case SMALLINT_TYPE:
                return TColumn.i16Val(new TI16Column(values(rows, c, Short.valueOf((short) 0)), nullBits));
            case INT_TYPE:
                return TColumn.i32Val(new TI32Column(values(rows, c, Integer.valueOf(0)), nullBits));
            case BIGINT_TYPE:
                return TColumn.i64Val(new TI64Column(values(rows, c, Long.valueOf(0)), nullBits));
            case FLOAT_TYPE:
            case DOUBLE_TYPE:
                return TColumn.doubleVal(new TDoubleColumn(values(rows, c, Double.valueOf(0)), nullBits));
            case BINARY_TYPE:
                List<ByteBuffer> buffers = new ArrayList<ByteBuffer>(rows.size());
                for (byte[] bytes : StandInResult.<byte[]>values(rows, c, new byte[0])) {
                    buffers.add(ByteBuffer.wrap(bytes));
                }
                return TColumn.binaryVal(new TBinaryColumn(buffers, nullBits));
            default:
                return TColumn.stringVal(new TStringColumn(values(rows, c, ""), nullBits));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> values(List<Object[]> rows, int c, T empty) {
        List<T> values = new ArrayList<T>(rows.size());
        for (Object[] row : rows) {
            values.add((null == row[c]) ? empty : (T) row[c]);
        }
        return values;
    }

    private static TColumnValue cell(TTypeId type, Object value) {
        switch (type) {
            case BOOLEAN_TYPE:
                TBoolValue boolValue = new TBoolValue();
                if (null != value) {
                    boolValue.setValue((Boolean) value);
                }
                return TColumnValue.boolVal(boolValue);
            case TINYINT_TYPE:
                TByteValue byteValue = new TByteValue();
                if (null != value) {
                    byteValue.setValue((Byte) value);
                }
                return TColumnValue.byteVal(byteValue);
            case SMALLINT_TYPE:
                TI16Value i16Value = new TI16Value();
                if (null != value) {
                    i16Value.setValue((Short) value);
                }
                return TColumnValue.i16Val(i16Value);
            case INT_TYPE:
                TI32Value i32Value = new TI32Value();
                if (null != value) {
                    i32Value.setValue((Integer) value);
                }
                return TColumnValue.i32Val(i32Value);
            case BIGINT_TYPE:
                TI64Value i64Value = new TI64Value();
                if (null != value) {
                    i64Value.setValue((Long) value);
                }
                return TColumnValue.i64Val(i64Value);
            case FLOAT_TYPE:
            case DOUBLE_TYPE:
                TDoubleValue doubleValue = new TDoubleValue();
                if (null != value) {
                    doubleValue.setValue((Double) value);
                }
                return TColumnValue.doubleVal(doubleValue);
            default:
                // Row-based results carry binary values as text.
                TStringValue stringValue = new TStringValue();
                if (value instanceof byte[]) {
                    stringValue.setValue(new String((byte[]) value, StandardCharsets.UTF_8));
                } else if (null != value) {
                    stringValue.setValue((String) value);
                }
                return TColumnValue.stringVal(stringValue);
        }
    }
}
