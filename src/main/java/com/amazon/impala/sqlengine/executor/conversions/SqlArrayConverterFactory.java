/*
 * Builds a new SqlArrayConverter for each column pair; constructor errors, such as mismatched
 * array dimensions, reach the caller as ErrorException.
 */
package com.amazon.impala.sqlengine.executor.conversions;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.support.exceptions.ErrorException;

public class SqlArrayConverterFactory implements ISqlConverterFactory
{
    @Override
    public ISqlConverter createSqlConverter(
        IColumn srcColumn, IColumn dstColumn)
        throws ErrorException
    {
        return new SqlArrayConverter(srcColumn, dstColumn);
    }
}
