package com.amazon.impala.dsi.dataengine.interfaces;

import com.amazon.impala.support.exceptions.ErrorException;

/**
 * An error that an execution produced in place of a result.
 */
public interface IErrorResult
{
    /**
     * @return The error.
     */
    ErrorException getError();
}
