package com.amazon.impala.hivecommon.api;

import com.amazon.impala.dsi.dataengine.utilities.Nullable;
import com.amazon.impala.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.amazon.impala.hivecommon.dataengine.metadata.HiveCommonColumnMetadata;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TTypeId;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps the server's types to SQL types and builds column metadata from them.
 */
public final class DataTypeUtilities
{
    /** The server types the driver reads as their own SQL types; the others are read as VARCHAR. */
    private static final Map<TTypeId, Short> s_hiveTypes = new ConcurrentHashMap<TTypeId, Short>();

    /** Type names by the server type they stand for. */
    private static final Map<String, TTypeId> s_typeNames = new HashMap<String, TTypeId>();

    static
    {
        s_hiveTypes.put(TTypeId.BOOLEAN_TYPE, (short) Types.BOOLEAN);
        s_hiveTypes.put(TTypeId.TINYINT_TYPE, (short) Types.TINYINT);
        s_hiveTypes.put(TTypeId.SMALLINT_TYPE, (short) Types.SMALLINT);
        s_hiveTypes.put(TTypeId.INT_TYPE, (short) Types.INTEGER);
        s_hiveTypes.put(TTypeId.BIGINT_TYPE, (short) Types.BIGINT);
        s_hiveTypes.put(TTypeId.FLOAT_TYPE, (short) Types.REAL);
        s_hiveTypes.put(TTypeId.DOUBLE_TYPE, (short) Types.DOUBLE);
        s_hiveTypes.put(TTypeId.STRING_TYPE, (short) Types.VARCHAR);
        s_hiveTypes.put(TTypeId.TIMESTAMP_TYPE, (short) Types.TIMESTAMP);
        s_hiveTypes.put(TTypeId.BINARY_TYPE, (short) Types.BINARY);
        s_hiveTypes.put(TTypeId.DECIMAL_TYPE, (short) Types.DECIMAL);

        s_typeNames.put("BOOLEAN", TTypeId.BOOLEAN_TYPE);
        s_typeNames.put("TINYINT", TTypeId.TINYINT_TYPE);
        s_typeNames.put("SMALLINT", TTypeId.SMALLINT_TYPE);
        s_typeNames.put("INT", TTypeId.INT_TYPE);
        s_typeNames.put("INTEGER", TTypeId.INT_TYPE);
        s_typeNames.put("BIGINT", TTypeId.BIGINT_TYPE);
        s_typeNames.put("FLOAT", TTypeId.FLOAT_TYPE);
        s_typeNames.put("REAL", TTypeId.DOUBLE_TYPE);
        s_typeNames.put("DOUBLE", TTypeId.DOUBLE_TYPE);
        s_typeNames.put("DOUBLE PRECISION", TTypeId.DOUBLE_TYPE);
        s_typeNames.put("STRING", TTypeId.STRING_TYPE);
        s_typeNames.put("VARCHAR", TTypeId.VARCHAR_TYPE);
        s_typeNames.put("CHAR", TTypeId.CHAR_TYPE);
        s_typeNames.put("TIMESTAMP", TTypeId.TIMESTAMP_TYPE);
        s_typeNames.put("DATE", TTypeId.DATE_TYPE);
        s_typeNames.put("BINARY", TTypeId.BINARY_TYPE);
        s_typeNames.put("DECIMAL", TTypeId.DECIMAL_TYPE);
        s_typeNames.put("NUMERIC", TTypeId.DECIMAL_TYPE);
        s_typeNames.put("ARRAY", TTypeId.ARRAY_TYPE);
        s_typeNames.put("MAP", TTypeId.MAP_TYPE);
        s_typeNames.put("STRUCT", TTypeId.STRUCT_TYPE);
        s_typeNames.put("UNIONTYPE", TTypeId.UNION_TYPE);
        s_typeNames.put("UNION", TTypeId.UNION_TYPE);
        s_typeNames.put("VOID", TTypeId.NULL_TYPE);
        s_typeNames.put("NULL", TTypeId.NULL_TYPE);
    }

    private DataTypeUtilities()
    {
    }

    /**
     * Lets the driver read a server type as the given SQL type (used for the types the server version supports).
     */
    public static void addHiveType(TTypeId type, short sqlType)
    {
        s_hiveTypes.put(type, sqlType);
    }

    /**
     * @return the SQL type the driver reads the server type as.
     */
    public static short mapHiveTypeToSqlType(TTypeId type)
    {
        Short sqlType = (null == type) ? null : s_hiveTypes.get(type);
        return (null == sqlType) ? (short) Types.VARCHAR : sqlType.shortValue();
    }

    /**
     * Maps a type name such as "INT", "DECIMAL(10,2)" or "ARRAY&lt;INT&gt;" to its SQL type.
     *
     * @param typeName the type name.
     * @param hiveServerType the HiveServer version the name comes from (2).
     * @param settings the connection settings.
     * @return the SQL type.
     * @throws ErrorException if the name is not a type of the server.
     */
    public static short mapHiveTypeNameToSqltype(String typeName, int hiveServerType, HiveJDBCSettings settings)
        throws ErrorException
    {
        TTypeId type = s_typeNames.get(baseName(typeName));
        if (null == type)
        {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.CREATE_COLUMN_METADATA_ERR.name(), "", "", "", String.valueOf(typeName));
        }
        return mapHiveTypeToSqlType(type);
    }

    /**
     * Maps the type names a Spark Livy server reports to the server's type names.
     */
    public static String mapLivyTypeNameToHiveTypeName(String typeName, HiveJDBCSettings settings)
    {
        String base = baseName(typeName);
        String mapped = base;
        if ("BYTE".equals(base))
        {
            mapped = "TINYINT";
        }
        else if ("SHORT".equals(base))
        {
            mapped = "SMALLINT";
        }
        else if ("INTEGER".equals(base))
        {
            mapped = "INT";
        }
        else if ("LONG".equals(base))
        {
            mapped = "BIGINT";
        }
        return mapped + typeName.substring(Math.min(base.length(), typeName.length()));
    }

    /**
     * Builds the metadata of a column.
     *
     * @param catalog the catalog name.
     * @param schema the schema name.
     * @param table the table name.
     * @param columnName the column name.
     * @param comment the column comment, or null.
     * @param sqlType the SQL type.
     * @param typeName the server's type name (with length, precision or scale when it has them), or null.
     * @param hiveServerType the HiveServer version (2).
     * @param nullable the nullability, as the JDBC columnNullable values.
     * @param settings the connection settings.
     * @return the column metadata.
     * @throws ErrorException if the metadata cannot be built.
     */
    public static HiveCommonColumnMetadata createColumn(
        String catalog,
        String schema,
        String table,
        String columnName,
        String comment,
        int sqlType,
        String typeName,
        int hiveServerType,
        int nullable,
        HiveJDBCSettings settings) throws ErrorException
    {
        TypeMetadata typeMetadata = TypeMetadata.createTypeMetadata(sqlType);
        if (null == typeName || "null".equals(typeName) || typeName.isEmpty())
        {
            typeName = defaultTypeName(sqlType);
        }
        typeMetadata.setTypeName(typeName);

        HiveCommonColumnMetadata column = new HiveCommonColumnMetadata(typeMetadata);
        column.setCatalogName(catalog);
        column.setSchemaName(schema);
        column.setTableName(table);
        column.setName(columnName);
        column.setLabel(columnName);
        column.setComment(null == comment ? "" : comment);
        for (Nullable value : Nullable.values())
        {
            if (value.getIntValue() == nullable)
            {
                column.setNullable(value);
            }
        }

        try
        {
            switch (sqlType)
            {
                case Types.DECIMAL:
                {
                    int[] qualifiers = qualifiers(typeName);
                    short precision = (short) (0 < qualifiers.length ? qualifiers[0] : 38);
                    short scale = (short) (1 < qualifiers.length ? qualifiers[1] : settings.m_decimalColumnScale);
                    typeMetadata.setPrecision(precision);
                    typeMetadata.setScale(scale);
                    column.setColumnLength(precision);
                    break;
                }
                case Types.CHAR:
                case Types.VARCHAR:
                {
                    int[] qualifiers = qualifiers(typeName);
                    column.setColumnLength(
                        0 < qualifiers.length ? qualifiers[0] : settings.m_stringColumnSize);
                    break;
                }
                case Types.BINARY:
                    column.setColumnLength(settings.m_binaryColumnSize);
                    break;
                default:
                    break;
            }
        }
        catch (Exception e)
        {
            ErrorException err = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.CREATE_COLUMN_METADATA_ERR.name(),
                String.valueOf(schema), String.valueOf(table), String.valueOf(columnName), typeName);
            err.initCause(e);
            throw err;
        }
        return column;
    }

    // The type name without its qualifiers or element types, upper-cased.
    private static String baseName(String typeName)
    {
        String name = (null == typeName) ? "" : typeName.trim().toUpperCase();
        int cut = name.length();
        for (char c : new char[] {'(', '<'})
        {
            int idx = name.indexOf(c);
            if (0 <= idx && idx < cut)
            {
                cut = idx;
            }
        }
        return name.substring(0, cut).trim();
    }

    // The numbers in the parentheses of a name such as DECIMAL(10,2).
    private static int[] qualifiers(String typeName)
    {
        int open = typeName.indexOf('(');
        int close = typeName.indexOf(')');
        if (0 > open || close < open || 0 <= typeName.indexOf('<'))
        {
            return new int[0];
        }
        String[] parts = typeName.substring(open + 1, close).split(",");
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++)
        {
            result[i] = Integer.parseInt(parts[i].trim());
        }
        return result;
    }

    private static String defaultTypeName(int sqlType)
    {
        switch (sqlType)
        {
            case Types.BOOLEAN: return "BOOLEAN";
            case Types.TINYINT: return "TINYINT";
            case Types.SMALLINT: return "SMALLINT";
            case Types.INTEGER: return "INT";
            case Types.BIGINT: return "BIGINT";
            case Types.REAL: return "FLOAT";
            case Types.DOUBLE: return "DOUBLE";
            case Types.DECIMAL: return "DECIMAL";
            case Types.CHAR: return "CHAR";
            case Types.TIMESTAMP: return "TIMESTAMP";
            case Types.DATE: return "DATE";
            case Types.BINARY: return "BINARY";
            default: return "STRING";
        }
    }
}
