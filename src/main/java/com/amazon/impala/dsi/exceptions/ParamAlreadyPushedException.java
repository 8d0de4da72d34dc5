package com.amazon.impala.dsi.exceptions;

import com.amazon.impala.support.exceptions.DiagState;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * Thrown when data is pushed for a parameter that already has its data.
 */
public class ParamAlreadyPushedException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with a message of the given component.
     *
     * @param componentId The component whose messages hold the key.
     * @param messageKey The message key.
     * @param messageParams The parameters of the message.
     */
    public ParamAlreadyPushedException(int componentId, String messageKey, String... messageParams)
    {
        super(DiagState.DIAG_FUNC_SEQUENCE_ERR, componentId, messageKey, messageParams);
    }
}
