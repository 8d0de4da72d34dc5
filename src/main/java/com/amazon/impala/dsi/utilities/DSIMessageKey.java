package com.amazon.impala.dsi.utilities;

/**
 * The keys of the DSI messages (resource com.amazon.impala.dsi.messages, component
 * DSIDriver.DSI_COMPONENT_ID).
 */
public enum DSIMessageKey
{
    /** The requested cursor type is not supported. */
    CURSOR_NOT_SUPPORTED,

    /** A value is read as a type other than the one it holds. */
    INCORRECT_TYPE,

    /** An array index or element count is out of range. */
    INVALID_ARRAY_INDEX,

    /** A column index is out of range. */
    INVALID_COLUMN_INDEX,

    /** A metadata source is asked for a value it does not have. */
    INVALID_METADATA_COLUMN_TAG,

    /** An operation is not valid in the current state. */
    INVALID_OPERATION,

    /** A SQL type code is not known. */
    INVALID_SQL_TYPE,

    /** The operation is not implemented. */
    NOT_IMPLEMENTED,

    /** A number does not fit the type asked for. */
    NUMERIC_OVERFLOW
}
