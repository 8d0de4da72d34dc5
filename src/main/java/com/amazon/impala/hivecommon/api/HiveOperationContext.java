package com.amazon.impala.hivecommon.api;

import com.amazon.impala.dsi.dataengine.utilities.ColumnMetadata;
import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.core.HiveJDBCStatement;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TColumnDesc;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TExecuteStatementResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchResultsReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchResultsResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetResultSetMetadataReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetResultSetMetadataResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TOperationHandle;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TSparkDirectResults;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class HiveOperationContext {

    public TExecuteStatementResp m_executeResponse = null;

    private static final long HC_ROW_COUNT_UNKNOWN = -1;

    static final boolean HC_DEFAULT_HAS_ROWCOUNT_RESULT = false;

    public TFetchResultsReq m_fetchResultsReq = null;
    public short[] m_columnTypes = null;

    // This is to keep track if the statement has a open operation.
    // This should only be used in the SimbaStatement's exceptionCleanup().
    // Need to make sure this value is set atomically.
    public boolean m_hasOpenOperation = false;

    public AtomicBoolean m_isManualCanceled = new AtomicBoolean(false);

    // Backend fetch error.
    public Throwable m_backgroundFetcherError = null;

    // set before/after calling this type of statement's cancel process.
    // or calling statements like: executeDirect or executeBatchDirectWithoutSCC,
    // which will block for waiting canceled statement to complete (call processCloseResp
    // to release the allocated socket, etc)
    public Semaphore m_fetchEndSemaphore = new Semaphore(0);

    // Foreground thread ID (i.e the thread that started the execution)
    public long m_foregroundThreadID = -1;
    // Background fetch thread ID
    public long m_backgroundThreadID = -1;

    // Start time when start to the fetch
    public long m_startTime = 0;
    // Maximum time allow for startFetchProcess to run
    public long m_timeoutVal = 0;

    // Operation that is executed, used as part of error message
    public String m_operation = null;

    // This is needed for metadata functions
    public ArrayList<ColumnMetadata> m_sencolumns = null;

    // Is the operation over. Used in calculating number of affected rows
    public boolean m_isExecutionComplete = false;

    // Does the current fetch has more rows.
    // Value is set by tHiveServer2Response.getHasMoreRows()
    // This flag is checked in TFetchResultsReq during fetch
    public boolean m_serverHasMoreRows = true;

    //Did we get responses in TExecuteStmtResponse.directResults for DAS
    public boolean m_hasDROperationStatusResp = false;
    public boolean m_hasDRGetRsmdResp = false;
    public boolean m_hasDRFetchResp = false;
    public boolean m_hasDRCloseOpResp = false;

    public boolean m_isLz4Compressed = false;

    public TSparkDirectResults m_directResults = null;

    public boolean m_hasArrowResults = false;

    public List<TColumnDesc> m_rsMdColumns = null;

    // /////////////////////////
    // ResultSet implementation
    // /////////////////////////
    public HiveJDBCStatement m_statement; // Statement that owns this resultset
    public int m_fetchSize = 0;
    // Only get set if the server retrieves the number of rows
    // otherwise set it to -1
    public long m_rowCount = HC_ROW_COUNT_UNKNOWN;
    public boolean m_hasRowcountResult = HC_DEFAULT_HAS_ROWCOUNT_RESULT;
    // This is to keep track on current result set's startRowOffset
    // it gets updated after every fetch request and
    // it is updated with the assumption the fetch request gets executed
    // completely by server.
    public long m_driverSideStartRowOffset;

    public HiveJDBCSettings m_settings;

    public boolean m_isServerReturnedResultLinks = false;

    public boolean m_heartbeatRegistered = false;

    public TGetResultSetMetadataReq m_RsMdReq;
    public TGetResultSetMetadataResp m_RsMdResp;

    public HiveMultiSocketFetchContext m_multiSocketFetchCtx;

    public TFetchResultsResp queryLogResultsResp;

    public HiveOperationContext(final HiveJDBCSettings settings) {
        m_settings = settings;
        m_multiSocketFetchCtx = new HiveMultiSocketFetchContext();
    }

	// /////////////////////////////////////////////
	// Logger Implementation
	// /////////////////////////////////////////////

	public ILogger getLogger() {
        if (null != m_statement) {
            return m_statement.getLog();
        }

        return null;
	}

	// /////////////////////////////////////////////
	// CancelChecker Implementation
	// /////////////////////////////////////////////

	public HiveJDBCStatement getStatement() {
		return m_statement;
	}

	public boolean isCanceled() {
        if (null != m_statement) {
            return m_statement.isCanceled();
        }
        return false;
	}

	public void setStatement(final HiveJDBCStatement statement) {
		m_statement = statement;
	}

	// /////////////////////////////////////////////
	// Other methods
	// /////////////////////////////////////////////

	protected void handleDirectResultsResp(
            final ILogger logger,
            final TSparkDirectResults directResults)
                throws ErrorException {
        LogUtilities.logFunctionEntrance(logger);

        m_directResults = directResults;

        m_hasDROperationStatusResp = m_directResults.isSetOperationStatus();
        m_hasDRGetRsmdResp = m_directResults.isSetResultSetMetadata();
        m_hasDRFetchResp = m_directResults.isSetResultSet();
        m_hasDRCloseOpResp = m_directResults.isSetCloseOperation();
        String msg = "Received: operationStatus="
            + (m_hasDROperationStatusResp ? "true" : "false")
            + ", resultSetMetadata="
            + (m_hasDRGetRsmdResp ? "true" : "false")
            + ", resultSet="
            + (m_hasDRFetchResp ? "true" : "false")
            + ", closeOperation="
            + (m_hasDRCloseOpResp ? "true" : "false");

        LogUtilities.logDebug(msg, logger);
    }

    public abstract TOperationHandle getOperationHandle();
}
