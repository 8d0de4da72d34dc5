package com.amazon.impala.dsi.dataengine.utilities;

/**
 * The catalog (metadata) results a data engine can be asked for, one per DatabaseMetaData call.
 */
public enum MetadataSourceID
{
    /** getAttributes. */
    ATTRIBUTES,

    /** getCatalogs. */
    CATALOG_ONLY,

    /** getSchemas with catalog names. */
    CATALOG_SCHEMA_ONLY,

    /** getColumns. */
    COLUMNS,

    /** getColumnPrivileges. */
    COLUMN_PRIVILEGES,

    /** getImportedKeys, getExportedKeys and getCrossReference. */
    FOREIGN_KEYS,

    /** getFunctionColumns. */
    FUNCTION_COLUMNS_JDBC4,

    /** getFunctions. */
    FUNCTIONS_JDBC4,

    /** getPrimaryKeys. */
    PRIMARY_KEYS,

    /** getProcedureColumns. */
    PROCEDURE_COLUMNS,

    /** getProcedures. */
    PROCEDURES,

    /** getPseudoColumns. */
    PSEUDO_COLUMNS_JDBC41,

    /** Schema names only. */
    SCHEMA_ONLY,

    /** getBestRowIdentifier and getVersionColumns. */
    SPECIAL_COLUMNS,

    /** getIndexInfo. */
    STATISTICS,

    /** getSuperTables. */
    SUPERTABLES,

    /** getSuperTypes. */
    SUPERTYPES,

    /** getTables. */
    TABLES,

    /** getTablePrivileges. */
    TABLE_PRIVILEGES,

    /** getTableTypes. */
    TABLETYPE_ONLY,

    /** getTypeInfo. */
    TYPE_INFO,

    /** getUDTs. */
    UDT
}
