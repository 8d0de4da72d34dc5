package com.amazon.impala.hivecommon;

public enum KrbAuthType {

  /**
   * Auto Detect means the driver will try to use the Native method first, and
   * if that is not supported it will fall back to JAAS
   */
  AUTO_DETECT,

  /**
   * JAAS indicates the driver will always login with JAAS to Kerberos
   */
  JAAS,

  /**
   * TICKET_CACHE will perform JAAS authentication but skip the login step if
   * the user has kerberos ticket in ticket cache.
   */
  TICKET_CACHE,

  /**
   * NATIVE_GSSAPI indicates the driver will always login with native
   * Kerberos
   */
  NATIVE_GSSAPI;


}
