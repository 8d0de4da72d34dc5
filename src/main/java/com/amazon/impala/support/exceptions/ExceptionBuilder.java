package com.amazon.impala.support.exceptions;

/**
 * Builds the {@link ErrorException}s of one component: each carries the component's id and a
 * message key, whose text the message source loads later.
 */
public class ExceptionBuilder
{
    private final int m_componentId;

    /**
     * Constructor.
     *
     * @param componentId The id of the component whose message keys the errors carry.
     */
    public ExceptionBuilder(int componentId)
    {
        m_componentId = componentId;
    }

    /**
     * Creates a general error (SQL state HY000).
     *
     * @param key The message key.
     * @param params The parameters of the message.
     * @return The error.
     */
    public ErrorException createGeneralException(String key, String... params)
    {
        return create(key, params, null, ExceptionType.DEFAULT);
    }

    /**
     * Creates a general error (SQL state HY000) whose key is the name of an enum constant.
     *
     * @param key The message key.
     * @param params The parameters of the message.
     * @return The error.
     */
    public ErrorException createGeneralException(Enum<?> key, String... params)
    {
        return create(key.name(), params, null, ExceptionType.DEFAULT);
    }

    /**
     * Creates a general error with a cause.
     *
     * @param key The message key.
     * @param cause The cause.
     * @return The error.
     */
    public ErrorException createGeneralException(String key, Throwable cause)
    {
        return create(key, null, cause, ExceptionType.DEFAULT);
    }

    /**
     * Creates a general error with one parameter and a cause.
     *
     * @param key The message key.
     * @param param The parameter of the message.
     * @param cause The cause.
     * @return The error.
     */
    public ErrorException createGeneralException(String key, String param, Throwable cause)
    {
        return create(key, new String[] { param }, cause, ExceptionType.DEFAULT);
    }

    /**
     * Creates a general error with a cause.
     *
     * @param key The message key.
     * @param params The parameters of the message.
     * @param cause The cause.
     * @return The error.
     */
    public ErrorException createGeneralException(String key, String[] params, Throwable cause)
    {
        return create(key, params, cause, ExceptionType.DEFAULT);
    }

    /**
     * Creates an error reported as the given kind of <code>SQLException</code>
     * (FEATURE_NOT_IMPLEMENTED: SQL state HYC00, TIME_OUT: HYT00, else HY000).
     *
     * @param key The message key.
     * @param type The kind of exception.
     * @return The error.
     */
    public ErrorException createGeneralException(String key, ExceptionType type)
    {
        return create(key, null, null, type);
    }

    /**
     * Creates an error reported as the given kind of <code>SQLException</code>.
     *
     * @param key The message key.
     * @param params The parameters of the message.
     * @param type The kind of exception.
     * @return The error.
     */
    public ErrorException createGeneralException(String key, String[] params, ExceptionType type)
    {
        return create(key, params, null, type);
    }

    /**
     * Creates an error with a cause, reported as the given kind of <code>SQLException</code>.
     *
     * @param key The message key.
     * @param params The parameters of the message.
     * @param cause The cause.
     * @param type The kind of exception.
     * @return The error.
     */
    public ErrorException createGeneralException(
        String key,
        String[] params,
        Throwable cause,
        ExceptionType type)
    {
        return create(key, params, cause, type);
    }

    /**
     * Creates an error with the given SQL state.
     *
     * @param sqlState The SQL state.
     * @param key The message key.
     * @param params The parameters of the message.
     * @return The error.
     */
    public ErrorException createCustomException(String sqlState, String key, String... params)
    {
        return new ErrorException(sqlState, m_componentId, key, params);
    }

    private ErrorException create(
        String key,
        String[] params,
        Throwable cause,
        ExceptionType type)
    {
        DiagState state = DiagState.DIAG_GENERAL_ERROR;
        if (ExceptionType.FEATURE_NOT_IMPLEMENTED == type)
        {
            state = DiagState.DIAG_OPTIONAL_FEATURE_NOT_IMPLD;
        }
        else if (ExceptionType.TIME_OUT == type)
        {
            state = DiagState.DIAG_TIMEOUT_EXPIRED;
        }
        ErrorException ex = new ErrorException(state, m_componentId, key, params);
        ex.setExceptionType(type);
        if (null != cause)
        {
            ex.initCause(cause);
        }
        return ex;
    }
}
