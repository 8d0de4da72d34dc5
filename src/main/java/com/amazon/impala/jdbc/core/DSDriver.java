package com.amazon.impala.jdbc.core;

import com.amazon.impala.dsi.core.impl.DSIDriver;
import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.support.exceptions.ExceptionBuilder;

/**
 * Base of the DSI drivers of the JDBC layer: registers the messages of the JDBC objects
 * (JDBCMessageKey) and of the common JDBC components (CommonJDBCMessageKey) with the driver's
 * message source.
 */
public abstract class DSDriver extends DSIDriver
{
    /** Component id of the common JDBC messages. */
    public static final int COMMON_COMPONENT_ID = 105;

    /** Resource holding the common JDBC messages. */
    public static final String COMMON_MESSAGES_RESOURCE = "com.amazon.impala.jdbc.core.messages";

    /** Builds the errors of the common JDBC components. */
    public static ExceptionBuilder s_CommonMessages = new ExceptionBuilder(COMMON_COMPONENT_ID);

    /**
     * Constructor.
     *
     * @param componentName Name of the driver component, shown in the common messages.
     */
    protected DSDriver(String componentName)
    {
        super();
        m_msgSrc.registerMessages(
            ExceptionConverter.JDBC_MESSAGES_RESOURCE, ExceptionConverter.JDBC_COMPONENT_ID, "JDBC");
        m_msgSrc.registerMessages(COMMON_MESSAGES_RESOURCE, COMMON_COMPONENT_ID, componentName);
    }
}
