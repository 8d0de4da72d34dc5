package com.amazon.impala.utilities;

/**
 * The JDBC specification versions the driver's objects implement.
 */
public enum JDBCVersion
{
    /** JDBC 4.1. */
    JDBC41,

    /** JDBC 4.2. */
    JDBC42
}
