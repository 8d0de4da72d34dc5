package com.amazon.impala.sqlengine.exceptions;

import com.amazon.impala.sqlengine.SQLEngineGenericContext;
import com.amazon.impala.support.exceptions.DiagState;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * An error of the SQL engine; its message key is one of SQLEngineMessageKey.
 */
public class SQLEngineException extends ErrorException
{
    private static final long serialVersionUID = 5482730215896312473L;

    /**
     * Constructor.
     *
     * @param diagState The diagnostic state.
     * @param key       The message key.
     * @param params    The parameters of the message.
     */
    public SQLEngineException(DiagState diagState, String key, String... params)
    {
        super(diagState, SQLEngineGenericContext.SQL_ENGINE_COMPONENT_ID, key, params);
    }

    /**
     * Constructor for a general error with a cause.
     *
     * @param key   The message key.
     * @param cause The cause.
     */
    public SQLEngineException(String key, Throwable cause)
    {
        this(DiagState.DIAG_GENERAL_ERROR, key);
        initCause(cause);
    }
}
