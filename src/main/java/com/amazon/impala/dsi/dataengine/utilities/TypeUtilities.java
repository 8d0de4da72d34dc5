package com.amazon.impala.dsi.dataengine.utilities;

import com.amazon.impala.dsi.dataengine.interfaces.IArray;
import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.List;

/**
 * Facts about SQL types: the java.sql.Types codes, the wide character codes (-8, -9, -10), the
 * datetime codes (91, 92, 93) and the interval codes (101 to 113).
 */
public final class TypeUtilities
{
    /** The wide character type (CHAR of Unicode characters). */
    public static final int WCHAR = -8;

    /** The wide variable-length character type. */
    public static final int WVARCHAR = -9;

    /** The wide long variable-length character type. */
    public static final int WLONGVARCHAR = -10;

    /** The verbose type of the date, time and timestamp types. */
    public static final short SQL_DATETIME = 9;

    /** The verbose type of the interval types. */
    public static final short SQL_INTERVAL = 10;

    /** The first interval type code (INTERVAL YEAR). */
    public static final int INTERVAL_FIRST = 101;

    /** The last interval type code (INTERVAL MINUTE TO SECOND). */
    public static final int INTERVAL_LAST = 113;

    private TypeUtilities()
    {
    }

    /**
     * @param type A SQL type code.
     * @return True for the character types (narrow and wide).
     */
    public static boolean isCharacterType(int type)
    {
        switch (type)
        {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case WCHAR:
            case WLONGVARCHAR:
                return true;
            default:
                return false;
        }
    }

    /**
     * @param type A SQL type code.
     * @return True for BINARY, VARBINARY and LONGVARBINARY.
     */
    public static boolean isBinaryType(int type)
    {
        return Types.BINARY == type || Types.VARBINARY == type || Types.LONGVARBINARY == type;
    }

    /**
     * @param type A SQL type code.
     * @return True for TINYINT, SMALLINT, INTEGER and BIGINT.
     */
    public static boolean isIntegerType(int type)
    {
        return Types.TINYINT == type || Types.SMALLINT == type || Types.INTEGER == type
            || Types.BIGINT == type;
    }

    /**
     * @param type A SQL type code (boxed, as SQLType.getVendorTypeNumber returns it).
     * @return True for DECIMAL and NUMERIC.
     */
    public static boolean isExactNumericType(Integer type)
    {
        return null != type && (Types.DECIMAL == type.intValue() || Types.NUMERIC == type.intValue());
    }

    /**
     * @param type A SQL type code.
     * @return True for REAL, FLOAT and DOUBLE.
     */
    public static boolean isApproximateNumericType(int type)
    {
        return Types.REAL == type || Types.FLOAT == type || Types.DOUBLE == type;
    }

    /**
     * @param type A SQL type code.
     * @return True for the integer, exact and approximate numeric types.
     */
    public static boolean isNumberType(int type)
    {
        return isIntegerType(type) || isExactNumericType(type) || isApproximateNumericType(type);
    }

    /**
     * @param type A SQL type code.
     * @return True for the interval types (101 to 113).
     */
    public static boolean isIntervalType(int type)
    {
        return INTERVAL_FIRST <= type && INTERVAL_LAST >= type;
    }

    /**
     * Gets the number of bytes a value of a fixed-size type takes.
     *
     * @param type A SQL type code.
     * @return The size in bytes, or 0 for types whose size depends on the value.
     */
    public static int getSizeInBytes(short type)
    {
        switch (type)
        {
            case Types.BIT:
            case Types.BOOLEAN:
            case Types.TINYINT:
                return 1;
            case Types.SMALLINT:
                return 2;
            case Types.INTEGER:
            case Types.REAL:
                return 4;
            case Types.BIGINT:
            case Types.FLOAT:
            case Types.DOUBLE:
                return 8;
            case Types.DATE:
            case Types.TIME:
                return 6;
            case Types.TIMESTAMP:
                return 16;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return 19;
            default:
                return isIntervalType(type) ? 28 : 0;
        }
    }

    /**
     * Gets the column size of a column: the length of character and binary columns, the
     * precision (in digits or characters) of the other types.
     *
     * @param typeMetadata The type of the column.
     * @param columnLength The length of the column.
     * @return The column size.
     * @throws ErrorException If the size cannot be worked out.
     */
    public static long getColumnSize(TypeMetadata typeMetadata, long columnLength)
        throws ErrorException
    {
        int type = typeMetadata.getType();
        if (isCharacterType(type) || isBinaryType(type))
        {
            return columnLength;
        }
        switch (type)
        {
            case Types.BIT:
            case Types.BOOLEAN:
                return 1;
            case Types.TINYINT:
                return 3;
            case Types.SMALLINT:
                return 5;
            case Types.INTEGER:
                return 10;
            case Types.BIGINT:
                return typeMetadata.isSigned() ? 19 : 20;
            case Types.REAL:
                return 7;
            case Types.FLOAT:
            case Types.DOUBLE:
                return 15;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return typeMetadata.getPrecision();
            case Types.DATE:
                return 10;
            case Types.TIME:
                return (0 < typeMetadata.getPrecision()) ? 9 + typeMetadata.getPrecision() : 8;
            case Types.TIMESTAMP:
                return (0 < typeMetadata.getPrecision()) ? 20 + typeMetadata.getPrecision() : 19;
            default:
                return columnLength;
        }
    }

    /**
     * Gets the verbose type (SQL_DATA_TYPE) of a concise type: SQL_DATETIME for the datetime
     * types, SQL_INTERVAL for the interval types, the type itself otherwise.
     *
     * @param type A concise SQL type code.
     * @return The verbose type.
     */
    public static short getVerboseTypeFromConciseType(int type)
    {
        if (Types.DATE == type || Types.TIME == type || Types.TIMESTAMP == type)
        {
            return SQL_DATETIME;
        }
        if (isIntervalType(type))
        {
            return SQL_INTERVAL;
        }
        return (short) type;
    }

    /**
     * Gets the datetime or interval subcode (SQL_DATETIME_SUB) of a concise type.
     *
     * @param type A concise SQL type code.
     * @return 1 to 3 for DATE, TIME and TIMESTAMP, 1 to 13 for the intervals, 0 otherwise.
     */
    public static short getIntervalCodeFromConciseType(int type)
    {
        if (Types.DATE == type)
        {
            return 1;
        }
        if (Types.TIME == type)
        {
            return 2;
        }
        if (Types.TIMESTAMP == type)
        {
            return 3;
        }
        return isIntervalType(type) ? (short) (type - 100) : 0;
    }

    /**
     * Maps the datetime types to their ODBC 2 codes (9, 10, 11) when asked to.
     *
     * @param type A SQL type code.
     * @param isODBC2 True to map to the ODBC 2 codes.
     * @return The type to report.
     */
    public static int NormalizeDateTimeTypeForODBC2(int type, boolean isODBC2)
    {
        if (isODBC2)
        {
            switch (type)
            {
                case Types.DATE:
                    return 9;
                case Types.TIME:
                    return 10;
                case Types.TIMESTAMP:
                    return 11;
                default:
                    break;
            }
        }
        return type;
    }

    /**
     * Counts the array levels above the base elements of an array: 0 for an array of scalars.
     *
     * @param array The array.
     * @return The number of nested array levels.
     */
    public static int getDimensionofArray(IArray array)
    {
        int dimension = 0;
        IColumn column = array.getBaseColumn();
        while (null != column && Types.ARRAY == column.getTypeMetadata().getType())
        {
            dimension++;
            List<? extends IColumn> nested = column.getTypeMetadata().getNestedColumnList();
            column = (null == nested || nested.isEmpty()) ? null : nested.get(0);
        }
        return dimension;
    }

    /**
     * Gets the SQL name of a type.
     *
     * @param type A SQL type code.
     * @return The name, e.g. "VARCHAR", or the number for an unknown type.
     */
    public static String sqlTypeToString(short type)
    {
        switch (type)
        {
            case Types.ARRAY: return "ARRAY";
            case Types.BIGINT: return "BIGINT";
            case Types.BINARY: return "BINARY";
            case Types.BIT: return "BIT";
            case Types.BOOLEAN: return "BOOLEAN";
            case Types.CHAR: return "CHAR";
            case Types.DATE: return "DATE";
            case Types.DECIMAL: return "DECIMAL";
            case Types.DOUBLE: return "DOUBLE";
            case Types.FLOAT: return "FLOAT";
            case Types.INTEGER: return "INTEGER";
            case Types.LONGNVARCHAR: return "LONGNVARCHAR";
            case Types.LONGVARBINARY: return "LONGVARBINARY";
            case Types.LONGVARCHAR: return "LONGVARCHAR";
            case Types.NCHAR: return "NCHAR";
            case Types.NULL: return "NULL";
            case Types.NUMERIC: return "NUMERIC";
            case Types.NVARCHAR: return "NVARCHAR";
            case Types.REAL: return "REAL";
            case Types.SMALLINT: return "SMALLINT";
            case Types.TIME: return "TIME";
            case Types.TIMESTAMP: return "TIMESTAMP";
            case Types.TINYINT: return "TINYINT";
            case Types.VARBINARY: return "VARBINARY";
            case Types.VARCHAR: return "VARCHAR";
            case WCHAR: return "WCHAR";
            case WLONGVARCHAR: return "WLONGVARCHAR";
            default: return String.valueOf(type);
        }
    }
}
