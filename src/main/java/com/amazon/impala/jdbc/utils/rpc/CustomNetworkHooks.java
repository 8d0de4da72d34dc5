package com.amazon.impala.jdbc.utils.rpc;

import com.amazon.impala.jdbc.common.CustomNetworkHooksSettings;
import com.amazon.impala.jdbc.core.DSDriver;
import com.amazon.impala.jdbc.exceptions.CommonJDBCMessageKey;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;

import javax.net.SocketFactory;

/**
 * Loads the custom network hooks that the user names in the connection settings.
 */
public class CustomNetworkHooks
{
    /**
     * Creates the custom socket factory named in the settings.
     *
     * @param settings      The custom network hooks settings.
     * @param customLogger  The logger.
     *
     * @return the socket factory, or null if none is named.
     *
     * @throws ErrorException if the class cannot be loaded or instantiated.
     */
    public static SocketFactory getCustomSocketFactory(
        CustomNetworkHooksSettings settings,
        ILogger customLogger) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(customLogger, settings);
        if (null == settings || null == settings.m_socketFactory)
        {
            return null;
        }

        Class<? extends SocketFactory> factoryClass;
        try
        {
            factoryClass = Class.forName(settings.m_socketFactory).asSubclass(SocketFactory.class);
        }
        catch (Exception e)
        {
            ErrorException ex = DSDriver.s_CommonMessages.createGeneralException(
                CommonJDBCMessageKey.CONN_INVALID_CUSTOM_CLASS.name(),
                new String[] { settings.m_socketFactory, e.getClass().getName() });
            ex.initCause(e);
            throw ex;
        }

        try
        {
            if (null == settings.m_socketFactoryArg)
            {
                return factoryClass.getConstructor().newInstance();
            }
            return factoryClass.getConstructor(String.class).newInstance(settings.m_socketFactoryArg);
        }
        catch (Exception e)
        {
            ErrorException ex = DSDriver.s_CommonMessages.createGeneralException(
                CommonJDBCMessageKey.CONN_INVALID_METHOD.name(),
                new String[] { settings.m_socketFactory, e.getClass().getName(), settings.m_socketFactoryArg });
            ex.initCause(e);
            throw ex;
        }
    }
}
