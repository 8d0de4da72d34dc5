/*
 * Holds the default retry settings for one retry type, identified by m_httpRetryTypeKey, plus a
 * set of property names that have been switched off. disableProperty adds a name to that set, and
 * getAllKeyPostfixes and isPropertyEnabled both read it. Disabling should therefore happen before
 * the postfixes are collected.
 */
package com.amazon.impala.hivecommon;

import java.util.ArrayList;

public class HttpRetryType {

  public static final String TIMEOUT_KEY = "Timeout";
  public static final String MAX_RETRY_TIME_KEY = "MaxRetryTime";
  public static final String MIN_RETRY_INTEVAL_KEY = "MinRetryInterval";
  public static final String INCREASE_RETRY_INTEVAL_AFTER_EACH_RETRY_KEY = "IncreaseRetryIntervalAfterEachRetry";
  public static final String OVERRIDE_RETRY_AFTER_TIME_KEY = "OverrideRetryAfterTime";
  public static final String CODE_RANGES_KEY = "CodeRanges";

  public String m_httpRetryTypeKey;
  public int m_defaultTimeout;
  public int m_defaultMinRetryInterval;
  public boolean m_defaultIncreaseRetryIntervalAfterEachRetry;
  public boolean m_defaultOverrideRetryAfterTime;
  public int m_defaultMaxRetryTime;
  public WholeNumberIntervalList m_defaultCodeRanges;
  public ArrayList<String> m_defaultNonRetryApiList;
  public ArrayList<String> m_defaultNonRetryQueryList;
  /**
   * Names matched against the *_KEY constants; duplicates are harmless because the set is only
   * read with contains.
   */
  public ArrayList<String> m_disabledProperties;

  /**
   * The parameter order (max retry time, min interval, timeout) differs from the field order, so
   * check positions when calling; the lists and interval object are stored as given, not copied.
   */
  public HttpRetryType(String httpRetryTypeKey,
                       int defaultMaxRetryTime,
                       int defaultMinRetryInterval,
                       int defaultTimeout,
                       boolean defaultIncreaseRetryIntervalAfterEachRetry,
                       boolean defaultOverrideRetryAfterTime,
                       WholeNumberIntervalList defaultCodeRanges,
                       ArrayList<String> defaultNonRetryApiList,
                       ArrayList<String> defaultNonRetryQueryList) {
    m_httpRetryTypeKey = httpRetryTypeKey;
    m_defaultTimeout = defaultTimeout;
    m_defaultMinRetryInterval = defaultMinRetryInterval;
    m_defaultIncreaseRetryIntervalAfterEachRetry = defaultIncreaseRetryIntervalAfterEachRetry;
    m_defaultMaxRetryTime = defaultMaxRetryTime;
    m_defaultOverrideRetryAfterTime = defaultOverrideRetryAfterTime;
    m_defaultCodeRanges = defaultCodeRanges;
    m_defaultNonRetryApiList = defaultNonRetryApiList;
    m_defaultNonRetryQueryList = defaultNonRetryQueryList;
    m_disabledProperties = new ArrayList<String>();
  }

  public void disableProperty(String propertyKey) {
    m_disabledProperties.add(propertyKey);
  }

  /**
   * Builds a fresh list on each call in a fixed order (Timeout, MaxRetryTime, MinRetryInterval,
   * IncreaseRetryIntervalAfterEachRetry, OverrideRetryAfterTime, CodeRanges), skipping disabled
   * ones; for example, after disableProperty("CodeRanges") only the first five are returned.
   */
  public ArrayList<String> getAllKeyPostfixes() {
    ArrayList<String> keyPostfixes = new ArrayList<String>();
    if(!m_disabledProperties.contains(TIMEOUT_KEY)) {
      keyPostfixes.add(TIMEOUT_KEY);
    }
    if(!m_disabledProperties.contains(MAX_RETRY_TIME_KEY)) {
      keyPostfixes.add(MAX_RETRY_TIME_KEY);
    }
    if(!m_disabledProperties.contains(MIN_RETRY_INTEVAL_KEY)) {
      keyPostfixes.add(MIN_RETRY_INTEVAL_KEY);
    }
    if(!m_disabledProperties.contains(INCREASE_RETRY_INTEVAL_AFTER_EACH_RETRY_KEY)) {
      keyPostfixes.add(INCREASE_RETRY_INTEVAL_AFTER_EACH_RETRY_KEY);
    }
    if(!m_disabledProperties.contains(OVERRIDE_RETRY_AFTER_TIME_KEY)) {
      keyPostfixes.add(OVERRIDE_RETRY_AFTER_TIME_KEY);
    }
    if(!m_disabledProperties.contains(CODE_RANGES_KEY)) {
      keyPostfixes.add(CODE_RANGES_KEY);
    }
    return keyPostfixes;
  }

  /**
   * Any name not disabled counts as enabled, including names that are not among the key constants.
   */
  public boolean isPropertyEnabled(String property) {
    return !m_disabledProperties.contains(property);
  }

}
