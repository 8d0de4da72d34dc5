package com.amazon.impala.utilities;

/**
 * Identifies the JDBC function during which warnings are posted.
 */
public enum FunctionID
{
    /** Setting a connection property. */
    CONNECTION_SET_PROPERTY
}
