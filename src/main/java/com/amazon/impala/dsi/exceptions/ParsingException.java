package com.amazon.impala.dsi.exceptions;

import com.amazon.impala.support.exceptions.DiagState;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * Thrown when SQL text cannot be parsed.
 */
public class ParsingException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with a message of the given component.
     *
     * @param componentId The component whose messages hold the key.
     * @param messageKey The message key.
     * @param messageParams The parameters of the message.
     */
    public ParsingException(int componentId, String messageKey, String... messageParams)
    {
        super(DiagState.DIAG_SYNTAX_ERR_OR_ACCESS_VIOLATION, componentId, messageKey, messageParams);
    }
}
