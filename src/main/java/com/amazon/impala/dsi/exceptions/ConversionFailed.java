package com.amazon.impala.dsi.exceptions;

import com.amazon.impala.support.exceptions.DiagState;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * Thrown when a value cannot be converted to the type asked for.
 */
public class ConversionFailed extends ErrorException
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with a message of the given component.
     *
     * @param componentId The component whose messages hold the key.
     * @param messageKey The message key.
     * @param messageParams The parameters of the message.
     */
    public ConversionFailed(int componentId, String messageKey, String... messageParams)
    {
        super(DiagState.DIAG_INVALID_CHAR_VAL_FOR_CAST, componentId, messageKey, messageParams);
    }
}
