package com.amazon.impala.hivecommon;

import com.amazon.impala.hivecommon.dataengine.HiveJDBCQueryAnalyserUtils;
import com.amazon.impala.hivecommon.exceptions.TEHttpRetryException;
import com.amazon.impala.jdbc.utils.ParseQueryUtils;
import com.amazon.impala.jdbc42.internal.apache.thrift.transport.TTransportException;

import java.util.ArrayList;
import java.util.Locale;

/**
 * This implements the logic for http retry.
 */
public class HttpRetrySettings {

  public static final int DEFAULT_UNSET_RETRY_AFTER_VAL = -1;

  public int m_timeoutCounter = 0;
  public int m_retryTimeCounter = 0;

  // The total number of seconds that may be spent waiting between retries
  public int m_timeout = -1;
  // The wait time between retries, in seconds
  public int m_minRetryInterval;
  // If True, on retry, the wait time is current retry times minRetryInterval
  public boolean m_increaseRetryIntervalAfterEachRetry;
  // Use this instead of server suggested retry after count when retrying
  public boolean m_overrideRetryAfterTime = false;
  // The maximum number of retries
  public int m_maxRetryTime = -1;
  // Can be configured to enable or disable retry
  public boolean m_enableRetry;

  // The error code ranges to apply retry logic to
  public WholeNumberIntervalList m_codeRanges;
  // APIs that are never retried
  public ArrayList<String> m_nonRetryApiList;
  public ArrayList<String> m_nonRetryQueryList;
  public HttpRetryType m_httpRetryType;

  public HttpRetrySettings(HttpRetryType httpRetryType) {
    m_enableRetry = true;
    m_httpRetryType = httpRetryType;
    m_maxRetryTime = httpRetryType.m_defaultMaxRetryTime;
    m_minRetryInterval = httpRetryType.m_defaultMinRetryInterval;
    m_timeout = httpRetryType.m_defaultTimeout;
    m_overrideRetryAfterTime = httpRetryType.m_defaultOverrideRetryAfterTime;
    m_increaseRetryIntervalAfterEachRetry = httpRetryType.m_defaultIncreaseRetryIntervalAfterEachRetry;
    m_codeRanges = httpRetryType.m_defaultCodeRanges;
    m_nonRetryApiList = httpRetryType.m_defaultNonRetryApiList;
    m_nonRetryQueryList = httpRetryType.m_defaultNonRetryQueryList;
  }

  public void reset(){
    m_timeoutCounter = 0;
    m_retryTimeCounter = 0;
  }

  public boolean shouldRetry(String api, String query, TEHttpRetryException httpRetriableException) throws TTransportException {
    boolean ret = false;
    if(m_enableRetry) {
      if(shouldRetryWithHttpCode(api, query, httpRetriableException.errorCode)
          && (m_timeout >= 0
          || m_maxRetryTime >= 0)) {
        if(m_timeout > 0 && m_timeoutCounter >= m_timeout) {
          String exceptionString = m_httpRetryType.m_httpRetryTypeKey + " timeout of " + m_timeout + " seconds has been hit.";
          exceptionString += " Configure these values with " + m_httpRetryType.m_httpRetryTypeKey + " and " + m_httpRetryType.m_httpRetryTypeKey + HttpRetryType.TIMEOUT_KEY + ".";
          exceptionString += " Error from server: ";
          exceptionString += httpRetriableException.getMessage();
          throw new TTransportException(exceptionString);
        }
        if(m_maxRetryTime > 0 && m_retryTimeCounter >= m_maxRetryTime){
          String exceptionString = m_httpRetryType.m_httpRetryTypeKey + " max retry time of " + m_maxRetryTime + " has been hit.";
          exceptionString += " Configure these values with " + m_httpRetryType.m_httpRetryTypeKey + " and " + m_httpRetryType.m_httpRetryTypeKey + HttpRetryType.MAX_RETRY_TIME_KEY + ".";
          exceptionString += " Error from server: ";
          exceptionString += httpRetriableException.getMessage();
          throw new TTransportException(exceptionString);
        }

        int sleepTime = m_minRetryInterval;
        if(m_overrideRetryAfterTime) {
          if(m_increaseRetryIntervalAfterEachRetry) {
            sleepTime = m_minRetryInterval * (1 + m_retryTimeCounter);
          }
        } else if(DEFAULT_UNSET_RETRY_AFTER_VAL == httpRetriableException.retryAfterTime) {
          throw new TTransportException("HTTP retry after response received with no Retry-After header, "
              + "error: " + httpRetriableException.getMessage());
        } else {
          sleepTime = httpRetriableException.retryAfterTime;
        }

        try {
          Thread.sleep(sleepTime * 1000L);
        } catch (InterruptedException e) {
          throw new TTransportException("Thread interrupted while waiting for retry: " +
              e.getMessage() + "\nEarlier response from server: " );
        }
        m_timeoutCounter += sleepTime;
        m_retryTimeCounter++;

        // This should be reset for the next retry
        httpRetriableException.retryAfterTime = DEFAULT_UNSET_RETRY_AFTER_VAL;

        ret = true;
      }
    }

    return ret;
  }

  public boolean shouldRetryWithHttpCode(String api, String query, int httpCode) {
    // Never retry an API that is in the non-retriable API list
    if(null != m_nonRetryApiList && m_nonRetryApiList.contains(api)) {
      return false;
    }

    // If there is a list of non-retriable query specified, then only retry if the query isn't starting with non-retriable query.
    if(api.equals("ExecuteStatement") && m_nonRetryQueryList != null && query != null) {
      query = ParseQueryUtils.parseCommentsOnSingleQuery(query.trim()).toUpperCase(Locale.ENGLISH);
      if (query.startsWith("WITH")) {
        query = HiveJDBCQueryAnalyserUtils.removeWithExpression(query);
      }

      // Count the leading parentheses and whitespace
      int offset = 0;
      for(int i = 0; i < query.length(); i++) {
        char c = query.charAt(i);
        if ('(' == c || Character.isWhitespace(c)) {
          ++offset;
        } else {
          break;
        }
      }
      for(String nonRetryQuery : m_nonRetryQueryList) {
        if (query.startsWith(nonRetryQuery.toUpperCase(Locale.ENGLISH))) {
          return false;
        }
      }
    }

    // Finally, apply the allowed code ranges (codeRanges)
    return m_codeRanges.IsNumberInIntervals(httpCode);
  }
}
