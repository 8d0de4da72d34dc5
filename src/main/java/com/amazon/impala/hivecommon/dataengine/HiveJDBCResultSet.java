/*
 * A forward-only result set over one Hive operation, which pulls rows from the server in buffers.
 * With double buffering on, a background fetcher runs on the connection's thread pool; otherwise
 * each buffer is fetched directly through the client. moveToNextRow walks the rows of the current
 * buffer, asks getNextBuffer for another when it runs out, and stops early at the statement's
 * max-rows limit. Column metadata is loaded once execution is complete, and setupColumns shares
 * each column's type code with the buffer context and the operation context. close drops the
 * operation from heartbeat and fetcher tracking, then closes the cursor, which stops the fetcher
 * and closes the operation.
 */
package com.amazon.impala.hivecommon.dataengine;

import com.amazon.impala.dsi.core.utilities.Variant;
import com.amazon.impala.dsi.dataengine.impl.DSISimpleResultSet;
import com.amazon.impala.dsi.dataengine.utilities.ColumnMetadata;
import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.dsi.exceptions.NumericOverflowException;
import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.api.CurrentBufferContext;
import com.amazon.impala.hivecommon.api.HS2Client;
import com.amazon.impala.hivecommon.api.HiveExecutionContext;
import com.amazon.impala.hivecommon.api.HiveOperationContext;
import com.amazon.impala.hivecommon.api.IHiveClient;
import com.amazon.impala.hivecommon.core.BackgroundFetcherExecutionContextMap;
import com.amazon.impala.hivecommon.core.CoreUtils;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonConnection;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.amazon.impala.hivecommon.core.HiveJDBCStatement;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.amazon.impala.jdbc.utils.WarningsUtils;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.WarningCode;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;

/**
 * HiveJDBCResultSet encapsulates the result of the query.
 */
public class HiveJDBCResultSet extends DSISimpleResultSet {

    // Constants

    private static final String EXPR_COL_NAME = "EXPR_";
    /**
     * Type-name prefixes matched by isComplexType, so a full name such as "ARRAY<INT>" or
     * "MAP<STRING,INT>" also counts as complex.
     */
    private static final List<String> COMPLEX_DATA_TYPES = new ArrayList<>(Arrays.asList(
                        "ARRAY",
                        "MAP",
                        "STRUCT",
                        "UNION"
            ));
    // Data

    private ArrayList<ColumnMetadata> m_columns;
    /**
     * Operation state shared with the client and the fetcher; it is protected because a subclass
     * may replace it after construction, as the primary/foreign keys result does.
     */
    protected HiveOperationContext m_context;
    protected IHiveClient m_client;
    private HiveJDBCStatement m_statement;
    private HiveJDBCCommonConnection m_connection;
    private CurrentBufferContext m_currentBufferContext;
    /**
     * Task handle of the running background fetcher; doCloseCursor waits on it before cleaning the
     * fetcher up.
     */
    private Future<?> m_fetcherResult = null;
    /**
     * Only set on the double-buffering path; cleared in doCloseCursor and after a failed first
     * fetch, so the next fetch builds a new one.
     */
    private BackgroundFetcher m_fetcher;
    private boolean m_hasOpenCursor;
    protected final ILogger m_logger;
    /**
     * Limit read from statement property 2; checkMaxRows applies it only when m_resultSetMaxRowSet
     * is true and the limit is non-zero.
     */
    private int m_resultSetMaxRow;
    private boolean m_resultSetMaxRowSet;
    /**
     * Rows returned by moveToNextRow since the first buffer was fetched; checkMaxRows compares
     * this count with the limit.
     */
    private int m_currentFetchedRows;
    /**
     * Cleared once the rows run out; a subclass can clear it in its constructor to make the result
     * empty.
     */
    protected boolean m_hasMoreRows = true;
    private boolean m_queryTranslationFailed = false;
    /**
     * False until the first buffer arrives; it decides whether getNextBuffer makes a new fetcher
     * or buffer, and whether moveToNextRow resets the row counters.
     */
    private boolean m_fetchStarted = false;

    // Methods

    /**
     * Constructor for HiveJDBCResultSet.
     *
     * @param context current context of the query
     * @param client  Hive client
     * @throws ErrorException
     */
    public HiveJDBCResultSet(
            HiveExecutionContext context,
            IHiveClient client,
            HiveJDBCStatement statement,
            HiveJDBCCommonConnection connection,
            ILogger logger,
            boolean hasMoreRows,
            boolean queryTransFailed
    ) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(logger, logger);
        m_context = context;
        m_client = client;
        m_statement = statement;
        m_connection = connection;

        m_logger = logger;
        m_currentBufferContext = new CurrentBufferContext();
        m_hasOpenCursor = false;
        m_resultSetMaxRowSet = false;
        m_currentFetchedRows = 0;
        m_queryTranslationFailed = queryTransFailed;

        // Property 2 holds the statement's max rows limit.
        Variant v = m_statement.getProperty(2);
        // If the property can't be read as an int, the limit stays unset, so no row limit applies.
        if (v != null) {
            try {
                m_resultSetMaxRow = v.getInt();
                m_resultSetMaxRowSet = true;
            }
            catch (NumericOverflowException | IncorrectTypeException e) {
                m_resultSetMaxRowSet = false;
            }
        }

        // Server metadata is read only after execution has finished; until then the column list
        // stays empty, and updateSelectColumns or setupCatalogColumns fills it later.
        if (m_context.m_isExecutionComplete)
        {
            initializeColumns();
        }
        else
        {
            m_columns = new ArrayList<>();
        }
    }

    @Override
    // Removes the operation handle from the heartbeat thread and closes the cursor.
    public void close() {
        // Each close step posts its failure as a warning instead of throwing, so the later steps
        // still run.
        if (null != m_client) {
            try {
                m_client.removeOperationHandleFromHeartbeatThread(m_context);
            } catch (ErrorException ex) {
                handleCloseFunctionException(ex);
            }
            
        }
        LogUtilities.logFunctionEntrance(m_logger);

        if (null != m_context) {
            // remove the operation handle from the background fetcher execution context map
            BackgroundFetcherExecutionContextMap.removeContext(m_context);
        }

        //Close the cursor to free resources.
        try {
            closeCursor();
        } catch (ErrorException ex) {
            handleCloseFunctionException(ex);
        }

        // Ensure that Heartbeat thread has no operation handles.
        boolean isTestOperationHandleCountHeartBeatSet =
                m_connection.getSettings().m_enableTestGetOperationHandleCountHeartBeatThread;
        // Test check, turned on by a connection setting; it throws if any operation handle is
        // still held by the HS2 heartbeat thread after closing.
        if (isTestOperationHandleCountHeartBeatSet
                && m_client instanceof HS2Client) {
            HS2Client hs2Client = (HS2Client) m_client;
            int count = hs2Client.operationHandleCountInHeartbeatThread();
            if (count > 0) {
                throw new RuntimeException("Heartbeat thread should not contains operation handle after execution " +
                        "of query.");
            }
        }

    }

    /**
     * Copies column names and missing details from the given metadata columns
     * onto the result set columns.
     * @param metadataColumns
     */
    public void consolidateResultColumnNames(ArrayList<ColumnMetadata> metadataColumns)
    {
        // Columns are paired by position, so nothing is changed when the metadata is null or the
        // column counts differ.
        if (metadataColumns == null || getSelectColumns().size() != metadataColumns.size()) {
            return;
        }
        final ArrayList<ColumnMetadata> selectColumns = getSelectColumns();
        HiveJDBCSettings settings = m_connection.getSettings();
        for (int i = 0; i < metadataColumns.size(); i++) {
            ColumnMetadata colMetadata = metadataColumns.get(i);
            ColumnMetadata metadataColumn = selectColumns.get(i);
            // Use the column names from metadata for columns names that
            // don't start with EXPR_<integer> or if we preserve it using a connection setting
            if (settings.m_automaticColumnRename || !colMetadata.getName().toUpperCase().startsWith(EXPR_COL_NAME) ||
                    !colMetadata.getName().substring(EXPR_COL_NAME.length()).matches("^\\d+$")) {
                // Trace: "expr_12" passes the prefix test, and "12" is all digits, so it keeps the
                // result set's own name unless m_automaticColumnRename is set; "EXPR_a" or "total"
                // are always copied.
                String ddlColName = colMetadata.getName();
                metadataColumn.setName(ddlColName);
                metadataColumn.setLabel(ddlColName);
            }
            // Lowercase the names unless the platform preserves alias case.
            if (!settings.m_platformVersionUtils.preservesAliasCase(settings) ) {
                // Lowercasing applies to whichever name the column now has, copied or kept.
                String lowerCaseCatalogColName = metadataColumn.getName().toLowerCase();
                metadataColumn.setName(lowerCaseCatalogColName);
                metadataColumn.setLabel(lowerCaseCatalogColName);
            }
            // Only missing catalog, schema and table names are filled, so values already on the
            // result column win.
            if (null == metadataColumn.getCatalogName()){
                metadataColumn.setCatalogName(colMetadata.getCatalogName());
            }
            if (null == metadataColumn.getSchemaName()){
                metadataColumn.setSchemaName(colMetadata.getSchemaName());
            }
            if (null == metadataColumn.getTableName()){
                metadataColumn.setTableName(colMetadata.getTableName());
            }

            // The type name comes from the metadata column; "MAP<STRING,INT>", or TIMESTAMP_NTZ
            // where the result column says TIMESTAMP, replaces the result column's type name.
            String typeName = colMetadata.getTypeMetadata().getTypeName();
            if (isComplexType(typeName) || isTimeStamp_NTZ(metadataColumn.getTypeMetadata().getTypeName(),typeName)) {
                metadataColumn.getTypeMetadata().setTypeName(typeName);
            }
        }
    }

    public HiveOperationContext getContext()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        return m_context;
    }

    public CurrentBufferContext getCurrentBufferContext()
    {
        return m_currentBufferContext;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getData(int column, long offset, long length, DataWrapper target) throws ErrorException
    {
        // The type code is indexed by column and comes from setupColumns; the read uses the
        // current row of the current buffer, so a successful moveToNextRow must come first.
        final short type = m_currentBufferContext.m_columnTypes[column];
        return m_currentBufferContext.m_currentBuffer.getBuffer().getData(column, offset, length, target, m_currentBufferContext.m_currentRowInBuffer, type, m_context.m_operation, m_connection.getSettings());
    }

    public DataWrapper getDataWrapper(int column) throws ErrorException {
        return m_currentBufferContext.m_currentBuffer.getBuffer().getDataWrapper(column);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getRowCount()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Returns the context's count, even though hasRowCount reports that no count is available.
        return m_context.m_rowCount;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ArrayList<ColumnMetadata> getSelectColumns()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        return m_columns;
    }

    public void setSelectColumns(ArrayList<ColumnMetadata> columns)
    {
        LogUtilities.logFunctionEntrance(m_logger);
        m_columns = columns;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasMoreRows() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        return m_hasMoreRows;
    }

    public boolean hasOpenCursor()
    {
        return m_hasOpenCursor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasRowCount()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        return false;
    }

    /**
     * Initializes result set columns from the metadata
     *
     * @throws ErrorException
     */
    public void initializeColumns() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Replaces the column list with the server's metadata and rebuilds the type array, so it
        // needs execution to be complete.
        m_columns = m_client.getResultSetMetadata(m_context);
        setupColumns();
    }

    /**
     * Sets up the given catalog columns as the result set columns.
     *
     * @param metaDataColumns
     * @throws ErrorException
     */
    public void setupCatalogColumns(
            ArrayList<ColumnMetadata> metaDataColumns
    ) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // The given list is used directly as the column list and is renamed in place by
        // setupColumns.
        this.m_columns = metaDataColumns;
        setupColumns();
    }

    public void setupColumns() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // The type array is sized to the current column count, so it must be rebuilt whenever
        // m_columns changes.
        m_currentBufferContext.m_currentRowInBuffer = 0;
        m_currentBufferContext.m_columnTypes = new short[m_columns.size()];

        int curColumn = 0;
        for (ColumnMetadata column : m_columns)
        {
            HiveJDBCSettings settings = m_connection.getSettings();

            // Names are uppercased only when the setting is on and the query ran as native SQL,
            // either by setting or because translation failed.
            if (settings.m_upperCaseResultSetColName && (m_queryTranslationFailed || settings.m_useNativeQuery))
            {
                String upperCaseName = column.getName().toUpperCase();
                column.setName(upperCaseName);
                column.setLabel(upperCaseName);
            }
            m_currentBufferContext.m_columnTypes[curColumn++] = column.getTypeMetadata().getType();
        }
        // Share the column types with the operation context.
        m_context.m_columnTypes = m_currentBufferContext.m_columnTypes;
    }

    private boolean getNextBuffer() throws ErrorException
    {
        // There are two fetch paths: a background fetcher when double buffering is on, or direct
        // client fetches.
        if (m_connection.getSettings().m_enableDoubleBuffering)
        {
            // With no fetcher, for example after doCloseCursor, fetching restarts with a new
            // fetcher.
            if (m_fetcher == null){
                m_fetchStarted = false;
            }

            if(!m_fetchStarted)
            {
                m_fetcher = new BackgroundFetcher(m_context, m_client, m_logger, m_connection.getSettings());
                m_fetcherResult = m_connection.getThreadPool().submit(m_fetcher);
            } else {
                // If the fetcher stored an error from an earlier run, the same fetcher is reset
                // and resubmitted so it can resume.
                if (null != m_fetcher.m_exception)
                {
                    m_fetcher.resetException();
                    m_fetcherResult = m_connection.getThreadPool().submit(m_fetcher);
                }
            }

            try
            {
                // The fetcher fills m_currentBufferContext; if it yields nothing because it was
                // cancelled, the operation is closed and a cancel error is thrown instead of
                // reporting the end of the rows.
                if (m_fetcher.getNextBuffer(m_currentBufferContext))
                {
                    return true;
                } else if (m_fetcher.m_isCancelled) {
                    m_client.closeOperation(m_context);
                    throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.HIVE_QUERY_EXE_CANCEL.name(), "Fetching is cancelled");
                }
                else
                {
                    return false;
                }
            } catch (ErrorException e) {
                // On failure the handle leaves the heartbeat thread. A failed first fetch discards
                // the fetcher so a retry starts fresh; otherwise the row index is stepped back to
                // undo moveToNextRow's increment, so a retry lands on the same row.
                if (null != m_client)
                {
                    m_client.removeOperationHandleFromHeartbeatThread(m_context);
                }
                if (!m_fetchStarted){
                    m_fetcher = null;
                }else {
                    m_currentBufferContext.m_currentRowInBuffer--;
                }
                throw e;
            }
        }
        else
        {

            // On the direct path, an end of rows reported by the server ends iteration with no
            // further call.
            if (!m_context.m_serverHasMoreRows)
            {
                return false;
            }

            // One buffer is made on the first fetch and reused by every later fetch.
            if(!m_fetchStarted) {
                m_currentBufferContext.m_currentBuffer =  m_client.makeRowsetBuffer(m_context);
            }

            m_currentBufferContext.m_currentBuffer.m_isConsumed = false;
            m_client.fetchRows(m_context, m_currentBufferContext.m_currentBuffer);
            m_client.checkFetchErrors(m_currentBufferContext.m_currentBuffer);
            // An empty fetch counts as the end of the rows.
            return m_currentBufferContext.m_currentBuffer.getNumRows() > 0;
        }
    }

    @Override
    protected boolean doMoveToNextRow() {
        // Always false, because moveToNextRow is overridden and does the work itself.
        return false;
    }

    /**
     * Moves the cursor to the next row in this ResultSet object.
     *
     * @return true if the new current row is valid; false if there are no more rows
     * @throws ErrorException
     */
    @Override
    public boolean moveToNextRow() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        if (!m_hasMoreRows) {
            return false;
        }

        // When the limit is reached, false is returned but m_hasMoreRows is left as it is; later
        // calls keep failing this same check.
        if (!checkMaxRows()) {
            return false;
        }

        // The first call fetches the first buffer and starts at row 0 with the count reset.
        if(!m_fetchStarted){
            if (!getNextBuffer())
            {
                m_hasMoreRows = false;
                return false;
            }
            m_fetchStarted = true;
            m_currentBufferContext.m_currentRowInBuffer = 0;
            m_currentFetchedRows = 0;
        }
        else
        {
            // Later calls advance within the buffer; once isGetNextBuffer reports the end, the
            // buffer is marked consumed and the next one is fetched from row 0.
            ++m_currentBufferContext.m_currentRowInBuffer;
            if (m_currentBufferContext.isGetNextBuffer(m_currentBufferContext.m_currentRowInBuffer))
            {
                m_currentBufferContext.m_currentBuffer.m_isConsumed = true;
                if (!getNextBuffer())
                {
                    m_hasMoreRows = false;
                    return false;
                }
                m_currentBufferContext.m_currentRowInBuffer = 0;
            } else {
                // parse the buffer to access the next row.
                m_currentBufferContext.parseRow();
            }
        }

        m_currentBufferContext.m_currentRowObjectArray = m_currentBufferContext.m_currentBuffer.getBuffer().getCurrentRowObjectArray();
        // Trace with a limit of 2: calls one and two return true and the count reaches 2, then
        // call three fails checkMaxRows.
        m_currentFetchedRows++;

        return true;
    }

    /**
     * Intermediate API used to set the <code>m_hasOpenCursor</code> flag to <code>true</code> when a cursor is opened.
     */
    public void openCursor() {
        m_hasOpenCursor = true;
    }

    /**
     * Update select columns already initialized for completed query execution.
     *
     * @throws ErrorException
     */
    public void updateSelectColumns() throws ErrorException
    {
        // HS2 clients wait for the operation to finish, because initializeColumns needs completed
        // execution.
        if (m_client instanceof HS2Client)
        {
            ((HS2Client) m_client).pollForOperationCompletion(m_context);
        }
        initializeColumns();
        // Names from the server metadata are then overridden from m_sencolumns.
        consolidateResultColumnNames(m_context.m_sencolumns);
    }


    @Override
    /**
     * Closes the cursor if one is opened.
     */
    protected void doCloseCursor() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        // The fetcher is stopped, its task awaited and then cleaned up. Any failure, including
        // interruption, is rethrown as a closing error with the cause attached, and the thread's
        // interrupt flag is restored.
        if (null != m_fetcher)
        {
            m_fetcher.stop();

            try {
                m_fetcherResult.get();
                m_fetcher.cleanUp();
            } catch (Exception ex) {
                if (ex instanceof InterruptedException) {
                    // Restore interrupted state...
                     Thread.currentThread().interrupt();
                }
                ErrorException e = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.HIVE_OPERATION_CLOSING_ERR.name());
                e.initCause(ex);
                throw e;
            }
        // Clearing these makes any later fetch build a new fetcher and buffer.
        m_currentBufferContext.m_currentBuffer = null;
        m_fetcher = null;
        m_fetcherResult = null;
        }
        // The operation is closed whether or not a fetcher existed; the open-cursor flag clears
        // only if that close succeeds.
        m_client.closeOperation(m_context);
        m_hasOpenCursor = false;
    }

    // check ResultSet Max row and the Number of rows has been fetched
    private boolean checkMaxRows() {
        // A limit of 0 means no limit.
        if (m_resultSetMaxRowSet && m_resultSetMaxRow != 0 && m_currentFetchedRows >= m_resultSetMaxRow) {
            return false;
        }
        return true;
    }

    private boolean isComplexType(String typeName) {
        for (String type : COMPLEX_DATA_TYPES) {
           // Prefix match is case-sensitive, so "array<int>" is not counted.
           if (typeName.startsWith(type))
           {
               return true;
           }
        }
        return false;
    }

    private boolean isTimeStamp_NTZ (String msType, String odbcType) {
        // True when the column reports TIMESTAMP but the metadata type is TIMESTAMP_NTZ.
        return msType.equals("TIMESTAMP") && odbcType.equals("TIMESTAMP_NTZ");
    }

    private void handleCloseFunctionException(ErrorException ex) {
        // Posts the error as a general warning with code 101 through the client's listener, so
        // close can carry on.
        CoreUtils.postWarning(ex, m_client.getWarningListener(),
                WarningCode.GENERAL_WARNING,
                101,
                HiveJDBCMessageKey.DATABASE_TABLE_GENERAL_ERR.name(),
                m_logger, WarningsUtils.DO_NOT_SUPPRESS_WARNING_AS_DEBUG_LOG);
    }
}
