package com.amazon.impala.sqlengine.executor.conversions;

import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.support.conv.ConversionResult;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * A convertor from one SQLE data wrapper to another.
 */
public interface ISqlConverter
{
    /**
     * Convert the source wrapper into the destination wrapper.
     */
    public ConversionResult convert(ISqlDataWrapper src, ISqlDataWrapper dst)
        throws ErrorException;
}
