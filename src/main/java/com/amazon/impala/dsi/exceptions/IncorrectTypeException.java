package com.amazon.impala.dsi.exceptions;

import com.amazon.impala.dsi.core.impl.DSIDriver;
import com.amazon.impala.dsi.utilities.DSIMessageKey;
import com.amazon.impala.support.exceptions.DiagState;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * Thrown when a value is read as a type other than the one it holds.
 */
public class IncorrectTypeException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with the DSI message INCORRECT_TYPE.
     */
    public IncorrectTypeException()
    {
        super(DiagState.DIAG_RESTRICTED_DATA_TYPE_ATTR_VIOLATION,
            DSIDriver.DSI_COMPONENT_ID,
            DSIMessageKey.INCORRECT_TYPE.name());
    }
}
