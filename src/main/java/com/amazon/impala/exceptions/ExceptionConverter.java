package com.amazon.impala.exceptions;

import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.IMessageSource;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.MessageSource;
import com.amazon.impala.support.exceptions.ErrorException;
import com.amazon.impala.support.exceptions.ExceptionType;

import java.sql.ClientInfoStatus;
import java.sql.SQLClientInfoException;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLNonTransientException;
import java.sql.SQLSyntaxErrorException;
import java.sql.SQLTimeoutException;
import java.sql.SQLTransactionRollbackException;
import java.util.Collections;
import java.util.Locale;

/**
 * Converts the driver's errors into the <code>SQLException</code>s reported to JDBC callers, with
 * the text loaded from the warning listener's message source, the SQL state and the vendor code.
 * The subclass is the one the error's {@link ExceptionType} names; for DEFAULT it follows the
 * class of the SQL state (08 connection, 22 data, 23 integrity, 28 authorization, 40 rollback,
 * 42 syntax, 0A/HYC00 feature not supported, HYT00/HYT01 timeout).
 */
public class ExceptionConverter
{
    /** The component id under which the JDBC layer's messages ({@link JDBCMessageKey}) are registered. */
    public static final int JDBC_COMPONENT_ID = 1;

    /** The resource holding the JDBC layer's messages. */
    public static final String JDBC_MESSAGES_RESOURCE = "com.amazon.impala.exceptions.messages";

    private static final ExceptionConverter s_instance = new ExceptionConverter();

    private static final String GENERAL_ERROR_STATE = "HY000";

    /**
     * @return The single instance.
     */
    public static ExceptionConverter getInstance()
    {
        return s_instance;
    }

    /**
     * Converts an exception into a <code>SQLException</code>; a <code>SQLException</code> is
     * returned as it is.
     *
     * @param exception The exception.
     * @param listener The warning listener giving the message source and locale; may be null.
     * @return The converted exception.
     */
    public SQLException toSQLException(Throwable exception, IWarningListener listener)
    {
        return toSQLException(exception, listener, null);
    }

    /**
     * Converts an exception into a <code>SQLException</code> and logs it; a
     * <code>SQLException</code> is returned as it is.
     *
     * @param exception The exception.
     * @param listener The warning listener giving the message source and locale; may be null.
     * @param logger The logger; may be null.
     * @return The converted exception.
     */
    public SQLException toSQLException(
        Throwable exception,
        IWarningListener listener,
        ILogger logger)
    {
        LogUtilities.logError(exception, logger);
        if (exception instanceof SQLException)
        {
            return (SQLException) exception;
        }
        if (exception instanceof ErrorException)
        {
            ErrorException error = (ErrorException) exception;
            if (null != listener && null != listener.getMessageSource())
            {
                error.loadMessage(listener.getMessageSource(), listener.getLocale());
            }
            return create(
                error.getSQLState(),
                error.getMessage(),
                error.getNativeErrorCode(),
                error.getExceptionType(),
                error);
        }
        String message = (null == exception.getMessage())
            ? exception.toString()
            : exception.getMessage();
        return create(GENERAL_ERROR_STATE, message, 0, ExceptionType.DEFAULT, exception);
    }

    /**
     * Creates the <code>SQLException</code> for a JDBC layer message.
     *
     * @param key The message key; it gives the SQL state.
     * @param listener The warning listener giving the message source and locale; may be null.
     * @param type The kind of exception.
     * @param params The parameters of the message.
     * @return The exception.
     */
    public SQLException toSQLException(
        JDBCMessageKey key,
        IWarningListener listener,
        ExceptionType type,
        String... params)
    {
        IMessageSource source = MessageSource.getDefault();
        Locale locale = Locale.getDefault();
        if (null != listener && null != listener.getMessageSource())
        {
            source = listener.getMessageSource();
            locale = listener.getLocale();
        }
        String message = key.name();
        int code = -1;
        if (null != source)
        {
            code = source.getNativeErrorCode(locale, JDBC_COMPONENT_ID, key.name());
            message = source.formatMessage(locale, JDBC_COMPONENT_ID, key.name(), params, code);
        }
        return create(key.getSQLState(), message, code, type, null);
    }

    /**
     * Creates a <code>SQLException</code> from a ready message.
     *
     * @param sqlState The SQL state.
     * @param message The message.
     * @param vendorCode The vendor code.
     * @param type The kind of exception.
     * @return The exception.
     */
    public SQLException toSQLException(
        String sqlState,
        String message,
        int vendorCode,
        ExceptionType type)
    {
        return create(sqlState, message, vendorCode, type, null);
    }

    private static SQLException create(
        String sqlState,
        String message,
        int nativeCode,
        ExceptionType type,
        Throwable cause)
    {
        int code = (nativeCode < 0) ? 0 : nativeCode;
        String state = (null == sqlState) ? GENERAL_ERROR_STATE : sqlState;
        switch ((null == type) ? ExceptionType.DEFAULT : type)
        {
            case DATA:
                return new SQLDataException(message, state, code, cause);
            case FEATURE_NOT_IMPLEMENTED:
                return new SQLFeatureNotSupportedException(message, state, code, cause);
            case NON_TRANSIENT:
                return new SQLNonTransientException(message, state, code, cause);
            case TIME_OUT:
                return new SQLTimeoutException(message, state, code, cause);
            case CLIENT_INFO:
                return new SQLClientInfoException(
                    message,
                    state,
                    code,
                    Collections.<String, ClientInfoStatus>emptyMap(),
                    cause);
            default:
                return createForState(state, message, code, cause);
        }
    }

    private static SQLException createForState(
        String state,
        String message,
        int code,
        Throwable cause)
    {
        String stateClass = (state.length() >= 2) ? state.substring(0, 2) : state;
        if ("08".equals(stateClass))
        {
            return new SQLNonTransientConnectionException(message, state, code, cause);
        }
        if ("22".equals(stateClass))
        {
            return new SQLDataException(message, state, code, cause);
        }
        if ("23".equals(stateClass))
        {
            return new SQLIntegrityConstraintViolationException(message, state, code, cause);
        }
        if ("28".equals(stateClass))
        {
            return new SQLInvalidAuthorizationSpecException(message, state, code, cause);
        }
        if ("40".equals(stateClass))
        {
            return new SQLTransactionRollbackException(message, state, code, cause);
        }
        if ("42".equals(stateClass))
        {
            return new SQLSyntaxErrorException(message, state, code, cause);
        }
        if ("0A".equals(stateClass) || "HYC00".equals(state))
        {
            return new SQLFeatureNotSupportedException(message, state, code, cause);
        }
        if ("HYT00".equals(state) || "HYT01".equals(state))
        {
            return new SQLTimeoutException(message, state, code, cause);
        }
        return new SQLException(message, state, code, cause);
    }
}
