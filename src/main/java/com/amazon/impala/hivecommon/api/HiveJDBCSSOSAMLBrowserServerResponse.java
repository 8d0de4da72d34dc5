/*
 * Reads the form-encoded body posted back after a browser SSO SAML login, keeping a success flag,
 * the token and a message for the caller.
 */
package com.amazon.impala.hivecommon.api;

import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;

import java.util.Map;

public class HiveJDBCSSOSAMLBrowserServerResponse extends HiveJDBCBrowserServerResponse
{
    public static final String STATUS_KEY  = "status";
    public static final String TOKEN_KEY   = "token";
    public static final String MESSAGE_KEY = "message";

    private final boolean m_isSsoAuthSucceeded;
    private final String m_token;
    private final String m_msg;

    public HiveJDBCSSOSAMLBrowserServerResponse(String in_responseBody, ILogger in_logger)
    {
        super(in_responseBody, in_logger);

        LogUtilities.logFunctionEntrance(m_logger);
        Map<String, String> formData = super.parseUrlEncodedFormData(in_responseBody);

        String statusStr       = formData.get(STATUS_KEY);
        // Boolean.parseBoolean accepts only "true" in any letter case, so "status=TRUE" succeeds
        // while "status=1" or a missing status fails.
        m_isSsoAuthSucceeded = statusStr != null ? Boolean.parseBoolean(statusStr) : false;

        m_token = formData.get(TOKEN_KEY);
        // The message falls back to an empty string when absent, whereas the token stays null.
        m_msg   = formData.containsKey(MESSAGE_KEY) ? formData.get(MESSAGE_KEY) : "";
    }

    public String getMsg()
    {
        return m_msg;
    }

    public String getToken()
    {
        return m_token;
    }

    @Override
    public boolean isSuccessful()
    {
        return m_isSsoAuthSucceeded;
    }
}
