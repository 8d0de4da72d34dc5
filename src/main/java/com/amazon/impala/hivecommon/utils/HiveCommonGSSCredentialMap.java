/*
 * Process-wide registry that hands out generated string keys for GSS credentials and looks them up
 * again, with every access synchronized on the one map.
 */
package com.amazon.impala.hivecommon.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.ietf.jgss.GSSCredential;

/**
 * Holds user GSS credentials keyed by generated IDs.
 */
public class HiveCommonGSSCredentialMap {

  private static Map<String, GSSCredential> s_userGSSCredentials = new HashMap<String, GSSCredential>();
  /**
   * Starts at 0, so the first key is "1"; it only grows, so keys are not reused after remove.
   */
  private static int s_userGSSCredentialID = 0;

  public static GSSCredential get(String gssCredentialKey) {
    GSSCredential retval = null;
    synchronized (s_userGSSCredentials) {
      // Keys are upper-cased with the English locale on every access, so lookups ignore case; an
      // unknown key yields null.
      retval = s_userGSSCredentials.get(gssCredentialKey.toUpperCase(Locale.ENGLISH));
    }
    return retval;
  }

  public static String put(GSSCredential gssCredential) {
    String retval = "";
    synchronized (s_userGSSCredentials) {
      // Increment and insert happen under the same lock, so two concurrent puts never get the same
      // key.
      s_userGSSCredentialID++;
      retval = String.valueOf(s_userGSSCredentialID);
      s_userGSSCredentials.put(retval.toUpperCase(Locale.ENGLISH), gssCredential);
    }
    return retval;
  }

  public static void remove(String gssCredentialKey) {
    synchronized (s_userGSSCredentials) {
      s_userGSSCredentials.remove(gssCredentialKey.toUpperCase(Locale.ENGLISH));
    }
  }
}
