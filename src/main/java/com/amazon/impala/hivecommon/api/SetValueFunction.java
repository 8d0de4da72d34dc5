package com.amazon.impala.hivecommon.api;

import com.amazon.impala.support.exceptions.ErrorException;

/**
 * Receives the value (a token or an authorization code) that the browser hands to a local web connection.
 */
public interface SetValueFunction
{
    /**
     * Takes the parsed response of the browser.
     *
     * @param response the response; never null.
     * @throws ErrorException if the response is not valid.
     */
    void setValue(HiveJDBCBrowserServerResponse response) throws ErrorException;
}
