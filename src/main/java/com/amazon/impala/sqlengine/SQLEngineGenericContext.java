package com.amazon.impala.sqlengine;

import com.amazon.impala.support.IMessageSource;

/**
 * What the SQL engine shares across data engines: its component id and the message source that
 * holds its messages.
 */
public final class SQLEngineGenericContext
{
    /** The component id of the SQL engine's messages. */
    public static final int SQL_ENGINE_COMPONENT_ID = 3;

    /** The resource bundle of the SQL engine's messages (keys of SQLEngineMessageKey). */
    public static final String SQL_ENGINE_MESSAGES_RESOURCE = "com.amazon.impala.sqlengine.messages";

    private static volatile IMessageSource s_defaultMsgSource;

    private SQLEngineGenericContext()
    {
    }

    /**
     * @return The message source that holds the SQL engine's messages, or null if none was set.
     */
    public static IMessageSource getDefaultMsgSource()
    {
        return s_defaultMsgSource;
    }

    /**
     * Sets the message source of the SQL engine and registers the engine's messages in it.
     *
     * @param msgSource The message source of the driver.
     */
    public static void setDefaultMsgSource(IMessageSource msgSource)
    {
        msgSource.registerMessages(SQL_ENGINE_MESSAGES_RESOURCE, SQL_ENGINE_COMPONENT_ID, "SQLEngine");
        s_defaultMsgSource = msgSource;
    }
}
