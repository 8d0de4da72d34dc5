package com.amazon.impala.hivecommon.api;

import com.amazon.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.Locale;

/**
 * A connection that a browser makes to the driver's local web listener at the end of a browser sign-in
 * redirect. Reads the request, hands the value it carries to the SetValueFunction and answers the browser.
 */
public abstract class WebConnection
{
    private static final int MAX_REQUEST_BYTES = 1024 * 1024;

    protected final Socket m_socket;
    protected final SetValueFunction m_setValueFunction;
    protected final ILogger m_logger;
    protected final SSOSettings m_settings;

    /**
     * Constructor.
     *
     * @param socket the accepted socket of the browser.
     * @param setValueFunction receives the parsed response.
     * @param logger the logger.
     * @param settings the SSO settings.
     */
    protected WebConnection(Socket socket, SetValueFunction setValueFunction, ILogger logger, SSOSettings settings)
    {
        m_socket = socket;
        m_setValueFunction = setValueFunction;
        m_logger = logger;
        m_settings = settings;
    }

    /**
     * Reads the browser's request, passes its value on and answers the browser, then closes the socket.
     *
     * @return true if the request carried the expected value.
     * @throws ErrorException if the SetValueFunction rejects the value.
     */
    public boolean handle() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        HiveJDBCBrowserServerResponse response = null;
        try
        {
            response = parseServerResponse(readRequest(m_socket.getInputStream()));
            if (null != response)
            {
                m_setValueFunction.setValue(response);
            }
            sendBrowserMsg(m_socket, response);
        }
        catch (IOException e)
        {
            LogUtilities.logWarning(e, m_logger);
        }
        finally
        {
            try
            {
                m_socket.close();
            }
            catch (IOException e)
            {
                LogUtilities.logWarning(e, m_logger);
            }
        }
        return null != response;
    }

    /**
     * Parses the request text of the browser.
     *
     * @return the parsed response, or null if the request does not carry the value.
     */
    protected abstract HiveJDBCBrowserServerResponse parseServerResponse(String recvData);

    /**
     * Answers the browser.
     */
    protected abstract void sendBrowserMsg(Socket clientSocket, HiveJDBCBrowserServerResponse parsedResponse)
        throws IOException;

    /**
     * Opens the local listener on the loopback address.
     *
     * @param port the port, or 0 for any free port.
     * @return the listening socket.
     * @throws ErrorException if the port cannot be bound.
     */
    public static ServerSocket bindLocalServer(int port) throws ErrorException
    {
        try
        {
            return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        }
        catch (IOException e)
        {
            ErrorException err = (0 == port)
                ? HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.SSO_SERVER_PORT_BIND_ERR.name(), String.valueOf(e.getMessage()))
                : HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.SSO_SERVER_PORT_BIND_ERR_WITH_PORT_SET.name(), String.valueOf(port));
            err.initCause(e);
            throw err;
        }
    }

    /**
     * Waits for the browser's requests on the listener until one carries the value or the time runs out.
     *
     * @param server the listener.
     * @param timeoutMs the time to wait in milliseconds, 0 for no limit.
     * @param factory makes the connection for each accepted socket.
     * @return true if a request carried the value.
     * @throws ErrorException if a value is rejected.
     */
    public static boolean awaitResponse(ServerSocket server, int timeoutMs, ConnectionFactory factory)
        throws ErrorException
    {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true)
        {
            long left = deadline - System.currentTimeMillis();
            if (0 != timeoutMs && 0 >= left)
            {
                return false;
            }
            try
            {
                server.setSoTimeout(0 == timeoutMs ? 0 : (int) left);
                Socket client = server.accept();
                client.setSoTimeout(0 == timeoutMs ? 0 : (int) left);
                if (factory.create(client).handle())
                {
                    return true;
                }
            }
            catch (SocketTimeoutException e)
            {
                return false;
            }
            catch (IOException e)
            {
                ErrorException err = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.SSO_SERVER_PORT_BIND_ERR.name(), String.valueOf(e.getMessage()));
                err.initCause(e);
                throw err;
            }
        }
    }

    /**
     * Opens the URI in the user's browser.
     *
     * @throws ErrorException if no browser can be started.
     */
    public static void openBrowser(URI uri, ILogger logger) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(logger, uri);
        try
        {
            if (!GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported()
                && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
            {
                Desktop.getDesktop().browse(uri);
                return;
            }
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
            String[] command;
            if (os.startsWith("windows"))
            {
                command = new String[] {"rundll32", "url.dll,FileProtocolHandler", uri.toString()};
            }
            else if (os.startsWith("mac"))
            {
                command = new String[] {"open", uri.toString()};
            }
            else if (os.startsWith("linux") || os.contains("bsd"))
            {
                command = new String[] {"xdg-open", uri.toString()};
            }
            else
            {
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.SSO_UNSUPPORTED_OS.name(), os);
            }
            new ProcessBuilder(command).start();
        }
        catch (IOException e)
        {
            ErrorException err = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.SSO_OPEN_BROWSER_ERR.name(), String.valueOf(e.getMessage()));
            err.initCause(e);
            throw err;
        }
    }

    // Reads the request line, headers and (with Content-Length) body.
    private static String readRequest(InputStream in) throws IOException
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int bodyLength = -1;
        int headerEnd = -1;
        int b;
        while (buf.size() < MAX_REQUEST_BYTES && (-1 == headerEnd || buf.size() < headerEnd + bodyLength)
            && -1 != (b = in.read()))
        {
            buf.write(b);
            if (-1 == headerEnd && buf.size() >= 4)
            {
                String text = buf.toString("UTF-8");
                if (text.endsWith("\r\n\r\n"))
                {
                    headerEnd = buf.size();
                    bodyLength = 0;
                    for (String line : text.split("\r\n"))
                    {
                        if (line.toLowerCase(Locale.ENGLISH).startsWith("content-length:"))
                        {
                            bodyLength = Integer.parseInt(line.substring("content-length:".length()).trim());
                        }
                    }
                }
            }
        }
        return buf.toString("UTF-8");
    }

    /**
     * Makes the connection object for an accepted browser socket.
     */
    public interface ConnectionFactory
    {
        /**
         * @return the connection for the socket.
         */
        WebConnection create(Socket socket);
    }
}
