package com.amazon.impala.jdbc.common;

import com.amazon.impala.support.IMessageSource;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.Warning;
import com.amazon.impala.utilities.FunctionID;

import java.sql.SQLWarning;
import java.util.Locale;

/**
 * Collects the warnings posted to a JDBC object (connection, statement or result set) as the
 * chain of SQLWarnings that its getWarnings() returns.
 */
public class SWarningListener implements IWarningListener
{
    private final IMessageSource m_messageSource;
    private final Locale m_locale;
    private SQLWarning m_warnings = null;

    /**
     * Constructor.
     *
     * @param messageSource The message source that loads the text of warnings and errors.
     * @param locale        The locale of the messages.
     */
    public SWarningListener(IMessageSource messageSource, Locale locale)
    {
        m_messageSource = messageSource;
        m_locale = (null == locale) ? Locale.getDefault() : locale;
    }

    /**
     * Clears the warnings, as a new call on the JDBC object starts.
     *
     * @param function The function being called.
     */
    public synchronized void clearAndSetFunction(FunctionID function)
    {
        m_warnings = null;
    }

    /**
     * Clears the warnings.
     */
    public synchronized void clear()
    {
        m_warnings = null;
    }

    /**
     * @return the first warning of the chain, or null.
     */
    public synchronized SQLWarning getWarnings()
    {
        return m_warnings;
    }

    /**
     * Adds a warning to the end of the chain.
     *
     * @param warning The warning.
     */
    private synchronized void addWarning(SQLWarning warning)
    {
        if (null == m_warnings)
        {
            m_warnings = warning;
        }
        else
        {
            m_warnings.setNextWarning(warning);
        }
    }

    @Override
    public void postWarning(Warning warning)
    {
        String message = warning.loadMessage(m_messageSource, m_locale);
        int code = warning.getNativeErrorCode();
        addWarning(new SQLWarning(message, warning.getSQLState(), (code < 0) ? 0 : code));
    }

    @Override
    public IMessageSource getMessageSource()
    {
        return m_messageSource;
    }

    @Override
    public Locale getLocale()
    {
        return m_locale;
    }
}
