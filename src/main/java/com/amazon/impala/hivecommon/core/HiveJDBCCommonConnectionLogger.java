/*
 * Extends the driver logger so that warnings can be logged at debug level instead, depending on
 * the settings registered with it. Until RegisterSettings supplies settings, every warning is
 * logged as a warning.
 */
package com.amazon.impala.hivecommon.core;

import com.amazon.impala.dsi.core.impl.DSILogger;
import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.support.LogLevel;

public class HiveJDBCCommonConnectionLogger extends DSILogger {
  private HiveJDBCSettings m_settings = null;
  public HiveJDBCCommonConnectionLogger(String in_key) {
    super(in_key);
  }
  
  public HiveJDBCCommonConnectionLogger(String in_key, LogLevel level) {
    super(in_key, level);
  }

  public HiveJDBCCommonConnectionLogger(String in_key, LogLevel level, String path_in, String name_in) {
    super(in_key, level, path_in, name_in);
  }
  
  @Override
  public void logWarning(String sourceClass, String sourceMethod, String errorCode, String message) {
  	// When the settings flag is set, this four-argument warning is written as a debug entry;
  	// otherwise it goes to the normal warning path.
  	if (m_settings != null && m_settings.m_suppressWarningsAsDebugLog == true) {
  		super.logDebug(sourceClass, sourceMethod, errorCode, message);
  	}
  	else {
  		super.logWarning(sourceClass, sourceMethod, errorCode, message);
  	}
  }
  
  /**
   * Storing null here restores normal warning logging.
   */
  public void RegisterSettings(HiveJDBCSettings in_settings) {
    m_settings = in_settings;
  }

}
