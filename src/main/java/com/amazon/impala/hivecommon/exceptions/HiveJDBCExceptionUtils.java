/*
 * Loads the localized message into every ErrorException along an exception's cause chain, using
 * the driver singleton's message source and locale, then logs the outer exception as a warning.
 */
package com.amazon.impala.hivecommon.exceptions;

import com.amazon.impala.dsi.core.impl.DSIDriverSingleton;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * Hive JDBC exception utils
 */
public class HiveJDBCExceptionUtils {
  
  // logging exception and its cause if any
  public static void logException(Exception ex, ILogger log) {
    Exception chkException = ex;
    while (null != chkException) {
      if (chkException instanceof ErrorException){
        ((ErrorException)chkException).loadMessage(
            DSIDriverSingleton.getInstance().getMessageSource(), DSIDriverSingleton.getInstance().getLocale());
      }
      // Only causes that are Exception subclasses are followed, so an Error cause or a missing
      // cause ends the walk.
      if (null != chkException.getCause() && chkException.getCause() instanceof Exception) {
        chkException = ((Exception)chkException.getCause());
      } else {
        chkException = null;
      }
    }
    
    // Logs the original exception, not the last cause reached.
    LogUtilities.logWarning(ex, log);  
  }
  
}
