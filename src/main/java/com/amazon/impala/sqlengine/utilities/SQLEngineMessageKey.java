/*
 * Names the SQL engine's message keys; a message source looks each up in the engine's registered
 * bundle and, when no bundle holds it, uses the key itself as the text.
 */
package com.amazon.impala.sqlengine.utilities;

/**
 * The message keys of the SQL engine ({@code com/amazon/impala/sqlengine/messages.properties}).
 */
public enum SQLEngineMessageKey
{
    AMBIGUOUS_COLUMN,
    COLUMN_NOT_FOUND,
    FEATURE_NOT_IMPLEMENTED,
    FUNCTION_NOT_SUPPORTED,
    INVALID_AETREE_FOR_PASSDOWN,
    INVALID_ARGUMENT,
    INVALID_ARGUMENT_COUNT,
    INVALID_COLUMN_COUNT,
    INVALID_LITERAL,
    INVALID_PARSETREE,
    INVALID_SORT_COLUMN,
    PARAMETER_NOT_BOUND,
    TABLE_NOT_FOUND
}
