package com.amazon.impala.dsi.dataengine.interfaces;

import com.amazon.impala.dsi.dataengine.utilities.Nullable;
import com.amazon.impala.dsi.dataengine.utilities.TypeMetadata;

/**
 * The metadata of a column of a result set.
 */
public interface IColumn
{
    /**
     * @return The catalog of the column's table, or null.
     */
    String getCatalogName();

    /**
     * @return The schema of the column's table, or null.
     */
    String getSchemaName();

    /**
     * @return The column's table, or null.
     */
    String getTableName();

    /**
     * @return The column name.
     */
    String getName();

    /**
     * @return The column label (the name to display).
     */
    String getLabel();

    /**
     * @return The maximum length of a character or binary value, in characters or bytes.
     */
    long getColumnLength();

    /**
     * @return Whether the column accepts NULL.
     */
    Nullable getNullable();

    /**
     * @return True if the column numbers its rows automatically.
     */
    boolean isAutoUnique();

    /**
     * @return The type of the column.
     */
    TypeMetadata getTypeMetadata();
}
