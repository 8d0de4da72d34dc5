package com.amazon.impala.exceptions;

/**
 * The message keys of the JDBC layer (component {@link ExceptionConverter#JDBC_COMPONENT_ID},
 * resource {@link ExceptionConverter#JDBC_MESSAGES_RESOURCE}), each with its SQL state.
 */
public enum JDBCMessageKey
{
    /** The connection is closed. */
    CONNECTION_CLOSED("08003"),

    /** The driver does not support the requested feature. */
    DRIVER_NOT_CAPABLE("HYC00"),

    /** A fractional part was cut from a number (a warning). Params: value, target type name. */
    FRACTIONAL_TRUNCATION("01S07"),

    /** An argument out of range. Params: value, argument name. */
    INVALID_ARGUMENT("HY024"),

    /** A character value is not a literal of the target type. Params: value, target type name. */
    INVALID_CHAR_VALUE_FOR_CAST("22018"),

    /** A column cannot be read as the requested type. Params: column, type name. */
    INVALID_COLUMN_TYPE("22018"),

    /** The cursor is not on a row. */
    INVALID_CURSOR_POSITION("24000"),

    /** An index out of range. Params: what, index. */
    INVALID_INDEX("07009"),

    /** A name that is not found. Params: what, name. */
    INVALID_NAME("42S22"),

    /** The metadata describes more than one result. */
    INVALID_NUMBER_METADATA("HY000"),

    /** A column cannot be read as the requested Java class. Params: column, class name. */
    INVALID_PARAM_TYPE("07006"),

    /** An update on a read-only result set. */
    INVALID_READONLY_ACTION("HY000"),

    /** An action a prepared statement does not allow (executing given SQL text). */
    INVALID_STMT_ACTION("HY000"),

    /** A timeout out of range. Params: value, minimum, maximum. */
    INVALID_TIMEOUT("HY024"),

    /** A connection URL the driver cannot read. Params: URL. */
    INVALID_URL("08001"),

    /** A query statement that returned no result set. */
    NO_RESULT_SET("HY000"),

    /** A parameter stream has no parameter metadata. */
    NULL_PARAM_METADATA("HY000"),

    /** A number is outside the range of the target type. Params: value, target type name. */
    NUMERIC_VALUE_OUT_OF_RANGE("22003"),

    /** An object used after it was closed. Params: what. */
    OBJECT_CLOSED("HY010"),

    /** A parameter without a value. Params: index. */
    PARAM_NOT_SET("07002"),

    /** A value does not fit the type of its column. Params: value. */
    PARAM_OBJECT_MISMATCH("22018"),

    /** An update statement that returned a result set. */
    RESULTSET_RETURNED("HY000"),

    /** A parameter stream is closed. */
    STREAM_CLOSED("HY000"),

    /** A parameter stream holds data that is not valid UTF. */
    STREAM_CORRUPT_UTF("22018"),

    /** A parameter stream has no more data. */
    STREAM_EMPTY("HY000"),

    /** A parameter stream ended before its declared length. */
    STREAM_UNEXPECTED_END("HY000");

    private final String m_sqlState;

    private JDBCMessageKey(String sqlState)
    {
        m_sqlState = sqlState;
    }

    /**
     * @return The SQL state of errors with this message.
     */
    public String getSQLState()
    {
        return m_sqlState;
    }
}
