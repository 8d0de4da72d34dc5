/*
 * Names the two HiveServer generations a connection can target.
 */
package com.amazon.impala.hivecommon;

public enum HiveServerType {
    HiveServer1,
    HiveServer2
}
