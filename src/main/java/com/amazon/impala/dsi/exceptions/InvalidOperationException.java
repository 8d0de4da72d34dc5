package com.amazon.impala.dsi.exceptions;

import com.amazon.impala.dsi.core.impl.DSIDriver;
import com.amazon.impala.dsi.utilities.DSIMessageKey;
import com.amazon.impala.support.exceptions.DiagState;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * Thrown when an operation is not valid for the object or the state it is in.
 */
public class InvalidOperationException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with the DSI message INVALID_OPERATION.
     */
    public InvalidOperationException()
    {
        super(DiagState.DIAG_GENERAL_ERROR,
            DSIDriver.DSI_COMPONENT_ID,
            DSIMessageKey.INVALID_OPERATION.name());
    }
}
