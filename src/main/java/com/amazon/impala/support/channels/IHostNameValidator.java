/*
 * Contract for turning on certificate hostname checking on an SSL engine, failing with
 * ErrorException.
 */
package com.amazon.impala.support.channels;

import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.exceptions.ErrorException;

import javax.net.ssl.SSLEngine;

public interface IHostNameValidator
{
    public void enableHostnameValidation(SSLEngine engine, ILogger logger) throws ErrorException;
}
