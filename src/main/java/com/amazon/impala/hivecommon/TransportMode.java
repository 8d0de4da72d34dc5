package com.amazon.impala.hivecommon;

public enum TransportMode {

  /**
   * BINARY indicates plain binary transport.
   */
  BINARY,

  /**
   * SASL indicates SASL over binary.
   */
  SASL,

  /**
   * HTTP indicates HTTP transport.
   */
  HTTP
}
