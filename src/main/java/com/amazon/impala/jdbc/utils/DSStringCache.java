/*
 * Base type for caches that map string keys to string values, each with an expiry. It stores the
 * logger and two flags that tell subclasses whether keys and values are to be redacted from logs
 * and error messages.
 */
package com.amazon.impala.jdbc.utils;

import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;

public abstract class  DSStringCache {
     
    protected ILogger m_logger;
    protected boolean m_isRedactKeyInLogAndErrMsg;
    protected boolean m_isRedactValInLogAndErrMsg;

    /**
     * Package-private, so subclasses must be in this package.
     */
    DSStringCache(ILogger log, boolean isRedactKeyInLogAndErrMsg, 
        boolean isRedactValInLogAndErrMsg) {
        LogUtilities.logFunctionEntrance(log);
        this.m_logger = log;
        this.m_isRedactKeyInLogAndErrMsg = isRedactKeyInLogAndErrMsg;
        this.m_isRedactValInLogAndErrMsg = isRedactValInLogAndErrMsg;
    }

    public abstract  String getValue(String key) throws ErrorException;
    public abstract long getExpiry(String key) throws ErrorException;
    public abstract boolean setValue(String key, String value, long expiry) throws ErrorException;
}
