package com.amazon.impala.support.exceptions;

import com.amazon.impala.support.IMessageSource;
import com.amazon.impala.support.MessageSource;

import java.util.Locale;

/**
 * An error of the driver. It carries a message key with parameters, the id of the component that
 * owns the key, a diagnostic state (or a custom SQL state) and optionally a native error code.
 * The text is built from a message source by {@link #loadMessage(IMessageSource, Locale)}.
 * Errors built from a ready message (no key) keep that message.
 */
public class ErrorException extends Exception
{
    private static final long serialVersionUID = 3206549302441683129L;

    private final DiagState m_diagState;

    private final String m_customState;

    private final int m_componentId;

    private final String m_messageKey;

    private final String[] m_messageParams;

    private final long m_rowNumber;

    private final int m_columnNumber;

    private final boolean m_hasReadyMessage;

    private int m_nativeErrorCode;

    private String m_message;

    private ExceptionType m_exceptionType = ExceptionType.DEFAULT;

    /**
     * Constructor for an error with a ready message.
     *
     * @param message The message.
     * @param sqlState The SQL state.
     * @param nativeErrorCode The native (vendor) error code.
     */
    public ErrorException(String message, String sqlState, int nativeErrorCode)
    {
        this(DiagState.DIAG_GENERAL_ERROR, sqlState, message, nativeErrorCode, -1, -1);
    }

    /**
     * Constructor for an error with a ready message.
     *
     * @param diagState The diagnostic state.
     * @param customState The SQL state to report instead of the one of the diagnostic state;
     *            null for that one.
     * @param message The message.
     * @param nativeErrorCode The native (vendor) error code.
     * @param row The row number, or -1.
     * @param column The column number, or -1.
     */
    public ErrorException(
        DiagState diagState,
        String customState,
        String message,
        int nativeErrorCode,
        long row,
        int column)
    {
        super(message);
        m_diagState = diagState;
        m_customState = customState;
        m_componentId = -1;
        m_messageKey = message;
        m_messageParams = new String[0];
        m_rowNumber = row;
        m_columnNumber = column;
        m_hasReadyMessage = true;
        m_nativeErrorCode = nativeErrorCode;
        m_message = message;
    }

    /**
     * Constructor.
     *
     * @param diagState The diagnostic state.
     * @param componentId The id of the component that owns the message key.
     * @param messageKey The message key.
     */
    public ErrorException(DiagState diagState, int componentId, String messageKey)
    {
        this(diagState, null, componentId, messageKey, null, -1, -1);
    }

    /**
     * Constructor.
     *
     * @param diagState The diagnostic state.
     * @param componentId The id of the component that owns the message key.
     * @param messageKey The message key.
     * @param messageParams The parameters of the message.
     */
    public ErrorException(
        DiagState diagState,
        int componentId,
        String messageKey,
        String[] messageParams)
    {
        this(diagState, null, componentId, messageKey, messageParams, -1, -1);
    }

    /**
     * Constructor for an error on a value of a row and column.
     *
     * @param diagState The diagnostic state.
     * @param componentId The id of the component that owns the message key.
     * @param messageKey The message key.
     * @param row The row number, or -1.
     * @param column The column number, or -1.
     */
    public ErrorException(
        DiagState diagState,
        int componentId,
        String messageKey,
        long row,
        int column)
    {
        this(diagState, null, componentId, messageKey, null, row, column);
    }

    /**
     * Constructor for an error on a value of a row and column.
     *
     * @param diagState The diagnostic state.
     * @param componentId The id of the component that owns the message key.
     * @param messageKey The message key.
     * @param messageParams The parameters of the message.
     * @param row The row number, or -1.
     * @param column The column number, or -1.
     */
    public ErrorException(
        DiagState diagState,
        int componentId,
        String messageKey,
        String[] messageParams,
        long row,
        int column)
    {
        this(diagState, null, componentId, messageKey, messageParams, row, column);
    }

    /**
     * Constructor for an error with a custom SQL state.
     *
     * @param sqlState The SQL state.
     * @param componentId The id of the component that owns the message key.
     * @param messageKey The message key.
     */
    public ErrorException(String sqlState, int componentId, String messageKey)
    {
        this(DiagState.DIAG_GENERAL_ERROR, sqlState, componentId, messageKey, null, -1, -1);
    }

    /**
     * Constructor for an error with a custom SQL state.
     *
     * @param sqlState The SQL state.
     * @param componentId The id of the component that owns the message key.
     * @param messageKey The message key.
     * @param messageParams The parameters of the message.
     */
    public ErrorException(
        String sqlState,
        int componentId,
        String messageKey,
        String[] messageParams)
    {
        this(
            DiagState.DIAG_GENERAL_ERROR,
            sqlState,
            componentId,
            messageKey,
            messageParams,
            -1,
            -1);
    }

    private ErrorException(
        DiagState diagState,
        String customState,
        int componentId,
        String messageKey,
        String[] messageParams,
        long row,
        int column)
    {
        super(messageKey);
        m_diagState = diagState;
        m_customState = customState;
        m_componentId = componentId;
        m_messageKey = messageKey;
        m_messageParams = (null == messageParams) ? new String[0] : messageParams.clone();
        m_rowNumber = row;
        m_columnNumber = column;
        m_hasReadyMessage = false;
        m_nativeErrorCode = -1;
        m_message = null;
    }

    /**
     * @return The diagnostic state.
     */
    public DiagState getDiagState()
    {
        return m_diagState;
    }

    /**
     * @return The SQL state: the custom one if given, else the one of the diagnostic state.
     */
    public String getSQLState()
    {
        if (null != m_customState)
        {
            return m_customState;
        }
        return (null == m_diagState) ? DiagState.DIAG_GENERAL_ERROR.getSqlState()
            : m_diagState.getSqlState();
    }

    /**
     * @return The id of the component that owns the message key (-1 for a ready message).
     */
    public int getComponentId()
    {
        return m_componentId;
    }

    /**
     * @return The message key (the message itself for a ready message).
     */
    public String getMessageKey()
    {
        return m_messageKey;
    }

    /**
     * @return True if the message has parameters.
     */
    public boolean hasMessageParams()
    {
        return 0 < m_messageParams.length;
    }

    /**
     * @return The parameters of the message (empty if none).
     */
    public String[] getMessageParams()
    {
        return m_messageParams.clone();
    }

    /**
     * @return The row number the error concerns, or -1.
     */
    public long getRowNumber()
    {
        return m_rowNumber;
    }

    /**
     * @return The column number the error concerns, or -1.
     */
    public int getColumnNumber()
    {
        return m_columnNumber;
    }

    /**
     * @return The kind of <code>SQLException</code> the error is reported as.
     */
    public ExceptionType getExceptionType()
    {
        return m_exceptionType;
    }

    /**
     * Sets the kind of <code>SQLException</code> the error is reported as.
     *
     * @param type The kind; null for {@link ExceptionType#DEFAULT}.
     */
    protected void setExceptionType(ExceptionType type)
    {
        m_exceptionType = (null == type) ? ExceptionType.DEFAULT : type;
    }

    /**
     * Builds the text of the error from the message source. Errors with a ready message keep it.
     *
     * @param messageSource The message source; ignored if null.
     * @param locale The locale.
     */
    public void loadMessage(IMessageSource messageSource, Locale locale)
    {
        if (m_hasReadyMessage || null == messageSource)
        {
            return;
        }
        m_nativeErrorCode = messageSource.getNativeErrorCode(locale, m_componentId, m_messageKey);
        m_message = messageSource.formatMessage(
            locale,
            m_componentId,
            m_messageKey,
            m_messageParams,
            m_nativeErrorCode);
    }

    /**
     * @return True once the text is known (ready message or loaded).
     */
    public boolean isMessageLoaded()
    {
        return null != m_message;
    }

    /**
     * @return The native error code: the given one, else the one the loaded message declares,
     *         else -1.
     */
    public int getNativeErrorCode()
    {
        return m_nativeErrorCode;
    }

    /**
     * Gets the native error code, loading the message first if needed.
     *
     * @param messageSource The message source.
     * @param locale The locale.
     * @return The native error code, or -1 if none.
     */
    public int getNativeErrorCode(IMessageSource messageSource, Locale locale)
    {
        if (!isMessageLoaded())
        {
            loadMessage(messageSource, locale);
        }
        return m_nativeErrorCode;
    }

    /**
     * @return The text of the error: the ready or loaded text; else the text from the message
     *         source that registered messages last; else the key.
     */
    @Override
    public String getMessage()
    {
        if (null == m_message)
        {
            MessageSource source = MessageSource.getDefault();
            if (null == source)
            {
                return m_messageKey;
            }
            loadMessage(source, Locale.getDefault());
        }
        return m_message;
    }
}
