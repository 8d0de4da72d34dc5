/*
 * Enumerates the three service discovery modes a setting can select.
 */
package com.amazon.impala.hivecommon;

public enum ServiceDiscoveryMode {
  NO_SERVICE_DISCOVERY,
  AOSS,
  ZOOKEEPER;
}
