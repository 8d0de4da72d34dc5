package com.amazon.impala.hivecommon.utils;

import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.api.HiveOperationContext;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TColumn;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TProtocolVersion;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TRowSet;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;

/*
 * Helper Class for HS2Client, holds utility functions used by HS2Client.
 */
public class HiveHS2ClientUtils {

  /*
   * Returns true if server returns correct hasMoreRows results.
   *
   * Servers that support Spark CLI protocol version 1 or higher correctly return
   * hasMoreRows values. Impala also returns correct values.
   */
  public static boolean correctHasMoreRowsResult(HiveJDBCSettings in_settings, ILogger logger) {
    LogUtilities.logFunctionEntrance(logger);

    // If the setting is provided, return the provided value
    if (null != in_settings.m_isServerReturnsCorrectHasMoreRows) {
      return in_settings.m_isServerReturnsCorrectHasMoreRows;
    }
    return (TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V1.getValue()
        <= in_settings.m_openSessionResp.getServerProtocolVersion().getValue())
        || in_settings.m_connDBType.equalsIgnoreCase("Impala");
  }

  /*
   * Returns number of rows in set object.
   */
  public static int getNumRows(TRowSet rows, ILogger logger) {
    LogUtilities.logFunctionEntrance(logger);

    int numRows = 0;

    // row-based result set
    if (rows.getRowsSize() > 0) {
      numRows = rows.getRowsSize();
    }
    // column-based result set
    else if (rows.getColumnsSize() > 0) {
      TColumn col = rows.getColumns().get(0);
      if (col.isSetBinaryVal()) {
        numRows = col.getBinaryVal().getValuesSize();
      } else if (col.isSetBoolVal()) {
        numRows = col.getBoolVal().getValuesSize();
      } else if (col.isSetByteVal()) {
        numRows = col.getByteVal().getValuesSize();
      } else if (col.isSetDoubleVal()) {
        numRows = col.getDoubleVal().getValuesSize();
      } else if (col.isSetI16Val()) {
        numRows = col.getI16Val().getValuesSize();
      } else if (col.isSetI32Val()) {
        numRows = col.getI32Val().getValuesSize();
      } else if (col.isSetI64Val()) {
        numRows = col.getI64Val().getValuesSize();
      } else {
        numRows = col.getStringVal().getValuesSize();
      }
    }

    return numRows;
  }

  public static void logOperationHandle(HiveOperationContext context, ILogger logger) {
    try {
      LogUtilities.logDebug("Operation handle: "
          + (context.getOperationHandle().getOperationId().toString()), logger);
    } catch (NullPointerException e) {
      // just eat the exception as there is no op ID yet
    }
  }
}
