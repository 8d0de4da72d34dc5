package com.amazon.impala.support;

import java.util.Locale;

/**
 * Receives the warnings that an operation posts, and gives the message source and locale in
 * which they (and errors) are reported.
 */
public interface IWarningListener
{
    /**
     * Posts a warning.
     *
     * @param warning The warning.
     */
    void postWarning(Warning warning);

    /**
     * @return The message source that loads the text of warnings and errors.
     */
    IMessageSource getMessageSource();

    /**
     * @return The locale of the messages.
     */
    Locale getLocale();
}
