/*
 * Creates a new SqlBinaryTypeConverter for each source and destination column pair, and declares
 * ErrorException for the caller to handle.
 */
package com.amazon.impala.sqlengine.executor.conversions;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * A factory for SqlBinaryTypeConverters.
 */
public class SqlBinaryTypeConverterFactory implements ISqlConverterFactory
{
    @Override
    public ISqlConverter createSqlConverter(
        IColumn srcColumn, IColumn dstColumn)
        throws ErrorException
    {
        return new SqlBinaryTypeConverter(srcColumn, dstColumn);
    }
}
