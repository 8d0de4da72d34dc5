package com.amazon.impala.dsi.exceptions;

import com.amazon.impala.support.MessageSource;

import java.io.IOException;
import java.util.Locale;

/**
 * Thrown when reading or writing a stream of data fails. It is an IOException whose message is
 * a message key of a component.
 */
public class InputOutputException extends IOException
{
    private static final long serialVersionUID = 1L;

    private final int m_componentId;

    private final String m_messageKey;

    private final String[] m_messageParams;

    /**
     * Creates the exception with a message of the given component.
     *
     * @param componentId The component whose messages hold the key.
     * @param messageKey The message key.
     * @param messageParams The parameters of the message.
     */
    public InputOutputException(int componentId, String messageKey, String... messageParams)
    {
        super(messageKey);
        m_componentId = componentId;
        m_messageKey = messageKey;
        m_messageParams = messageParams;
    }

    /**
     * @return The component whose messages hold the key.
     */
    public int getComponentId()
    {
        return m_componentId;
    }

    /**
     * @return The message key.
     */
    public String getMessageKey()
    {
        return m_messageKey;
    }

    /**
     * @return The message of the key from the registered messages, or the key.
     */
    @Override
    public String getMessage()
    {
        MessageSource source = MessageSource.getDefault();
        if (null == source)
        {
            return m_messageKey;
        }
        return source.formatMessage(
            Locale.getDefault(),
            m_componentId,
            m_messageKey,
            m_messageParams,
            source.getNativeErrorCode(Locale.getDefault(), m_componentId, m_messageKey));
    }
}
