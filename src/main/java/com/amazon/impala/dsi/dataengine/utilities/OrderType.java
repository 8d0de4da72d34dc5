package com.amazon.impala.dsi.dataengine.utilities;

/**
 * The row order a metadata result is asked to have.
 */
public enum OrderType
{
    /** Rows keep the order in which the metadata source returns them. */
    NONE,

    /** Rows are sorted as the JDBC 4.1 DatabaseMetaData methods specify. */
    JDBC_41,

    /** Rows are sorted as the JDBC 4.2 DatabaseMetaData methods specify. */
    JDBC_42
}
