package com.amazon.impala.sqlengine.dsiext.dataengine;

/**
 * How a data engine opens a table ({@link SqlDataEngine#openTable}).
 */
public enum OpenTableType
{
    /** For reading. */
    READ_ONLY,

    /** As the target of INSERT, UPDATE or DELETE. */
    READ_WRITE
}
