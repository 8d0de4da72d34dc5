package com.amazon.impala.hivecommon;

/** Interface for an enum of server versions to allow overriding this enum. 
 * Check if server version is higher than a certain one by its existence in 
 * list of constants. Add a constant whenever a new version needs to be 
 * recognised and support added.
 */
public interface IServerVersion {

  public String AUTO_DETECT = "AUTO";
  public String name();

}
