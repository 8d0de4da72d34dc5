package com.amazon.impala.sqlengine.dsiext.dataengine;

import com.amazon.impala.dsi.dataengine.utilities.TypeMetadata;

/**
 * The type facts of a value that a coercion or a custom scalar function reads.
 */
public interface IColumnInfo
{
    /**
     * @return The type of the value.
     */
    TypeMetadata getTypeMetadata();

    /**
     * @return The maximum length of a character or binary value.
     */
    long getColumnLength();
}
