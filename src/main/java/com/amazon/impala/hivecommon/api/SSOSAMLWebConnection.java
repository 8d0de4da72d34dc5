package com.amazon.impala.hivecommon.api;

import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * The SSOSAMLWebConnection class represents a detected browser connection that is
 * performing a SAML SSO redirect flow.
 */
public class SSOSAMLWebConnection extends WebConnection
{
    /**
     * Creates an SSOSAMLWebConnection for the provided socket.  setValueFunction is a function pointer for
     * determining where the server-provided token is to be forwarded; it takes in a string and should throw an
     * ErrorException if the string is not considered to be valid for some reason.
     * @param socket the socket representing the web connection
     * @param setValueFunction the function to which the received value from the server is to be sent.
     * @param logger the logger to be used
     * @param settings the SSOSettings object that affects how this object will behave
     */
    public SSOSAMLWebConnection(
        Socket socket,
        SetValueFunction setValueFunction,
        ILogger logger,
        SSOSettings settings)
    {
        super(socket, setValueFunction, logger, settings);
    }

    /**
     * Parses the server response text and determines whether the relevant line is present, in which case it constructs a
     * HiveJDBCSSOSAMLBrowserServerResponse from it and returns that.  Returns null if the line is not present.
     * @param recvData the received message from the server
     * @return parsed server response
     */
    @Override
    protected HiveJDBCBrowserServerResponse parseServerResponse(String recvData)
    {
        HiveJDBCBrowserServerResponse ret = null;
        LogUtilities.logFunctionEntrance(m_logger);

        String serverMsg = recvData;
        String[] serverMsgLines = serverMsg.split("\r\n");

        if(m_settings.m_ssoLogSensitiveInfoForDebug)
        {
            LogUtilities.logTrace("Response received: " + serverMsg, m_logger);
        }

        String getHttpPrefix = "GET /?";
        String getHttpPostfix = " HTTP/1.1";
        boolean foundToken = false;
        for (String line : serverMsgLines)
        {
            // Remove wrapper from line, if any is there
            if (line.contains(getHttpPrefix) && line.contains(getHttpPostfix))
            {
                line = line.substring(getHttpPrefix.length(), line.length() - getHttpPostfix.length());
            }

            if (!line.isEmpty())
            {
                if(line.contains("token="))
                {
                    // Found token= line from server
                    LogUtilities.logTrace("Parsing token line from server response.",m_logger);
                    foundToken = true;
                    HiveJDBCSSOSAMLBrowserServerResponse samlResponse = new HiveJDBCSSOSAMLBrowserServerResponse(line,m_logger);
                    ret = samlResponse;
                    if (m_settings.m_ssoLogSensitiveInfoForDebug)
                    {
                        LogUtilities.logTrace("Dumping parsed server response: \ntoken: " + samlResponse.getToken() + "\nsuccess: " + samlResponse.isSuccessful() + "\nmsg: " + samlResponse.getMsg() + "\n",m_logger);
                    }
                    break;
                }
            }
        }

        if (!foundToken)
        {
            LogUtilities.logTrace("Response not containing token was parsed.",m_logger);
        }

        return ret;
    }

    /**
     * Sends a message to the browser telling the user if the authentication succeeded or not.
     * @param clientSocket the socket to which data can be read or written
     * @param parsedResponse the object representing the parsed server response; may be null
     * @throws IOException if a socket write error occurs
     */
    @Override
    protected void sendBrowserMsg(Socket clientSocket, HiveJDBCBrowserServerResponse parsedResponse) throws IOException
    {
        LogUtilities.logFunctionEntrance(m_logger);

        // Write HTTP response to send back to browser (default JS script)
        PrintWriter browserWriter = new PrintWriter(clientSocket.getOutputStream(), true);

        String output;
        List<String> responseToBrowser = new ArrayList<>();
        responseToBrowser.add("HTTP/1.0 200 OK");
        responseToBrowser.add("Content-Type: text/html");

        // Build the page body, with a javascript snippet on success
        String javascriptPortion = "";
        if(null == parsedResponse)
        {
            javascriptPortion = "<body>Authentication failed: " +
                                " Unexpected message format received " +
                                " Please check server logs for more details. You may close this window.</body>";
        }
        else if(parsedResponse.isSuccessful())
        {
            String javascriptPrePortion = "Successfully authenticated.";
            javascriptPortion = "<body onload=\"timeoutClose()\">" + javascriptPrePortion + " You may close this window.</body>" +
                "<script>function timeoutClose(){   setTimeout(function()   {       window.close()   }, " +
                    m_settings.m_browserCloseWaitTime + " );}</script>";
        }
        else
        {
            javascriptPortion = "<body>Authentication failed: " +
                                " Please check server logs for more details. You may close this window.</body>";
        }

        output = String.format("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"/>" +
            "<link rel=\"icon\" href=\"data:,\"><title>SAML Response Received</title></head>" +
            javascriptPortion + "</html>");

        responseToBrowser.add(String.format("Content-Length: %s", output.length()));
        responseToBrowser.add("");
        responseToBrowser.add(output);

        // Send response to browser
        for (int i = 0; i < responseToBrowser.size(); ++i)
        {
            if (i > 0)
            {
                browserWriter.print("\r\n");
            }
            browserWriter.print(responseToBrowser.get(i));
        }
        browserWriter.flush();
    }
}
