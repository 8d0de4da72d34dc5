package com.amazon.impala.hivecommon.api;

import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;

/**
 * Runs the browser part of SAML single sign-on: listens on a local port, opens the identity provider's URI
 * in the browser and waits until the browser is redirected back to the port with the token.
 */
public class WebBrowserSSOSAMLClient
{
    private final HiveJDBCSettings m_settings;
    private final ILogger m_logger;
    private ServerSocket m_server;
    private URI m_ssoUri;
    private int m_timeout;
    private HiveJDBCSSOSAMLBrowserServerResponse m_response;

    /**
     * Constructor; opens the local listener.
     *
     * @param settings the connection settings.
     * @param logger the logger.
     * @throws ErrorException if the local port cannot be bound.
     */
    public WebBrowserSSOSAMLClient(HiveJDBCSettings settings, ILogger logger) throws ErrorException
    {
        m_settings = settings;
        m_logger = logger;
        m_timeout = settings.m_ssoSettings.m_ssoBrowserTimeout;
        m_server = WebConnection.bindLocalServer(settings.m_ssoSettings.m_ssoLocalPort);
    }

    /**
     * Opens the sign-in URI in the browser and waits for the token.
     *
     * @throws ErrorException if the browser cannot be opened or a response is rejected.
     */
    public void doBrowserSSO() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        m_response = null;
        try
        {
            WebConnection.openBrowser(m_ssoUri, m_logger);
        }
        catch (ErrorException e)
        {
            try
            {
                m_server.close();
            }
            catch (IOException ignored)
            {
                // Nothing more can be done with the listener at this point.
            }
            throw e;
        }
        final SetValueFunction store = new SetValueFunction()
        {
            @Override
            public void setValue(HiveJDBCBrowserServerResponse response)
            {
                m_response = (HiveJDBCSSOSAMLBrowserServerResponse) response;
            }
        };
        try
        {
            WebConnection.awaitResponse(m_server, m_timeout, socket ->
                new SSOSAMLWebConnection(socket, store, m_logger, m_settings.m_ssoSettings));
        }
        finally
        {
            try
            {
                m_server.close();
            }
            catch (IOException e)
            {
                // Nothing more can be done with the listener at this point.
            }
        }
    }

    /**
     * @return the message of the browser's response, or an empty string.
     */
    public String getMessage()
    {
        return (null == m_response) ? "" : m_response.getMsg();
    }

    /**
     * @return the local port the browser is redirected to.
     */
    public int getPort()
    {
        // The listener is closed after each sign-in, so a later sign-in binds it again.
        if (m_server.isClosed())
        {
            try
            {
                m_server = WebConnection.bindLocalServer(m_settings.m_ssoSettings.m_ssoLocalPort);
            }
            catch (ErrorException e)
            {
                // doBrowserSSO reports the closed listener.
                LogUtilities.logWarning(e, m_logger);
            }
        }
        return m_server.getLocalPort();
    }

    /**
     * @return the token of the browser's response, or null.
     */
    public String getToken()
    {
        return (null == m_response) ? null : m_response.getToken();
    }

    /**
     * @return true if the browser responded.
     */
    public boolean hasResponse()
    {
        return null != m_response;
    }

    /**
     * @return true if the browser responded with a successful sign-in.
     */
    public boolean isSuccess()
    {
        return null != m_response && m_response.isSuccessful();
    }

    /**
     * Sets the identity provider's sign-in URI.
     */
    public void setSSOUri(URI uri)
    {
        m_ssoUri = uri;
    }

    /**
     * Sets the time to wait for the browser, in milliseconds (0 for no limit).
     */
    public void setTimeout(int timeout)
    {
        m_timeout = timeout;
    }
}
