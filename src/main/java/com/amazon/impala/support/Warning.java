package com.amazon.impala.support;

import java.util.Locale;

/**
 * A warning: its kind, the component that raised it and its message key with parameters. The
 * text is built from the message source by {@link #loadMessage(IMessageSource, Locale)}; a key
 * that no resource holds is used as the text itself.
 */
public class Warning
{
    private final WarningCode m_warningCode;

    private final int m_componentId;

    private final String m_messageKey;

    private final String[] m_messageParams;

    private final long m_rowNumber;

    private final int m_columnNumber;

    private String m_message = null;

    private int m_nativeErrorCode = -1;

    /**
     * Constructor.
     *
     * @param code The kind of warning.
     * @param componentId The id of the component that owns the message key.
     * @param key The message key (or the text itself).
     */
    public Warning(WarningCode code, int componentId, String key)
    {
        this(code, componentId, key, null, -1, -1);
    }

    /**
     * Constructor.
     *
     * @param code The kind of warning.
     * @param componentId The id of the component that owns the message key.
     * @param key The message key.
     * @param params The parameters of the message.
     */
    public Warning(WarningCode code, int componentId, String key, String[] params)
    {
        this(code, componentId, key, params, -1, -1);
    }

    /**
     * Constructor for a warning on a value of a row and column.
     *
     * @param code The kind of warning.
     * @param componentId The id of the component that owns the message key.
     * @param key The message key.
     * @param row The row number, or -1.
     * @param column The column number, or -1.
     */
    public Warning(WarningCode code, int componentId, String key, long row, int column)
    {
        this(code, componentId, key, null, row, column);
    }

    private Warning(
        WarningCode code,
        int componentId,
        String key,
        String[] params,
        long row,
        int column)
    {
        m_warningCode = code;
        m_componentId = componentId;
        m_messageKey = key;
        m_messageParams = (null == params) ? new String[0] : params.clone();
        m_rowNumber = row;
        m_columnNumber = column;
    }

    /**
     * @return The kind of warning.
     */
    public WarningCode getWarningCode()
    {
        return m_warningCode;
    }

    /**
     * @return The SQL state of the warning.
     */
    public String getSQLState()
    {
        return m_warningCode.getSQLState();
    }

    /**
     * @return The message key.
     */
    public String getMessageKey()
    {
        return m_messageKey;
    }

    /**
     * @return The parameters of the message (empty if none).
     */
    public String[] getMessageParams()
    {
        return m_messageParams.clone();
    }

    /**
     * @return The row number the warning concerns, or -1.
     */
    public long getRowNumber()
    {
        return m_rowNumber;
    }

    /**
     * @return The column number the warning concerns, or -1.
     */
    public int getColumnNumber()
    {
        return m_columnNumber;
    }

    /**
     * Loads the text of the warning from the message source.
     *
     * @param messageSource The message source; if null, the key is the text.
     * @param locale The locale.
     * @return The text.
     */
    public String loadMessage(IMessageSource messageSource, Locale locale)
    {
        if (null == messageSource)
        {
            m_message = m_messageKey;
        }
        else
        {
            m_nativeErrorCode =
                messageSource.getNativeErrorCode(locale, m_componentId, m_messageKey);
            m_message = messageSource.formatMessage(
                locale, m_componentId, m_messageKey, m_messageParams, m_nativeErrorCode);
        }
        return m_message;
    }

    /**
     * @return The text of the warning: the loaded text, else the one from the default message
     *         source, else the key.
     */
    public String getMessage()
    {
        if (null == m_message)
        {
            IMessageSource source = MessageSource.getDefault();
            return (null == source)
                ? m_messageKey
                : loadMessage(source, Locale.getDefault());
        }
        return m_message;
    }

    /**
     * @return The native error code the message declares, or -1 (known after loading).
     */
    public int getNativeErrorCode()
    {
        return m_nativeErrorCode;
    }

    @Override
    public String toString()
    {
        return getMessage();
    }
}
