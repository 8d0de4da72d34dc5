/*
 * Answers JDBC column-metadata questions for a fixed list of DSI columns. Each per-column method
 * first goes through getColumn, which logs the call, checks the 1-based index and returns the
 * matching list entry. Answers that depend on the type come from the static helpers getClassName,
 * getPrecision and isSigned, which read the column's TypeMetadata, and getColumnDisplaySize builds
 * on getPrecision. The fields are final and set only in the constructor, which keeps the given
 * list reference as it is.
 */
package com.amazon.impala.jdbc.common;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.impala.dsi.dataengine.utilities.TypeUtilities;
import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.exceptions.JDBCMessageKey;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ExceptionType;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

/**
 * Describes the columns of a result set from their DSI column metadata.
 */
public abstract class SResultSetMetaData implements ResultSetMetaData
{
    /**
     * Entry i holds JDBC column i + 1, so the list size is also the column count.
     */
    private final List<? extends IColumn> m_columns;
    private final ILogger m_logger;
    /**
     * Passed to ExceptionConverter when getColumn rejects an index.
     */
    private final IWarningListener m_warningListener;

    /**
     * Constructor.
     *
     * @param columns          The columns.
     * @param logger           The logger.
     * @param warningListener  Receives the warnings and gives the message source of errors.
     */
    public SResultSetMetaData(List<? extends IColumn> columns, ILogger logger, IWarningListener warningListener)
    {
        m_columns = columns;
        m_logger = logger;
        m_warningListener = warningListener;
    }

    /**
     * @return the Java class name that JDBC maps a SQL type to (as getObject returns it).
     */
    static String getClassName(int type)
    {
        // Character and binary types are tested before the switch, so they map to String or byte[]
        // whatever their code; any type not matched below, such as Types.OTHER, falls through to
        // Object.
        if (TypeUtilities.isCharacterType(type))
        {
            return String.class.getName();
        }
        if (TypeUtilities.isBinaryType(type))
        {
            return byte[].class.getName();
        }
        switch (type)
        {
            case Types.BIT:
            case Types.BOOLEAN:
                return Boolean.class.getName();
            // TINYINT and SMALLINT share Integer with INTEGER rather than having narrower classes.
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return Integer.class.getName();
            case Types.BIGINT:
                return Long.class.getName();
            case Types.REAL:
                return Float.class.getName();
            // FLOAT is grouped with DOUBLE, while REAL alone maps to Float.
            case Types.FLOAT:
            case Types.DOUBLE:
                return Double.class.getName();
            case Types.DECIMAL:
            case Types.NUMERIC:
                return java.math.BigDecimal.class.getName();
            case Types.DATE:
                return java.sql.Date.class.getName();
            case Types.TIME:
                return java.sql.Time.class.getName();
            case Types.TIMESTAMP:
                return java.sql.Timestamp.class.getName();
            case Types.ARRAY:
                return java.sql.Array.class.getName();
            default:
                return Object.class.getName();
        }
    }

    /**
     * @return the precision of a type: the column size, at most Integer.MAX_VALUE.
     */
    static int getPrecision(TypeMetadata type, long columnLength) throws SQLException
    {
        try
        {
            // The column size is a long and is clamped before the cast, so 3,000,000,000 becomes
            // 2,147,483,647 instead of wrapping negative; any failure is converted with no warning
            // listener.
            return (int) Math.min(TypeUtilities.getColumnSize(type, columnLength), Integer.MAX_VALUE);
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, null);
        }
    }

    /**
     * @return true for the numeric types that hold negative values.
     */
    static boolean isSigned(TypeMetadata type)
    {
        // Both tests must pass, so a non-number type whose metadata is flagged signed still
        // reports false.
        return TypeUtilities.isNumberType(type.getType()) && type.isSigned();
    }

    @Override
    public int getColumnCount() throws SQLException
    {
        return m_columns.size();
    }

    @Override
    public boolean isAutoIncrement(int column) throws SQLException
    {
        // The column's auto-unique flag is what JDBC reports as auto-increment.
        return getColumn(column).isAutoUnique();
    }

    @Override
    public boolean isCaseSensitive(int column) throws SQLException
    {
        // Only character types are reported as case sensitive; binary and every other type give
        // false.
        return TypeUtilities.isCharacterType(getColumn(column).getTypeMetadata().getType());
    }

    @Override
    public boolean isSearchable(int column) throws SQLException
    {
        // Called only to validate the index; the answer is fixed.
        getColumn(column);
        return true;
    }

    @Override
    public boolean isCurrency(int column) throws SQLException
    {
        getColumn(column);
        return false;
    }

    @Override
    public int isNullable(int column) throws SQLException
    {
        // The nullability enum's int value is returned as the JDBC code.
        return getColumn(column).getNullable().getIntValue();
    }

    @Override
    public boolean isSigned(int column) throws SQLException
    {
        return isSigned(getColumn(column).getTypeMetadata());
    }

    /**
     * @return the column size, plus room for a sign and a decimal point in numbers.
     */
    @Override
    public int getColumnDisplaySize(int column) throws SQLException
    {
        IColumn columnInfo = getColumn(column);
        TypeMetadata type = columnInfo.getTypeMetadata();
        // Held as a long so the additions below cannot overflow an int before the final clamp.
        long size = getPrecision(type, columnInfo.getColumnLength());
        switch (type.getType())
        {
            case Types.DECIMAL:
            case Types.NUMERIC:
                // A scale above 0 adds 2, otherwise 1: DECIMAL precision 10 scale 2 gives 12,
                // scale 0 gives 11.
                size += (0 < type.getScale()) ? 2 : 1;
                break;
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                size += 7;
                break;
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
                // Only signed integer types gain 1: a signed INTEGER of precision 10 gives 11, an
                // unsigned one stays 10.
                size += isSigned(type) ? 1 : 0;
                break;
            case Types.BIT:
            case Types.BOOLEAN:
                // Replaces the precision instead of adding to it, so BIT and BOOLEAN always give
                // 5.
                size = 5;
                break;
            default:
                break;
        }
        // Needed because a precision already clamped to Integer.MAX_VALUE plus 7 would exceed the
        // int range.
        return (int) Math.min(size, Integer.MAX_VALUE);
    }

    @Override
    public String getColumnLabel(int column) throws SQLException
    {
        IColumn columnInfo = getColumn(column);
        // A null label falls back to the column name; getLabel is read twice, once to test and
        // once to return.
        return (null == columnInfo.getLabel()) ? columnInfo.getName() : columnInfo.getLabel();
    }

    @Override
    public String getColumnName(int column) throws SQLException
    {
        return getColumn(column).getName();
    }

    @Override
    public String getSchemaName(int column) throws SQLException
    {
        // A null schema comes back as an empty string, as do the table and catalog names below.
        return emptyIfNull(getColumn(column).getSchemaName());
    }

    @Override
    public int getPrecision(int column) throws SQLException
    {
        IColumn columnInfo = getColumn(column);
        return getPrecision(columnInfo.getTypeMetadata(), columnInfo.getColumnLength());
    }

    @Override
    public int getScale(int column) throws SQLException
    {
        // The scale is returned from the metadata as is, with no clamping.
        return getColumn(column).getTypeMetadata().getScale();
    }

    @Override
    public String getTableName(int column) throws SQLException
    {
        return emptyIfNull(getColumn(column).getTableName());
    }

    @Override
    public String getCatalogName(int column) throws SQLException
    {
        return emptyIfNull(getColumn(column).getCatalogName());
    }

    @Override
    public int getColumnType(int column) throws SQLException
    {
        return getColumn(column).getTypeMetadata().getType();
    }

    @Override
    public String getColumnTypeName(int column) throws SQLException
    {
        return getColumn(column).getTypeMetadata().getTypeName();
    }

    /**
     * Result sets cannot write rows, so every column is read-only.
     */
    @Override
    public boolean isReadOnly(int column) throws SQLException
    {
        getColumn(column);
        return true;
    }

    @Override
    public boolean isWritable(int column) throws SQLException
    {
        getColumn(column);
        return false;
    }

    @Override
    public boolean isDefinitelyWritable(int column) throws SQLException
    {
        getColumn(column);
        return false;
    }

    @Override
    public String getColumnClassName(int column) throws SQLException
    {
        return getClassName(getColumn(column).getTypeMetadata().getType());
    }

    private IColumn getColumn(int column) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, column);
        // Indexes are 1-based: 0 and size + 1 both fail, and an empty column list rejects every
        // index.
        if (column < 1 || column > m_columns.size())
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.INVALID_INDEX, m_warningListener, ExceptionType.DEFAULT,
                "column", String.valueOf(column));
        }
        // Converts the 1-based JDBC index to the list's 0-based position.
        return m_columns.get(column - 1);
    }

    private static String emptyIfNull(String value)
    {
        return (null == value) ? "" : value;
    }
}
