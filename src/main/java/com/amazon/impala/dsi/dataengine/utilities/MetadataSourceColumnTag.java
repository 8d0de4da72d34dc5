package com.amazon.impala.dsi.dataengine.utilities;

/**
 * Names the value of a catalog result row that a metadata source is asked for
 * (IMetadataSource.getMetadata). DSIMetadataResultSet maps the columns of each MetadataSourceID
 * onto these tags.
 */
public enum MetadataSourceColumnTag
{
    /** Whether a privilege may be granted to others ("YES"/"NO"). */
    ACCESS_IS_GRANTABLE,
    /** The grantee of a privilege. */
    ACCESS_GRANTEE,
    /** The grantor of a privilege. */
    ACCESS_GRANTOR,
    /** The name of a privilege. */
    ACCESS_PRIVILEGE,
    /** Whether a type can be auto-incrementing. */
    AUTO_UNIQUE,
    /** The length of the data in bytes. */
    BUFFER_LENGTH,
    /** Whether a type is case sensitive. */
    CASE_SENSITIVE,
    /** The catalog name. */
    CATALOG_NAME,
    /** The maximum length in bytes of a character or binary column. */
    CHAR_OCTET_LENGTH,
    /** The default value of a column. */
    COLUMN_DEF,
    /** The column name. */
    COLUMN_NAME,
    /** The column size (length or precision). */
    COLUMN_SIZE,
    /** How a pseudo column may be used. */
    COLUMN_USAGE,
    /** The parameters of a type's CREATE definition. */
    CREATE_PARAM,
    /** The SQL type. */
    DATA_TYPE,
    /** The type name. */
    DATA_TYPE_NAME,
    /** The number of fractional digits. */
    DECIMAL_DIGITS,
    /** Whether a foreign key's constraints can be deferred. */
    DEFERRABILITY,
    /** The rule on delete of a foreign key. */
    DELETE_RULE,
    /** The filter condition of an index. */
    FILTER_CONDITION,
    /** The catalog of a foreign key's table. */
    FK_CATALOG_NAME,
    /** A foreign key's column. */
    FK_COLUMN_NAME,
    /** The name of a foreign key. */
    FK_NAME,
    /** The schema of a foreign key's table. */
    FK_SCHEMA_NAME,
    /** A foreign key's table. */
    FK_TABLE_NAME,
    /** Whether a type has a fixed precision and scale. */
    FIXED_PREC_SCALE,
    /** The kind of a function column. */
    FUNCTION_COLUMN_TYPE,
    /** The function name. */
    FUNCTION_NAME,
    /** The kind of a function. */
    FUNCTION_TYPE,
    /** The catalog of an index. */
    INDEX_QUALIFIER,
    /** The name of an index. */
    INDEX_NAME,
    /** The kind of an index. */
    INDEX_TYPE,
    /** Whether a column is auto-incrementing ("YES"/"NO"/""). */
    IS_AUTOINCREMENT,
    /** Whether a column is generated ("YES"/"NO"/""). */
    IS_GENERATEDCOLUMN,
    /** Whether a column accepts NULL ("YES"/"NO"/""). */
    IS_NULLABLE,
    /** Whether a procedure column belongs to a result set. */
    IS_RESULT_SET,
    /** The sequence number of a column within a key. */
    KEY_SEQ,
    /** The prefix of a type's literals. */
    LITERAL_PREFIX,
    /** The suffix of a type's literals. */
    LITERAL_SUFFIX,
    /** The localized name of a type. */
    LOCAL_TYPE_NAME,
    /** The largest scale of a type. */
    MAX_SCALE,
    /** The smallest scale of a type. */
    MIN_SCALE,
    /** Whether index values can be non-unique. */
    NON_UNIQUE,
    /** The number of input parameters of a procedure. */
    NUM_INPUT_PARAMS,
    /** The number of output parameters of a procedure. */
    NUM_OUTPUT_PARAMS,
    /** The radix of a numeric type. */
    NUM_PREC_RADIX,
    /** The number of result sets of a procedure. */
    NUM_RESULT_SETS,
    /** The nullability (Nullable int value). */
    NULLABLE,
    /** The position of a column in its table or key. */
    ORDINAL_POSITION,
    /** The number of pages of a table or index. */
    PAGES,
    /** The catalog of a primary key's table. */
    PK_CATALOG_NAME,
    /** A primary key's column. */
    PK_COLUMN_NAME,
    /** The name of a primary key. */
    PK_NAME,
    /** The schema of a primary key's table. */
    PK_SCHEMA_NAME,
    /** A primary key's table. */
    PK_TABLE_NAME,
    /** The kind of a procedure column. */
    PROCEDURE_COLUMN_TYPE,
    /** The procedure name. */
    PROCEDURE_NAME,
    /** The kind of a procedure. */
    PROCEDURE_TYPE,
    /** Whether a column is a pseudo column. */
    PSEUDO_COLUMN,
    /** A description. */
    REMARKS,
    /** The number of rows of a table or the unique values of an index. */
    ROW_CARDINALITY,
    /** The schema name. */
    SCHEMA_NAME,
    /** The scope of a row identifier. */
    SCOPE,
    /** How a type can be used in a WHERE clause. */
    SEARCHABLE,
    /** The sort order of an index column ("A"/"D"). */
    SORT_SEQUENCE,
    /** The name that identifies a procedure or function within its schema. */
    SPECIFIC_NAME,
    /** The verbose SQL type. */
    SQL_DATA_TYPE,
    /** The subcode of a datetime or interval type. */
    SQL_DATETIME_SUB,
    /** The table name. */
    TABLE_NAME,
    /** The table type. */
    TABLE_TYPE,
    /** Whether a type is unsigned. */
    UNSIGNED_ATTRIBUTE,
    /** The rule on update of a foreign key. */
    UPDATE_RULE,
    /** The driver's own type code of a column. */
    USER_DATA_TYPE
}
