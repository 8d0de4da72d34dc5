/*
 * Creates a passphrase-protected string cache for OAuth tokens, stored in a file in the JVM temp
 * directory. The file name joins a fixed prefix, the platform's driver name prefix and the OS user
 * name. The constructor builds the path, wraps a file cache in an encrypted cache built from the
 * settings' passphrase and type_user, and getTokenCache hands out that wrapper.
 */
package com.amazon.impala.hivecommon.utils;

import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.jdbc.utils.DSEncryptionProperties;
import com.amazon.impala.jdbc.utils.DSStringCache;
import com.amazon.impala.jdbc.utils.DSStringEncryptedCache;
import com.amazon.impala.jdbc.utils.DSStringFileCache;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.exceptions.ErrorException;

import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OAuthTokenCache {
  // Set this to true only if user does not want to redact key strings
  private static Boolean DS_DO_NOT_REDACT_KEY_STR_IN_LOG_OR_ERR_MSG = false;

  // Set this to true to redact value strings
  private static Boolean DS_REDACT_VAL_STR_IN_LOG_OR_ERR_MSG = false;
  private static String TEMP_FILE_DIRECTORY_KEY = "java.io.tmpdir";
  /**
   * Separator handed only to the file cache layer.
   */
  private static char DELIMITER_CHAR = ' ';
  private static String CACHE_FILE_NAME_SUFFIX = "OAuth2TokenCache";
  private static final String SYSTEM_CURRENT_USER = "user.name";

  private DSStringEncryptedCache m_cache;

  public OAuthTokenCache(ILogger log, HiveJDBCSettings in_settings, String type_user)
      throws ErrorException {

    String driver_name =
        "Amazon" + in_settings.m_platformVersionUtils.getDriverNamePrefix();

    // Path and FileName
    Pattern pattern = Pattern.compile("[\\\\\\\\/:*?\\\"<>|.]");
    Matcher matcher = pattern.matcher(System.getProperty(SYSTEM_CURRENT_USER));
    // One file per driver prefix and user name, so different users on one machine never share a
    // cache file.
    String cacheFileFullPath =
        Paths.get(System.getProperty(TEMP_FILE_DIRECTORY_KEY))
            .resolve(
                Paths.get(
                    driver_name
                        + "_"
                        + CACHE_FILE_NAME_SUFFIX
                        + "_"
                        + matcher.replaceAll("")))
            .toString();

    DSEncryptionProperties secret =
        new DSEncryptionProperties(
            in_settings.m_tokenCachePassphrase, type_user, log, false);
    // Both layers receive the same two redaction flags; the encrypted layer wraps the file layer,
    // so values pass through it before reaching the file.
    this.m_cache =
        new DSStringEncryptedCache(
            log,
            new DSStringFileCache(
                log,
                cacheFileFullPath,
                DS_DO_NOT_REDACT_KEY_STR_IN_LOG_OR_ERR_MSG,
                DS_REDACT_VAL_STR_IN_LOG_OR_ERR_MSG,
                DELIMITER_CHAR),
            DS_DO_NOT_REDACT_KEY_STR_IN_LOG_OR_ERR_MSG,
            DS_REDACT_VAL_STR_IN_LOG_OR_ERR_MSG,
            secret);
  }

  /**
   * Returns the outer encrypted wrapper rather than the file cache, so callers always go through
   * the layer built with the passphrase.
   */
  public DSStringCache getTokenCache() {
    return m_cache;
  }
}
