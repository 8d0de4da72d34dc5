/*
 * Base for parsers of the body a local browser-login server receives: subclasses call
 * parseUrlEncodedFormData on the raw body in their own constructors and report the outcome through
 * isSuccessful. The constructor keeps only the logger; the body is not stored.
 */
package com.amazon.impala.hivecommon.api;

import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public abstract class HiveJDBCBrowserServerResponse {

    public static final String UTF8_STR = "UTF-8";

    protected ILogger m_logger;

    public HiveJDBCBrowserServerResponse(String in_responseBody, ILogger in_logger)
    {
        m_logger = in_logger;
    }

    public abstract boolean isSuccessful();

    /**
     * Splits on '&', keeps only pairs containing '=', takes the key from the text before the first
     * '=' and URL-decodes only the values, so '+' becomes a space. Example:
     * "code=a%20b&flag&x=1=2" gives code "a b" and x "1=2", and flag is dropped. A repeated key
     * keeps its last value.
     */
    protected Map<String, String> parseUrlEncodedFormData(String in_urlEncodedFormData)
    {
        LogUtilities.logFunctionEntrance(m_logger);
        try
        {
            Map<String, String> formData = new HashMap<String, String>();
            for (String pair : in_urlEncodedFormData.split("&"))
            {
                if (pair.contains("="))
                {
                    formData.put(pair.substring(0, pair.indexOf("=")), pair.substring(pair.indexOf("=") + 1));
                }
            }

            for (Map.Entry<String, String> entry : formData.entrySet())
            {
                // A malformed percent escape makes URLDecoder throw IllegalArgumentException,
                // which is not caught here.
                entry.setValue(URLDecoder.decode(entry.getValue(), UTF8_STR));
            }
            return formData;
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException(e);
        }
    }
}
