package com.amazon.impala.support.exceptions;

/**
 * Diagnostic states of errors and warnings, each with its SQL state. {@link #toString()} gives
 * the SQL state.
 */
public enum DiagState
{
    /** 01000: general warning. */
    DIAG_GENERAL_WARNING("01000"),

    /** 01004: string data, right truncated (warning). */
    DIAG_STR_RIGHT_TRUNC_WARNING("01004"),

    /** 01S02: option value changed. */
    DIAG_OPT_VAL_CHANGED("01S02"),

    /** 01S07: fractional truncation. */
    DIAG_FRACTIONAL_TRUNC("01S07"),

    /** 07006: restricted data type attribute violation. */
    DIAG_RESTRICTED_DATA_TYPE_ATTR_VIOLATION("07006"),

    /** 07009: invalid descriptor (column or parameter) index. */
    DIAG_INVALID_DESC_INDEX("07009"),

    /** 08001: client unable to establish connection. */
    DIAG_UNABLE_TO_CONNECT("08001"),

    /** 08003: connection does not exist. */
    DIAG_CONN_NOT_OPEN("08003"),

    /** 08S01: communication link failure. */
    DIAG_COMM_LINK_FAILURE("08S01"),

    /** 22001: string data, right truncated. */
    DIAG_STR_RIGHT_TRUNC_ERR("22001"),

    /** 22003: numeric value out of range. */
    DIAG_NUM_VAL_OUT_OF_RANGE("22003"),

    /** 22007: invalid datetime format. */
    DIAG_INVALID_DATETIME_FORMAT("22007"),

    /** 22008: datetime field overflow. */
    DIAG_DATETIME_OVERFLOW("22008"),

    /** 22012: division by zero. */
    DIAG_DIVISION_BY_ZERO("22012"),

    /** 22015: interval field overflow. */
    DIAG_INTERVAL_OVERFLOW("22015"),

    /** 22018: invalid character value for cast specification. */
    DIAG_INVALID_CHAR_VAL_FOR_CAST("22018"),

    /** 24000: invalid cursor state. */
    DIAG_INVALID_CURSOR_STATE("24000"),

    /** 42000: syntax error or access violation. */
    DIAG_SYNTAX_ERR_OR_ACCESS_VIOLATION("42000"),

    /** 42S02: base table or view not found. */
    DIAG_BASE_TABLE_OR_VIEW_MISSING("42S02"),

    /** 42S22: column not found. */
    DIAG_COLUMN_NOT_FOUND("42S22"),

    /** HY000: general error. */
    DIAG_GENERAL_ERROR("HY000"),

    /** HY008: operation canceled. */
    DIAG_OPERATION_CANCELED("HY008"),

    /** HY010: function sequence error. */
    DIAG_FUNC_SEQUENCE_ERR("HY010"),

    /** HY024: invalid attribute value. */
    DIAG_INVALID_ATTR_VAL("HY024"),

    /** HYC00: optional feature not implemented. */
    DIAG_OPTIONAL_FEATURE_NOT_IMPLD("HYC00"),

    /** HYT00: timeout expired. */
    DIAG_TIMEOUT_EXPIRED("HYT00");

    private final String m_sqlState;

    private DiagState(String sqlState)
    {
        m_sqlState = sqlState;
    }

    /**
     * @return The SQL state.
     */
    public String getSqlState()
    {
        return m_sqlState;
    }

    /**
     * @return The SQL state.
     */
    @Override
    public String toString()
    {
        return m_sqlState;
    }
}
