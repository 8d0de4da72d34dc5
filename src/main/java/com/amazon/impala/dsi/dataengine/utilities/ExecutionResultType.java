package com.amazon.impala.dsi.dataengine.utilities;

/**
 * The kinds of result an execution produces.
 */
public enum ExecutionResultType
{
    /** A result set (IResultSet). */
    RESULT_SET,

    /** A row count (IRowCountResult). */
    ROW_COUNT,

    /** An error in place of a result (IErrorResult). */
    ERROR_RESULT_SET
}
