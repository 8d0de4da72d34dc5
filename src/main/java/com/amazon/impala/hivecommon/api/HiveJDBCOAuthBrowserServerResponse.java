/*
 * Reads the body of an OAuth browser redirect as form data and keeps its code and state values;
 * the login counts as successful exactly when a code value is present.
 */
package com.amazon.impala.hivecommon.api;

import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;

import java.util.Map;

public class HiveJDBCOAuthBrowserServerResponse extends HiveJDBCBrowserServerResponse {

    private static final String CODE_KEY  = "code";
    private static final String STATE_KEY = "state";

    private final boolean m_isOAuthSucceeded;
    private final String m_code;
    private final String m_state;

    public HiveJDBCOAuthBrowserServerResponse(String in_responseBody, ILogger in_logger)
    {
        super(in_responseBody, in_logger);

        LogUtilities.logFunctionEntrance(m_logger);
        Map<String, String> formData = parseUrlEncodedFormData(in_responseBody);

        // Success tests only that the code key is present; state is not checked here and is null
        // when absent.
        m_isOAuthSucceeded = formData.get(CODE_KEY) != null;
        m_code = formData.get(CODE_KEY);
        m_state = formData.get(STATE_KEY);
    }

    public String getCode()
    {
        return m_code;
    }

    public String getState()
    {
        return m_state;
    }

    @Override
    public boolean isSuccessful()
    {
        return m_isOAuthSucceeded;
    }
}
