package com.amazon.impala.sqlengine.exceptions;

import com.amazon.impala.sqlengine.utilities.SQLEngineMessageKey;
import com.amazon.impala.support.exceptions.DiagState;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * Builds the errors of the SQL engine.
 */
public final class SQLEngineExceptionFactory
{
    private SQLEngineExceptionFactory()
    {
    }

    /**
     * @return The error for a parse tree of an unexpected shape.
     */
    public static ErrorException invalidParseTreeException()
    {
        return create(DiagState.DIAG_GENERAL_ERROR, SQLEngineMessageKey.INVALID_PARSETREE);
    }

    /**
     * @param what  What the engine doesn't support.
     * @return The error for SQL that the engine doesn't support.
     */
    public static ErrorException featureNotImplementedException(String what)
    {
        return create(DiagState.DIAG_OPTIONAL_FEATURE_NOT_IMPLD,
            SQLEngineMessageKey.FEATURE_NOT_IMPLEMENTED, String.valueOf(what));
    }

    /**
     * @return The error for an expression tree that can't be passed down to the data source.
     */
    public static ErrorException invalidAETreeForPassdown()
    {
        return create(DiagState.DIAG_GENERAL_ERROR, SQLEngineMessageKey.INVALID_AETREE_FOR_PASSDOWN);
    }

    /**
     * @param table The table name as written.
     * @return The error for a table that the data source doesn't have (native code 12010).
     */
    public static ErrorException tableNotFoundException(String table)
    {
        return create(DiagState.DIAG_BASE_TABLE_OR_VIEW_MISSING, SQLEngineMessageKey.TABLE_NOT_FOUND, table);
    }

    /**
     * @param column    The column name as written.
     * @return The error for a column that no table in scope has.
     */
    public static ErrorException columnNotFoundException(String column)
    {
        return create(DiagState.DIAG_COLUMN_NOT_FOUND, SQLEngineMessageKey.COLUMN_NOT_FOUND, column);
    }

    /**
     * @param column    The column name as written.
     * @return The error for a column name that more than one table in scope has.
     */
    public static ErrorException ambiguousColumnException(String column)
    {
        return create(DiagState.DIAG_SYNTAX_ERR_OR_ACCESS_VIOLATION, SQLEngineMessageKey.AMBIGUOUS_COLUMN, column);
    }

    /**
     * @param function  The function name.
     * @param numArgs   The number of arguments given.
     * @return The error for a function the engine can't translate with that many arguments.
     */
    public static ErrorException functionNotSupportedException(String function, int numArgs)
    {
        return create(DiagState.DIAG_OPTIONAL_FEATURE_NOT_IMPLD, SQLEngineMessageKey.FUNCTION_NOT_SUPPORTED,
            function, String.valueOf(numArgs));
    }

    /**
     * @param name      The function or procedure name.
     * @param numArgs   The number of arguments given.
     * @return The error for a call with the wrong number of arguments.
     */
    public static ErrorException invalidArgumentCountException(String name, int numArgs)
    {
        return create(DiagState.DIAG_SYNTAX_ERR_OR_ACCESS_VIOLATION, SQLEngineMessageKey.INVALID_ARGUMENT_COUNT,
            name, String.valueOf(numArgs));
    }

    /**
     * @param left  The number of columns on one side.
     * @param right The number of columns on the other side.
     * @return The error for rows or queries of different degrees.
     */
    public static ErrorException invalidColumnCountException(int left, int right)
    {
        return create(DiagState.DIAG_SYNTAX_ERR_OR_ACCESS_VIOLATION, SQLEngineMessageKey.INVALID_COLUMN_COUNT,
            String.valueOf(left), String.valueOf(right));
    }

    /**
     * @param literal   The text of the literal.
     * @return The error for a literal that doesn't read.
     */
    public static ErrorException invalidLiteralException(String literal)
    {
        return create(DiagState.DIAG_SYNTAX_ERR_OR_ACCESS_VIOLATION, SQLEngineMessageKey.INVALID_LITERAL, literal);
    }

    /**
     * @param item  The ORDER BY item as written.
     * @return The error for an ORDER BY item that names no result column.
     */
    public static ErrorException invalidSortColumnException(String item)
    {
        return create(DiagState.DIAG_SYNTAX_ERR_OR_ACCESS_VIOLATION, SQLEngineMessageKey.INVALID_SORT_COLUMN, item);
    }

    private static ErrorException create(DiagState state, SQLEngineMessageKey key, String... params)
    {
        return new SQLEngineException(state, key.name(), params);
    }
}
