/*
 * Holds the Thrift response of a GetColumns call with the connection settings, and exposes that
 * response's operation handle through the HiveOperationContext override.
 */
package com.amazon.impala.hivecommon.api;

import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetColumnsResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TOperationHandle;

/**
 * Helper class to store HiveServer2 (Hive DataBase) column related information.
 */
public class HiveColumnContext extends HiveOperationContext {
  private static final String OPERATION_NAME = "GetColumns";
  public TGetColumnsResp resp = null;

  /**
   * Constructor.
   */
  public HiveColumnContext(HiveJDBCSettings conn, TGetColumnsResp response) {
    super(conn);
    resp = response;
    m_settings = conn;
    m_operation = OPERATION_NAME;
  }

  @Override
  public TOperationHandle getOperationHandle() {
    // resp is public and reassignable; if it is null, this call throws NullPointerException.
    return resp.getOperationHandle();
  }
}
