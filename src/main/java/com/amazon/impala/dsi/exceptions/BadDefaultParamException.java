package com.amazon.impala.dsi.exceptions;

import com.amazon.impala.support.exceptions.DiagState;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * Thrown when a parameter is given a default value it does not accept.
 */
public class BadDefaultParamException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with a message of the given component.
     *
     * @param componentId The component whose messages hold the key.
     * @param messageKey The message key.
     * @param messageParams The parameters of the message.
     */
    public BadDefaultParamException(int componentId, String messageKey, String... messageParams)
    {
        super(DiagState.DIAG_GENERAL_ERROR, componentId, messageKey, messageParams);
    }
}
