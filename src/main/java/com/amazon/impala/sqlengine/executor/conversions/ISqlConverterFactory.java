/*
 * Declares the factory contract that builds an ISqlConverter for a given source and destination
 * column pair.
 */
package com.amazon.impala.sqlengine.executor.conversions;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * An interface for creating ISqlConverters.
 */
public interface ISqlConverterFactory
{
    public ISqlConverter createSqlConverter(
        IColumn srcColumn, IColumn dstColumn)
        throws ErrorException;
}
