package com.amazon.impala.hivecommon.api;

import com.amazon.impala.dsi.core.impl.DSIDriverSingleton;
import com.amazon.impala.dsi.exceptions.OperationCanceledException;
import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.core.CoreUtils;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.amazon.impala.hivecommon.core.HiveJDBCStatement;
import com.amazon.impala.hivecommon.core.QueryProfile;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCExceptionUtils;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.amazon.impala.jdbc.utils.WarningsUtils;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TColumn;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TColumnValue;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchOrientation;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchResultsReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TRowSet;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TSparkArrowResultLink;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TStatusCode;
import com.amazon.impala.jdbc42.internal.apache.thrift.TException;
import com.amazon.impala.jdbc42.internal.apache.thrift.transport.TTransportException;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.WarningCode;
import com.amazon.impala.support.exceptions.DiagState;
import com.amazon.impala.support.exceptions.ErrorException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * HS2Client extends HiveClientBase. This is the HiveServer2 (HS2) client
 * strategy that makes use of HS2 APIs to communicate with HS2 Server.
 */
public class HS2Client extends HiveClientBase<HiveServer2BaseBuffer> implements IHiveHS2BufferFactory {

  public HiveJDBCSettings m_settings;

  protected ILogger m_logger;
  // Client used to communicate with the Hive server.
  protected HS2ClientWrapper m_client;

  protected IWarningListener m_warningListener;

  private BlockingQueue<HiveOperationContext> m_contextQueue;

  private class RetreiveLogRunnable implements Runnable {
    /** Determines if the thread should stop. */
    private AtomicBoolean m_isStopSignaled = new AtomicBoolean(false);

    /** Polls the server logs of the queued operations and writes them to the log. */
    @Override
    public void run() {
      while (true) {
        try {
          while (true) {
            if (Thread.currentThread().isInterrupted()) {
              this.stop();
            }

            if (isStopSignaled()) {
              return;
            }

            while (!m_contextQueue.isEmpty()) {
              HiveOperationContext context = m_contextQueue.poll();
              List<String> logs = getQueryLog(context, true, 0);
              for (String log : logs) {
                LogUtilities.logDebug(log, m_logger);
              }

              if (hasMoreLogs(context)) {
                m_contextQueue.offer(context);
              }

              Thread.sleep(m_settings.m_serverLogsPollInterval);
            }
          }
        } catch (Exception e) {
          if (e instanceof InterruptedException) {
            Thread.currentThread().interrupt();
          }
          ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
              HiveJDBCMessageKey.SERVER_LOGS_ERROR.name(), e.getMessage());
          errorException.initCause(e);
          HiveJDBCExceptionUtils.logException(errorException, m_logger);
          CoreUtils.postWarning(e, m_warningListener, WarningCode.GENERAL_WARNING,
              101, HiveJDBCMessageKey.SERVER_LOGS_ERROR.name(), m_logger,
              WarningsUtils.DO_NOT_SUPPRESS_WARNING_AS_DEBUG_LOG);
        }
      }
    }

    /** Indicates the thread should stop. */
    public void stop() {
      if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
        LogUtilities.logFunctionEntrance(m_logger);
      }
      m_isStopSignaled.set(true);
      m_contextQueue.clear();
    }

    /** @return Whether a signal has been sent to stop the thread */
    public boolean isStopSignaled() {
      return m_isStopSignaled.get();
    }
  }

  private String getErrorMessageForCommLinkFailure(String message, String operation) {
    LogUtilities.logFunctionEntrance(m_logger);
    StringBuffer errorMessage = new StringBuffer();
    errorMessage.append("Error occurred during ").append(operation).append(" operation. ");
    errorMessage.append("Error detail: ").append(message);
    return errorMessage.toString();
  }

  /**
   * Handling for InvalidSessionId Error Exception during GetSchemas, GetColumns, ExecuteStatement.
   * Based on the m_isAutoReconnect flag determine if Re open session is needed or throw comm failure.
   * @param ex : Invalid session Id Error exception
   * @param operation : GetSchemas, GetColumns or ExecuteStatement
   * @param query : underlying SQL query
   * @param errorStatusLength : error status length
   * @return ErrorException
   * @throws ErrorException
   */
  private ErrorException handleInvalidSessionIdErrorException(ErrorException ex, String operation, String query, int errorStatusLength) throws ErrorException {
    ErrorException errorException = null;
    String serverMessage = null;
    int vendorCode = 0;
    String messageKey = null;
    String messageException = null;
    String[] messageParams = null;
    switch(operation) {
    case "GetSchemas":
      if (ex.hasMessageParams() && errorStatusLength == ex.getMessageParams().length) {
        serverMessage = (ex.getMessageParams()[errorStatusLength - 1]);
        vendorCode = Integer.parseInt(ex.getMessageParams()[1]);
      }
      messageKey = HiveJDBCMessageKey.HIVE_METADATA_SCHEMA_ERR.name();
      messageException = "Schema Metadata Error";
      break;
    case "GetColumns":
      if (ex.hasMessageParams() && errorStatusLength == ex.getMessageParams().length) {
        serverMessage = (ex.getMessageParams()[errorStatusLength - 1]);
        vendorCode = Integer.parseInt(ex.getMessageParams()[1]);
      }
      messageKey = HiveJDBCMessageKey.GETCOLUMNS_API_CALL_ERR.name();
      messageParams = new String[] { Integer.toString(vendorCode), serverMessage };
      break;
    case "ExecuteStatement":
      if (ex.hasMessageParams() && errorStatusLength == ex.getMessageParams().length) {
        serverMessage = (ex.getMessageParams()[errorStatusLength - 1]);
        vendorCode = Integer.parseInt(ex.getMessageParams()[0]);
      }
      messageKey = HiveJDBCMessageKey.HIVE_QUERY_EXE_ERR_FROM_SERVER.name();
      messageParams = new String[] { Integer.toString(vendorCode), "HY000", query, serverMessage };
      break;
    }
    ex.loadMessage(DSIDriverSingleton.getInstance().getMessageSource(), DSIDriverSingleton.getInstance().getLocale());
    if (ex.hasMessageParams() && errorStatusLength == ex.getMessageParams().length &&
        ex.getMessageParams()[errorStatusLength - 1].contains("Invalid session id")) {
      if (m_settings.m_isAutoReconnect) {
        reopenSession();
        if ("GetSchemas" == operation) {
          errorException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(messageKey, messageException);
        } else {
          errorException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(messageKey, messageParams);
        }
      } else {
        errorException = new ErrorException(DiagState.DIAG_COMM_LINK_FAILURE, "08S01",
            getErrorMessageForCommLinkFailure(serverMessage, operation), vendorCode, -1, -1);
      }
      errorException.initCause(ex);
      return errorException;
    } else {
      return ex;
    }
  }

  /**
   * Posts an error/exception to warning listener
   * @param ex The exception to post.
   */
  private void postGeneralWarning(Exception ex) {
    LogUtilities.logFunctionEntrance(m_logger);
    CoreUtils.postWarning(ex, m_warningListener, WarningCode.GENERAL_WARNING, 101,
        ex.getLocalizedMessage(), m_logger, WarningsUtils.DO_NOT_SUPPRESS_WARNING_AS_DEBUG_LOG);
  }

  /**
   * Handling for InvalidSessionId Error Exception. Close session and open session.
   * @throws ErrorException
   */
  private void reopenSession() throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger);
    closeSession();
    openSession();
  }

  /**
   * Checks and calls reopen session if Invalid session error
   * @param ex: Exception
   * @param errorStatusLength: length of error status
   * @throws ErrorException
   */
  private void reopenSessionOnInvalidSessionIdError(Exception ex, int errorStatusLength) throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger);
    if (((ErrorException) ex).hasMessageParams() && errorStatusLength == ((ErrorException) ex).getMessageParams().length &&
        ((ErrorException) ex).getMessageParams()[errorStatusLength - 1].contains("Invalid session id")) {
      if (m_settings.m_isAutoReconnect) {
        reopenSession();
      }
    }
  }

  @Override
  public List<String> getQueryLog(HiveOperationContext context, boolean fetchNext, int maxRows) throws ErrorException {
    if (context == null){
      return Collections.emptyList();
    }
    if (context.isCanceled()) {
      throw new OperationCanceledException(101, HiveJDBCMessageKey.HIVE_OP_CANCEL.name());
    }

    try {
      TFetchResultsReq request = new TFetchResultsReq(context.getOperationHandle(),
          fetchNext ? TFetchOrientation.FETCH_NEXT : TFetchOrientation.FETCH_FIRST, maxRows);
      request.setFetchType((short) 1);
      context.queryLogResultsResp = m_client.FetchResults(request);
    } catch (TException e) {
      closeOperation(context);
      ErrorException errorException;

      if (e instanceof TTransportException) {
        errorException = handleTTransportException((TTransportException) e, "FetchResults for query \""
            + CoreUtils.redactQuery(context.m_operation, m_settings) + "\"");
      } else {
        errorException =
            HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.HIVE_ROW_FETCHING_ERR.name(),
                e.getMessage());
        errorException.initCause(e);
      }
      throw errorException;
    }

    TStatusCode statusCode = context.queryLogResultsResp.getStatus().getStatusCode();

    List<String> queryLog = new ArrayList<>();
    if ((TStatusCode.SUCCESS_STATUS == statusCode || TStatusCode.SUCCESS_WITH_INFO_STATUS == statusCode)) {
      if (context.queryLogResultsResp != null && context.queryLogResultsResp.isSetResults()) {
        TRowSet results = context.queryLogResultsResp.getResults();
        if (results.getRowsSize() > 0) {
          for (int row = 0; row < results.getRowsSize(); ++row) {
            List<TColumnValue> values = results.getRows().get(row).getColVals();
            for (int col = 0; col < values.size(); ++col) {
              queryLog.add(values.get(col).getStringVal().getValue());
            }
          }
        } else if (results.getColumns() != null && results.getColumns().size() > 0) {
          for (int col = 0; col < results.getColumns().size(); ++col) {
            List<String> values = results.getColumns().get(col).getStringVal()
                .getValues();
            for (int row = 0; row < values.size(); ++row) {
              queryLog.add(values.get(row));
            }
          }
        }
      }
    }

    return queryLog;
  }

  @Override
  public boolean hasMoreLogs(HiveOperationContext context) {
    boolean hasMoreLogs = false;

    if (context == null) {
      return true;
    }
    
    if (null == context.queryLogResultsResp) {
      return true;
    }

    if (null == context.queryLogResultsResp.getResults()) {
      return hasMoreLogs;
    }

    int numRows = getNumRows(context.queryLogResultsResp.getResults(), m_logger);
    int rowsFetched = 0;
    if (!context.queryLogResultsResp.getResults().isSetResultLinks()) {
      hasMoreLogs = rowsFetched < numRows;
    } else {
      int numRowLinks = 0;
      for (TSparkArrowResultLink resultLink :
          context.queryLogResultsResp.getResults().getResultLinks()) {
        numRowLinks += resultLink.getRowCount();
        if (numRowLinks > rowsFetched) {
          break;
        }
      }
      hasMoreLogs = rowsFetched < numRowLinks;
    }

    if (correctHasMoreRowsResult()) {
      hasMoreLogs = context.queryLogResultsResp.isHasMoreRows();
    }

    return hasMoreLogs;
  }

  /**
   * Gets the number of rows in the given {@link TRowSet}
   * @param rowSet the row set to count
   * @param logger the logger to use
   * @return the number of rows
   */
  private int getNumRows(TRowSet rowSet, ILogger logger) {
    LogUtilities.logFunctionEntrance(logger);
    int rows = 0;
    if (rowSet.getRowsSize() > 0) { // use Rows
      rows = rowSet.getRowsSize();
    } else if (rowSet.getColumns() != null && rowSet.getColumns().size() > 0) {
      TColumn column = rowSet.getColumns().get(0); // get first col
      if (column.isSetBinaryVal()) {
        rows = column.getBinaryVal().getValuesSize();
      } else if (column.isSetBoolVal()) {
        rows = column.getBoolVal().getValuesSize();
      } else if (column.isSetByteVal()) {
        rows = column.getByteVal().getValuesSize();
      } else if (column.isSetDoubleVal()) {
        rows = column.getDoubleVal().getValuesSize();
      } else if (column.isSetI16Val()) {
        rows = column.getI16Val().getValuesSize();
      } else if (column.isSetI32Val()) {
        rows = column.getI32Val().getValuesSize();
      } else if (column.isSetI64Val()) {
        rows = column.getI64Val().getValuesSize();
      } else {
        rows = column.getStringVal().getValuesSize();
      }
    }
    return rows;
  }

  public void storeQueryId(HiveOperationContext context, HiveJDBCStatement hiveStatement) {
    // Get operationId
    byte[] guid = context.getOperationHandle().getOperationId().getGuid();
    String opType = context.getOperationHandle().getOperationType().toString();
    ByteBuffer buffer = ByteBuffer.wrap(guid);
    long mostSigBits = buffer.getLong();
    long leastSigBits = buffer.getLong();
    String operationId = new UUID(mostSigBits, leastSigBits).toString();
    LogUtilities.logDebug(String.format("The operation ID is %S", operationId), m_logger);

    // Reset the lists when a new statement is executed
    if (null != hiveStatement) {
      if (null ==  hiveStatement.m_queryIds || opType.equals(QueryProfile.QueryTypes.EXECUTE_STATEMENT)) {
        hiveStatement.m_queryIds = new LinkedList<String>();
      }
      hiveStatement.m_queryIds.addLast(operationId);
      if (hiveStatement.m_queryIds.size() > m_settings.m_queryIDLimit) {
        hiveStatement.m_queryIds.removeFirst();
      }
      if (null ==  hiveStatement.m_opTypes || opType.equals(QueryProfile.QueryTypes.EXECUTE_STATEMENT)) {
        hiveStatement.m_opTypes = new LinkedList<String>();
      }
      hiveStatement.m_opTypes.addLast(opType);
      if (hiveStatement.m_opTypes.size() > m_settings.m_queryIDLimit) {
        hiveStatement.m_opTypes.removeFirst();
      }
    }
  }

  /**
   * Encloses handleFetchResultsRequest with common exception handling
   * @param rowsetBuffer the buffer to fill with the fetched rows
   * @param context the operation to fetch from
   * @throws ErrorException
   */
  private void handleFetchResultsRequestInternal(RowsetBuffer<HiveServer2BaseBuffer> rowsetBuffer, HiveOperationContext context) throws ErrorException {
    try {
      handleFetchResultsRequest(rowsetBuffer, context);
    } catch (TException e) {
      closeOperation(context);
      ErrorException errorException;
      if (e instanceof TTransportException) {
        errorException = handleTTransportException((TTransportException) e,
            "FetchResults for query \"" + CoreUtils.redactQuery(context.m_operation, m_settings) + "\"");
      } else {
        errorException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
            HiveJDBCMessageKey.HIVE_ROW_FETCHING_ERR.name(), e.getMessage());
        errorException.initCause(e);
      }
      throw errorException;
    } catch (Throwable e) {
      closeOperation(context);
      ErrorException ee = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
          HiveJDBCMessageKey.HIVE_ROW_FETCHING_ERR.name(), e.getMessage());
      ee.initCause(e);
      throw ee;
    }
  }
}
