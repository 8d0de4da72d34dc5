/*
 * Runs a single SQL statement on the server through IHiveClient. A row-count statement has its
 * operation closed right after it runs; any other query is read through a HiveJDBCResultSet. One
 * of three constructors fixes the statement text and, through setIsRowCountResult, its kind. The
 * second constructor may already execute it at prepare time, while execute later binds parameter
 * values from ExecutionContexts and replaces the placeholder result held in m_results. Executions
 * store the newest HiveExecutionContext in m_context, from which row counts, cancel flags, query
 * logs and the operation GUID are read. USE and catalog-setting statements also update the shared
 * HiveJDBCSettings under locks on the client and the settings.
 */
package com.amazon.impala.hivecommon.dataengine;

import com.amazon.impala.dsi.core.impl.DSIDriverSingleton;
import com.amazon.impala.dsi.core.utilities.ConnSettingRequestMap;
import com.amazon.impala.dsi.dataengine.impl.DSIEmptyResultSet;
import com.amazon.impala.dsi.dataengine.impl.DSISimpleRowCountResult;
import com.amazon.impala.dsi.dataengine.interfaces.IQueryExecutor;
import com.amazon.impala.dsi.dataengine.utilities.ExecutionContext;
import com.amazon.impala.dsi.dataengine.utilities.ExecutionContexts;
import com.amazon.impala.dsi.dataengine.utilities.ExecutionResult;
import com.amazon.impala.dsi.dataengine.utilities.ExecutionResults;
import com.amazon.impala.dsi.dataengine.utilities.Nullable;
import com.amazon.impala.dsi.dataengine.utilities.ParameterInputValue;
import com.amazon.impala.dsi.dataengine.utilities.ParameterMetadata;
import com.amazon.impala.dsi.dataengine.utilities.ParameterType;
import com.amazon.impala.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.impala.dsi.exceptions.BadDefaultParamException;
import com.amazon.impala.dsi.exceptions.ExecutingException;
import com.amazon.impala.dsi.exceptions.OperationCanceledException;
import com.amazon.impala.dsi.exceptions.ParsingException;
import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.api.HiveExecutionContext;
import com.amazon.impala.hivecommon.api.IExecutorUtility;
import com.amazon.impala.hivecommon.api.IHiveClient;
import com.amazon.impala.hivecommon.core.CoreUtils;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonConnection;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.amazon.impala.hivecommon.core.HiveJDBCStatement;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.amazon.impala.hivecommon.utils.HiveCommonQueryTranslationUtils;
import com.amazon.impala.jdbc.utils.ParseQueryUtils;
import com.amazon.impala.jdbc42.internal.apache.commons.codec.binary.Base64;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TOperationHandle;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TSparkParameter;
import com.amazon.impala.sqlengine.SQLEngineGenericContext;
import com.amazon.impala.sqlengine.dsiext.dataengine.SqlQueryExecutorContext;
import com.amazon.impala.sqlengine.exceptions.SQLEngineException;
import com.amazon.impala.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.amazon.impala.sqlengine.parser.DefaultLimitChecker;
import com.amazon.impala.sqlengine.parser.PTParser;
import com.amazon.impala.sqlengine.parser.parsetree.IPTNode;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.WarningCode;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The executor passes itself as this to each executeStatement call, which gives the client the
 * IExecutorUtility side of this class, such as getStatement, getQueryTimeout, getParameterList and
 * setExeContext.
 */
public class HiveJDBCNativeQueryExecutor implements IQueryExecutor, IExecutorUtility {

    private ILogger m_logger;
    /**
     * Starts non-null and is cleared and refilled by executions; constructors put a placeholder
     * here that later runs replace.
     */
    private ExecutionResults m_results = new ExecutionResults();
    private IHiveClient m_client;
    private HiveJDBCStatement m_statement;
    private String m_nativeQuery;
    /**
     * Context of the most recent executeStatement call; row counts, the manual-cancel flag and the
     * limit-zero parse-failure flag are read from it after a run.
     */
    private HiveExecutionContext m_context;
    /**
     * Set by executeNonRowCountQueryHelper whenever m_preparedStmtGetMetadataLimitZero is on. At
     * prepare time it holds the context of the limit-zero metadata query, which execute closes
     * before running the real statement.
     */
    private HiveExecutionContext m_prepareLimitZeroMetadataQueryContext;
    private HiveJDBCCommonConnection m_connection;
    private HiveJDBCSettings m_settings;
    /**
     * Decided once by setIsRowCountResult; true means the statement yields only an update count
     * and its operation is closed right after it runs.
     */
    private boolean m_isRowCountQuery;
    /**
     * False only after the first constructor, in which case executeQuery marks the statement as
     * classified after its first run.
     */
    private boolean m_isQueryTypeIdentified;
    private boolean m_isDirectExecuteQuery;
    /**
     * True while the second or third constructor is preparing. The second clears it after its own
     * executeQuery, so only the prepare-time run is rewritten into a limit-zero metadata query.
     */
    private boolean m_isPrepareStage;
    /**
     * While true, getMetadataForParameters builds the default VARCHAR parameter list. It is
     * cleared after that first build, so later calls return the same list that
     * pushMappedParamTypes may retype.
     */
    private boolean m_isParamPrepareStage;
    private SqlQueryExecutorContext m_sqlqueryContext;
    private ConnSettingRequestMap m_requestMap;
    /**
     * -2 marks the first constructor, which never counts markers; getNumParams reports it as 0,
     * and getMetadataForParameters then returns m_cachedParameterMetadata instead of building a
     * list.
     */
    private int m_parameterCount = -2;
    /**
     * Returned as is while m_parameterCount is -2; setParameterMetadataForPrepareStatement
     * replaces it.
     */
    ArrayList<ParameterMetadata> m_cachedParameterMetadata = new ArrayList<>();
    /**
     * Built by getMetadataForParameters and rebuilt by pushMappedParamTypes, which copies it
     * first. When parameters exist, getMetadataForParameters must therefore have run before types
     * are pushed.
     */
    private ArrayList<ParameterMetadata> m_paramMetadataList;
    /**
     * Parse tree given to the third constructor, or parsed on demand in execute for native-mode
     * INSERT translation.
     */
    private IPTNode m_parseTreeRoot = null;
    private boolean m_upsertQuery = false;
    /**
     * Passed unchanged to every HiveJDBCResultSet this executor creates; the third constructor
     * leaves it false.
     */
    private boolean m_queryTranslationFailed = false;

    // Regular Expressions
    private static final Pattern SET_DESCR_VALUE = Pattern.compile("(?i)set[^=]*$");
    /**
     * Makes setIsRowCountResult run only once, so later calls with rewritten text, such as the
     * limit-zero query built in executeQuery, keep the kind found for the original statement.
     */
    private boolean m_rowCountIsSet = false;
    /**
     * TSparkParameter values for native parameterized execution; set just before executeStatement
     * and exposed through getParameterList.
     */
    private List<TSparkParameter> m_parameterList = null;

    // Query type tokens
    public static final String DESCRIBE_CASE = "DESCRIBE";
    /**
     * These tokens are compared by startsWith, with no word boundary, against the trimmed,
     * comment-stripped, upper-cased text in setIsRowCountResult. For example, USE also matches USE
     * CATALOG and DESC also matches DESCRIBE. SET and SET -V are also compared for equality.
     */
    public static final String DESC_CASE = "DESC";
    public static final String EXPLAIN_CASE = "EXPLAIN";
    public static final String SELECT_CASE = "SELECT";
    public static final String SHOW_CASE = "SHOW";
    public static final String VALUES_UCASE = "VALUES";
    public static final String SET_CASE = "SET";
    public static final String SET_V_CASE = "SET -V";
    public static final String USE_CATALOG_CASE = "USE CATALOG";
    public static final String USE_CASE = "USE";
    public static final String WITH_CASE = "WITH";
    public static final String COMPUTE_CASE = "COMPUTE";
    public static final String FROM_CASE = "FROM";
    public static final String DROP_CASE = "DROP";
    public static final String ALTER_CASE = "ALTER";
    public static final String TRUNCATE_CASE = "TRUNCATE";
    public static final String ABORT_CASE = "ABORT";
    public static final String GRANT_CASE = "GRANT";
    public static final String LOAD_DATA_CASE = "LOAD DATA";
    public static final String INSERT_CASE = "INSERT";
    public static final String UPDATE_CASE = "UPDATE";
    public static final String DELETE_CASE = "DELETE";
    public static final String MERGE_CASE = "MERGE";
    public static final String UPSERT_CASE = "UPSERT";
    public static final String CACHE_CASE = "CACHE";
    public static final String CLEAR_CACHE_CASE = "CLEAR CACHE";
    public static final String COPY_INTO_CASE = "COPY INTO";
    public static final String CREATE_CASE = "CREATE";

    /*
     * Constructor
     */
    public HiveJDBCNativeQueryExecutor(ILogger logger, IHiveClient client,
                                       HiveJDBCStatement statement, HiveJDBCCommonConnection connection,
                                       boolean isDirectExecuteQuery, SqlQueryExecutorContext sqlqueryContext)
        throws ErrorException {
        // This form receives no query: m_nativeQuery stays null, m_parameterCount keeps its -2
        // sentinel, m_isPrepareStage stays false, and classification waits for executeQuery, so
        // nothing runs until a caller supplies statement text there.
        LogUtilities.logFunctionEntrance(logger, logger, client);
        m_logger = logger;
        m_client = client;
        m_statement = statement;
        m_connection = connection;
        m_settings = connection.getSettings();
        m_nativeQuery = null;
        m_isQueryTypeIdentified = false;
        m_isDirectExecuteQuery = isDirectExecuteQuery;
        m_sqlqueryContext = sqlqueryContext;
        m_isParamPrepareStage = true;
    }

    /*
     * Constructor
     */
    public HiveJDBCNativeQueryExecutor(ILogger logger, IHiveClient client,
                                       HiveJDBCStatement statement, String query,
                                       HiveJDBCCommonConnection connection, boolean isDirectExecuteQuery,
                                       ConnSettingRequestMap requestMap, boolean upsertQuery, boolean queryTranslationFailed)
        throws ErrorException {
        LogUtilities.logFunctionEntrance(logger, logger, client, query);
        m_logger = logger;
        m_client = client;
        m_statement = statement;
        m_connection = connection;
        m_settings = connection.getSettings();
        // With m_stripCatalogName on, the text returned by stripCatalogName replaces the query for
        // all later counting, classifying and running; any warning goes to the connection's
        // listener.
        if (m_settings.m_stripCatalogName) {
            m_nativeQuery = HiveCommonQueryTranslationUtils.stripCatalogName(
                    query, logger, m_settings, connection.getWarningListener());
        } else {
            m_nativeQuery = query;
        }
        m_isQueryTypeIdentified = true;
        m_isDirectExecuteQuery = isDirectExecuteQuery;
        m_isPrepareStage = true;
        m_requestMap = requestMap;
        m_upsertQuery = upsertQuery;
        // Parameter markers are counted before classification, because the count decides below
        // whether the query can run now or must wait for values in execute.
        m_parameterCount = CoreUtils.parameterCounter(m_nativeQuery);
        m_queryTranslationFailed = queryTranslationFailed;
        setIsRowCountResult(m_nativeQuery);
        // m_isParamPrepareStage is only raised here, so a query without markers leaves it false.
        if (0 < m_parameterCount) {
            m_isParamPrepareStage = true;
        }
        // There are three outcomes. A row-count statement gets a placeholder count. A query with
        // markers gets an empty result set until execute binds values. Any other query runs at
        // once through executeQuery while still in prepare stage, after which m_isPrepareStage is
        // cleared so later runs are not rewritten.
        if (!isRowCountQuery()) {
            if (0 < m_parameterCount) {
                m_results = new ExecutionResults();
                DSIEmptyResultSet emptyResultSet = new DSIEmptyResultSet();
                m_results.addResultSet(emptyResultSet);
            } else {
                executeQuery(m_nativeQuery);
                m_isPrepareStage = false;
            }
        } else {
            // m_context has not been assigned yet in this constructor, so the placeholder count is
            // -1 here.
            DSISimpleRowCountResult simpleRowCountResult = new DSISimpleRowCountResult((null == m_context) ? -1 : m_context.m_rowCount);
            m_results.addRowCountResult(simpleRowCountResult);
        }
    }

    public HiveJDBCNativeQueryExecutor(ILogger logger, IHiveClient client,
                                       HiveJDBCStatement statement, String nativeQuery, IPTNode parseTreeRoot,
                                       HiveJDBCCommonConnection connection, boolean isDirectExecuteQuery,
                                       ConnSettingRequestMap requestMap, boolean isParamPrepareStage, Boolean upsertQuery)
        throws ErrorException {
        LogUtilities.logFunctionEntrance(logger, logger, client, nativeQuery);
        m_logger = logger;
        m_client = client;
        m_statement = statement;
        m_connection = connection;
        m_settings = connection.getSettings();
        // Unlike the second constructor, this one neither strips catalog names nor executes
        // anything; the parse tree is kept for the translated INSERT path in execute.
        m_nativeQuery = nativeQuery;
        m_parseTreeRoot = parseTreeRoot;
        m_isQueryTypeIdentified = true;
        m_isDirectExecuteQuery = isDirectExecuteQuery;
        m_isPrepareStage = true;
        m_requestMap = requestMap;
        m_isParamPrepareStage = isParamPrepareStage;
        // upsertQuery is a Boolean, so passing null fails here with a NullPointerException when it
        // is unboxed.
        m_upsertQuery = upsertQuery;
        m_parameterCount = CoreUtils.parameterCounter(m_nativeQuery);
        setIsRowCountResult(m_nativeQuery);

        // A -1 placeholder is added whatever the statement kind; the paths that run a statement
        // clear it before adding real results.
        m_results.addRowCountResult(new DSISimpleRowCountResult(-1));
    }

    @Override
    public void cancelExecute() {
    }

    @Override
    public void clearCancel() {
        LogUtilities.logFunctionEntrance(m_logger);
        m_statement.clearCancel();
    }

    /**
     * Pushed parameter data is not kept; execute reads parameter values straight from the
     * ExecutionContexts it receives, so this and the other push hooks only log.
     */
    @Override
    public void clearPushedParamData() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
    }

    @Override
    public void close() {
        LogUtilities.logFunctionEntrance(m_logger);
    }

    /**
     * Chooses one of three paths: a translated INSERT when the parse tree is usable and insert
     * optimization applies, any other row-count statement, or a result-set query. Row-count paths
     * end by replacing m_results with the count from m_context after the last run. Result-set
     * paths replace m_results with an opened HiveJDBCResultSet.
     */
    @Override
    public void execute(ExecutionContexts executionContexts,
                        IWarningListener warningListener) throws BadDefaultParamException,
        ParsingException, ExecutingException, ErrorException,
        OperationCanceledException {
        LogUtilities.logFunctionEntrance(m_logger, executionContexts, warningListener);
        // Checking optimizedInsert also
        if (m_settings.m_platformVersionUtils.needsInsertOptimization(m_settings.m_serverVersion)
            && !m_settings.m_useNativeQuery && m_settings.m_optimizedInsert && isRowCountQuery()
            && m_nativeQuery.toUpperCase(Locale.ENGLISH).startsWith("INSERT") && null != m_parseTreeRoot) {
            // Reached when the server version needs insert optimization, native mode is off,
            // optimizedInsert is on, the statement is a row-count INSERT and a parse tree exists.
            // The query is regenerated from that tree with the current execution contexts.
            String translatedQuery = ((HiveJDBCCommonDriver) DSIDriverSingleton.getInstance()).getQueryGenerator()
                .generate(m_parseTreeRoot, m_settings, executionContexts);
            // Converting here and again inside executeRowCountQueryHelper is harmless. With upsert
            // mode on, INSERT INTO t VALUES (1) becomes UPSERT INTO t VALUES (1), and the second
            // call sees the word UPSERT and leaves the text as it is.
            translatedQuery = convertInsertToUpsert(translatedQuery);
            // With markers present, a failure of the translated query propagates; only marker-free
            // statements fall back to the original text.
            if (0 < m_parameterCount) {
                executeRowCountQueryHelper(translatedQuery);
            } else {
                try {
                    executeRowCountQueryHelper(translatedQuery);
                } catch (ErrorException e) {
                    // The message is loaded from the driver's message source before logging, so
                    // the warning carries readable text.
                    e.loadMessage(
                        DSIDriverSingleton.getInstance().getMessageSource(),
                        DSIDriverSingleton.getInstance().getLocale());
                    LogUtilities.logWarning(e, m_logger);
                    LogUtilities.logInfo("trying with native query", m_logger);
                    // In some instances translation will succeed, but translated query
                    // might fail. When disableTranslatedToOriginalQueryFallback is set,
                    // throw the error which we received on executing translated query.
                    if (m_settings.m_disableTranslatedToOriginalQueryFallback) {
                        throw e;
                    }
                    // The fallback runs the untranslated statement; if it also fails, that error
                    // propagates instead of the first.
                    executeRowCountQueryHelper(m_nativeQuery);
                }
            }
            // Replaces the constructor's placeholder. m_context still holds the row count even
            // though the helper already closed its operation.
            m_results.getResults().clear();
            m_results.addRowCountResult(new DSISimpleRowCountResult(
                m_context.m_rowCount));
        } else {
            if (isRowCountQuery()) {
                String translatedQuery = null;
                // Native mode with insert optimization still translates INSERT statements. The
                // text is parsed on demand with a limit checker set up from the parent connection,
                // then regenerated and run. Any failure along the way falls back to the original
                // statement.
                if (m_settings.m_platformVersionUtils.needsInsertOptimization(m_settings.m_serverVersion) &&
                    m_settings.m_useNativeQuery &&
                    m_nativeQuery.toUpperCase(Locale.ENGLISH).startsWith("INSERT")) {
                    try {
                        if (null == m_parseTreeRoot) {
                            final DefaultLimitChecker limitChecker = new HiveJDBCLimitChecker();
                            limitChecker.initLimitCheckValues(m_statement.getParentConnection());
                            m_parseTreeRoot = PTParser.parse(m_nativeQuery, limitChecker);
                        }
                        // A null tree is turned into an invalid-parse-tree error, so the handler
                        // below treats it like any other failure.
                        if (null == m_parseTreeRoot) {
                            throw SQLEngineExceptionFactory.invalidParseTreeException();
                        }
                        translatedQuery = ((HiveJDBCCommonDriver) DSIDriverSingleton
                            .getInstance()).getQueryGenerator().generate(
                            m_parseTreeRoot, m_settings, executionContexts);
                        executeRowCountQueryHelper(translatedQuery);
                    } catch (Exception e) {
                        // SQL engine errors are loaded from the engine's own message source. Any
                        // other exception is wrapped in a general error with SQL state HY000, the
                        // translated text and the original message, keeping the original as cause.
                        // The translated text is still null if generation itself failed.
                        if (e instanceof SQLEngineException) {
                            ((ErrorException) e).loadMessage(
                                SQLEngineGenericContext
                                    .getDefaultMsgSource(),
                                m_client.getWarningListener().getLocale());
                            LogUtilities.logWarning(e, m_logger);
                        } else {
                            ErrorException se = HiveJDBCCommonDriver.s_HiveMessages
                                .createGeneralException(
                                    HiveJDBCMessageKey.HIVE_QUERY_EXE_ERR_TRANSLATION
                                        .name(),
                                    new String[]{
                                        "HY000", translatedQuery,
                                        e.getMessage()});
                            se.initCause(e);
                            LogUtilities.logWarning(se, m_logger);
                        }
                        // Execute original query if exception in translation
                        if (0 < m_parameterCount) {
                            executeHelperParameter(executionContexts);
                        } else {
                            executeRowCountQueryHelper(m_nativeQuery);
                        }
                    }
                } else {
                    // Non-INSERT row-count statements, or INSERT when optimization does not apply,
                    // run without translation.
                    if (0 < m_parameterCount) {
                        executeHelperParameter(executionContexts);
                    } else {
                        executeRowCountQueryHelper(m_nativeQuery);
                    }
                }
                m_results.getResults().clear();
                m_results.addRowCountResult(new DSISimpleRowCountResult(
                    m_context.m_rowCount));
            } else {
                if (0 < m_parameterCount) {
                    // Queries with markers need values now. In native parameterized mode the
                    // values travel as a TSparkParameter list built from the first context;
                    // otherwise they are substituted into the text. Both ways accept only one
                    // context and raise the batch error for more.
                    Iterator<ExecutionContext> executionContextIterator = executionContexts.contextIterator();

                    // 1. Get parameter list
                    // 2. Set ExecutionContext parameter list
                    if (m_settings.m_useNativeQuery
                        && m_settings.m_enableNativeParameterizedQuery
                        && m_settings.m_platformVersionUtils.supportsNativeModeParameterizedQuery(m_settings)) {
                        List<TSparkParameter> sparkParamList = new ArrayList<TSparkParameter>();
                        sparkParamList = CoreUtils.getParameterList(m_nativeQuery, executionContextIterator.next());

                        // Adding a check to stop execution when items in context are more than 1
                        if (executionContextIterator.hasNext()) {
                            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                                HiveJDBCMessageKey.HIVE_QUERY_EXE_BATCH_ERR.name());
                        }
                        if (sparkParamList != null) {
                            LogUtilities.logDebug("The spark parameters for parameterized query are  " + sparkParamList, m_logger);
                            setParameterList(sparkParamList);
                            // 3. Build the query statement and initialize execution context
                            m_context = m_client.executeStatement(m_nativeQuery, this, m_statement);
                        }
                    } else {
                        m_context = m_client.executeStatement(
                            getQueryWithParametersPopulated(m_nativeQuery,
                                executionContexts), this, m_statement);
                    }

                    // If the run was flagged as manually canceled, the operation is closed and the
                    // flag reset before OperationCanceledException is thrown, so the flag does not
                    // carry over. The same check follows the other result-set runs.
                    if (m_context.m_isManualCanceled.get()) {
                        m_client.closeOperation(m_context);
                        m_context.m_isManualCanceled.set(false);
                        throw new OperationCanceledException(101, HiveJDBCMessageKey.HIVE_QUERY_EXE_CANCEL.name());
                    }

                    // 4. Create & open HiveJDBCResultSet .
                    final HiveJDBCResultSet resultSet = new HiveJDBCResultSet(
                        m_context, m_client, m_statement, m_connection,
                        m_logger, isRowCountQuery(), m_queryTranslationFailed);
                    resultSet.openCursor();

                    // 5. Add to ExecutionResults.
                    m_results.getResults().clear();
                    // Clearing first makes this result set replace the empty placeholder that the
                    // second constructor added for queries with markers.
                    m_results.addResultSet(resultSet);
                } else if (m_settings.m_preparedStmtGetMetadataLimitZero && !m_isDirectExecuteQuery) {
                    if (null != m_prepareLimitZeroMetadataQueryContext) {
                        m_client.closeOperation(m_prepareLimitZeroMetadataQueryContext);
                        m_context = m_client.executeStatement(m_nativeQuery, this, m_statement);
                    } else if(!m_context.m_isLimitZeroQueryParseFailed) {
                        m_context = m_client.executeStatement(m_nativeQuery, this, m_statement);
                    }
                    if (m_context.m_isManualCanceled.get()) {
                        m_client.closeOperation(m_context);
                        m_context.m_isManualCanceled.set(false);
                        throw new OperationCanceledException(101, HiveJDBCMessageKey.HIVE_QUERY_EXE_CANCEL.name());
                    }
                    final HiveJDBCResultSet resultSet = new HiveJDBCResultSet(m_context, m_client, m_statement,
                                m_connection, m_logger, isRowCountQuery(), m_queryTranslationFailed);
                    resultSet.openCursor();
                    m_results.getResults().clear();
                    m_results.addResultSet(resultSet);
                } else {
                    // Direct execution or no limit-zero setting: the result set built during
                    // prepare is reused, so m_results must hold a HiveJDBCResultSet as its first
                    // entry. executeQuery runs again only when that result set has no open cursor.
                    final HiveJDBCResultSet resultSet = (HiveJDBCResultSet)((ExecutionResult) m_results.getResults().get(0)).getResult();
		                // When getMetadataWithoutLimit is enabled in a new connection,
		                // the statement is prepared only if needed, and the result set
		                // may not have an open cursor in this scenario.
                    if (null != m_prepareLimitZeroMetadataQueryContext && m_prepareLimitZeroMetadataQueryContext.m_isManualCanceled.get()) {
                        m_client.closeOperation(m_context);
                        m_context.m_isManualCanceled.set(false);
                        throw new OperationCanceledException(101, HiveJDBCMessageKey.HIVE_QUERY_EXE_CANCEL.name());
                    }
                    if (!resultSet.hasOpenCursor()) {
                        executeQuery(m_nativeQuery);
                    }
                }
            }
        }
    }

    @Override
    public void finalizePushedParamData() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
    }

    /**
     * While m_parameterCount is -2, the cached list is returned as is; a null cache falls through
     * and yields an empty list. With markers, the first call builds one VARCHAR input entry per
     * marker, numbered from 1, so a count of 3 gives entries 1, 2 and 3; later calls return that
     * same list. Zero markers yield a new empty list.
     */
    @Override
    public ArrayList<ParameterMetadata> getMetadataForParameters() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);

        if ((null != m_cachedParameterMetadata) && (-2 == m_parameterCount)) {
            return m_cachedParameterMetadata;
        } else {
            if (m_parameterCount > 0) {
                if (m_isParamPrepareStage) {
                    m_paramMetadataList = new ArrayList<ParameterMetadata>();
                    for (int i = 0; i < m_parameterCount; i++) {
                        ParameterMetadata param = new ParameterMetadata((i + 1),
                            ParameterType.INPUT, java.sql.Types.VARCHAR);
                        m_paramMetadataList.add(param);
                    }
                    m_isParamPrepareStage = false;
                }
                return m_paramMetadataList;
            }
            return new ArrayList<ParameterMetadata>();
        }
    }

    @Override
    public int getNumParams() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        // Any negative count, such as the -2 sentinel, is reported as 0.
        if (m_parameterCount >= 0) {
            return m_parameterCount;
        }
        return 0;
    }

    @Override
    public ExecutionResults getResults() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        // executeQuery clears and refills m_results, so a fresh container is created before it
        // runs.
        if (null == m_results) {
            m_results = new ExecutionResults();
            executeQuery(m_nativeQuery);
        }
        return m_results;
    }

    /**
     * Rebuilds m_paramMetadataList from the mapped types, keyed by zero-based index while entries
     * are numbered from 1. With two markers and a map holding only key 0, entry 1 takes that
     * TypeMetadata and entry 2 stays VARCHAR. The old list is copied first so each entry keeps its
     * convertInputToString flag, which needs at least m_parameterCount old entries. A null map
     * resets every entry to VARCHAR without keeping the flags.
     */
    @Override
    public void pushMappedParamTypes(Map<Integer, TypeMetadata> mappedTypesParamLink)
        throws ErrorException {
        if (m_parameterCount > 0) {
            ArrayList<ParameterMetadata> list = new ArrayList<ParameterMetadata>(m_paramMetadataList);
            m_paramMetadataList.clear();
            if (null == mappedTypesParamLink) {
                for (int i = 0; i < m_parameterCount; i++) {
                    final ParameterMetadata param = new ParameterMetadata((i + 1),
                        ParameterType.INPUT, java.sql.Types.VARCHAR);
                    m_paramMetadataList.add(param);
                }
            } else {
                for (int i = 0; i < m_parameterCount; i++) {
                    final ParameterMetadata param;
                    if (null == mappedTypesParamLink.get(i)) {
                        param = new ParameterMetadata((i + 1), ParameterType.INPUT, java.sql.Types.VARCHAR);
                    } else {
                        final int type = mappedTypesParamLink.get(i).getType();
                        param = new ParameterMetadata((i + 1), ParameterType.INPUT,
                            mappedTypesParamLink.get(i), 0, null, false, Nullable.NULLABLE);
                    }
                    if (list.get(i) != null) {
                        param.setConvertInputToString(list.get(i).shouldConvertInputToString());
                    }
                    m_paramMetadataList.add(param);
                }
            }
        }
    }

    /**
     * Values passed here are only logged; binding happens in execute from its ExecutionContexts.
     */
    @Override
    public void pushParamData(int i, ParameterInputValue parameterInputValue)
        throws BadDefaultParamException, ErrorException {
        LogUtilities.logFunctionEntrance(m_logger, i, parameterInputValue);
    }

    /**
     * Executes the Work provided on the Server.
     *
     * @param query
     *            The query to be sent to server.
     *
     * @throws ErrorException
     */
    public void executeQuery(final String query) throws ErrorException {
        // During prepare under the limit-zero metadata setting, the statement is first rewritten
        // by nativeLimitZeroQueryBuilder; direct execution and later runs use the text unchanged.
        LogUtilities.logFunctionEntrance(m_logger, query);
        String headQuery = query;
        if (m_settings.m_preparedStmtGetMetadataLimitZero && !m_isDirectExecuteQuery && m_isPrepareStage) {
            headQuery = HiveJDBCLimitZeroPreparedStatementMetadataUtils.nativeLimitZeroQueryBuilder(headQuery,
                m_client, m_settings);
        }

    	try {
            // Only the first call classifies, because of m_rowCountIsSet, so rewritten text cannot
            // change a kind already set by a constructor.
            setIsRowCountResult(headQuery);
            if (isRowCountQuery()) {
	    		executeRowCountQueryHelper(headQuery);
			} else {
				executeNonRowCountQueryHelper(headQuery);
            }
		} catch (final OperationCanceledException e) {
			throw e;
        } catch (final ErrorException e) {
			// Other errors become a general warning. In the limit-zero prepare case the original
			// text is run instead and m_isLimitZeroQueryParseFailed is set. That makes execute
			// reuse this context and the code below build the result set from m_context. In every
			// other case the error propagates.
			CoreUtils.postWarning(e, m_client.getWarningListener(),
                WarningCode.GENERAL_WARNING, 101,
				HiveJDBCMessageKey.DATABASE_TABLE_GENERAL_ERR.name(), m_logger,
				m_settings.m_suppressWarningsAsDebugLog);
            if (m_settings.m_preparedStmtGetMetadataLimitZero && !m_isDirectExecuteQuery && m_isPrepareStage) {
                m_context = m_client.executeStatement(query, this, m_statement);
                m_context.m_isLimitZeroQueryParseFailed = true;
            } else {
                throw e;
            }
        }

        if (m_context.m_isManualCanceled.get()) {
            m_client.closeOperation(m_context);
            m_context.m_isManualCanceled.set(false);
            throw new OperationCanceledException(101, HiveJDBCMessageKey.HIVE_QUERY_EXE_CANCEL.name());
        }

        // Only the first constructor reaches this. The earlier call already classified the
        // statement, so m_rowCountIsSet turns this call into a no-op and only the flag changes.
        if (!m_isQueryTypeIdentified) {
            setIsRowCountResult(headQuery);
            m_isQueryTypeIdentified = true;
        }

        m_results.getResults().clear();
        if (!isRowCountQuery()) {
            HiveJDBCResultSet resultSet = null;
            // With the setting on and no parse failure, the result set uses
            // m_prepareLimitZeroMetadataQueryContext. executeNonRowCountQueryHelper has just set
            // it to the context it ran, so during prepare the result set reads the limit-zero
            // query's metadata.
            if (m_settings.m_preparedStmtGetMetadataLimitZero && !m_context.m_isLimitZeroQueryParseFailed) {
                resultSet = new HiveJDBCResultSet(m_prepareLimitZeroMetadataQueryContext, m_client, m_statement,
                    m_connection, m_logger, isRowCountQuery(), m_queryTranslationFailed);
            } else {
                resultSet = new HiveJDBCResultSet(m_context, m_client,
                    m_statement, m_connection, m_logger, isRowCountQuery(), m_queryTranslationFailed);
            }
            resultSet.openCursor();
            m_results.addResultSet(resultSet);
        } else {
            // Row-count runs report m_rowCount from the context whose operation the helper has
            // already closed.
            m_results.addRowCountResult(new DSISimpleRowCountResult(
                m_context.m_rowCount));
        }
    }

    /**
     * Only consulted by getMetadataForParameters while m_parameterCount is -2, that is, after the
     * first constructor.
     */
    public void setParameterMetadataForPrepareStatement(ArrayList<ParameterMetadata> param) {
        m_cachedParameterMetadata = param;
    }

    @Override
    public HiveExecutionContext getExeContext() {
        // A context is returned only once its execute response exists, so getQueryLog and
        // hasMoreLogs pass null to the client before any statement has been answered.
        if (null != m_context) {
            if (null != m_context.m_executeResponse) {
                return m_context;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public HiveJDBCStatement getStatement() {
        return m_statement;
    }

    @Override
    public void setExeContext(HiveExecutionContext exeCtx) {
        m_context = exeCtx;
    }

    @Override
    public int getQueryTimeout() throws Exception {
        // The statement property is multiplied by 1000, so a property value of 30 gives 30000; any
        // failure is rethrown unchanged.
        try {
            return m_statement
                .getProperty(3).getInt() * 1000;
        } catch (Exception e) {
            throw e;
        }
    }

    public String getYarnATSGuid() {
        // Base64-encodes the operation GUID bytes, drops the '=' padding and swaps '+' and '/' for
        // '-' and '_', giving the URL-safe Base64 form. A 16-byte GUID yields 24 characters with
        // two padding marks, so 22 remain. Null is returned before any execute response exists.
        if (null != m_context && null != m_context.m_executeResponse) {
            final TOperationHandle handle = m_context.m_executeResponse.getOperationHandle();
            return new String(Base64.encodeBase64(handle.getOperationId().getGuid())).replace("=", "").replace("+","-").replace("/","_");
        } else {
            return null;
        }
    }

    public List<String> getQueryLog(boolean incremental, int fetchSize) throws ErrorException {
        return m_client.getQueryLog(getExeContext(), incremental, fetchSize);
    }

    public boolean hasMoreLogs() {
        return m_client.hasMoreLogs(getExeContext());
    }

    public boolean isRowCountQuery() {
        return m_isRowCountQuery;
    }

    public List<TSparkParameter> getParameterList() {
        return m_parameterList;
    }

    public void setParameterList(List<TSparkParameter> parameterList) {
        m_parameterList = parameterList;
    }

    /*
     * Non row count query.
     */
    private void executeNonRowCountQueryHelper(String query) throws ErrorException {
        // m_hiveAsyncQueryTest switches the statement to asynchronous execution before the run. A
        // catalog-setting statement runs while holding the client lock, and the tracked catalog is
        // updated inside that lock. Other executors in this class that lock the same client
        // therefore cannot run between the server-side switch and the settings update.
        if (m_settings.m_hiveAsyncQueryTest) {
            m_statement.setAsyncExecution(true);
        }
        if (HiveJDBCQueryAnalyserUtils.isSetDatabricksCatalogStatement(query)) {
            String newCatalogName = HiveJDBCQueryAnalyserUtils.analyzeSetDatabricksCatalogStatement(query);
            synchronized (m_client) {
                m_context = m_client.executeStatement(query, this, m_statement);
                if (m_settings.m_trackCatalogFromQueries && null != newCatalogName) {
                    // Settings are updated while still holding the client lock.
                    synchronized (m_settings) {
                        m_settings.m_catalog = newCatalogName;
                    }
                }
            }
        } else {
            m_context = m_client.executeStatement(query, this, m_statement);
        }
        // Whenever the limit-zero setting is on, this run's context is remembered as the metadata
        // context, which executeQuery and execute read later.
        if (m_settings.m_preparedStmtGetMetadataLimitZero) {
            m_prepareLimitZeroMetadataQueryContext = m_context;
        }
    }

    /*
     * Row count query helper.
     */
    private void executeRowCountQueryHelper(String query) throws ErrorException {
        // Upsert conversion happens here, so row-count runs honour m_upsertQuery. USE CATALOG and
        // catalog-setting statements update m_catalog only when m_trackCatalogFromQueries is on,
        // while a plain USE updates m_Schema whenever a schema name is found. Each runs under the
        // client lock with the settings lock nested inside. The operation is then closed, but
        // m_context keeps the row count callers read.
        final String rowCountQuery = convertInsertToUpsert(query);
        if (HiveJDBCQueryAnalyserUtils.isUseCatalogStatement(rowCountQuery)) {
            String newCatalogName = HiveJDBCQueryAnalyserUtils.analyzeUseCatalogStatement(rowCountQuery);
            synchronized (m_client) {
                m_context = m_client.executeStatement(rowCountQuery, this, m_statement);
                if (m_settings.m_trackCatalogFromQueries && null != newCatalogName) {
                    // Settings are updated while still holding the client lock.
                    synchronized (m_settings) {
                        m_settings.m_catalog = newCatalogName;
                    }
                }
            }
        } else if (HiveJDBCQueryAnalyserUtils.isSetDatabricksCatalogStatement(rowCountQuery)) {
            String newCatalogName = HiveJDBCQueryAnalyserUtils.analyzeSetDatabricksCatalogStatement(rowCountQuery);
            synchronized (m_client) {
                m_context = m_client.executeStatement(rowCountQuery, this, m_statement);
                if (m_settings.m_trackCatalogFromQueries && null != newCatalogName) {
                    // Settings are updated while still holding the client lock.
                    synchronized (m_settings) {
                        m_settings.m_catalog = newCatalogName;
                    }
                }
            }
        } else if (HiveJDBCQueryAnalyserUtils.isUseStatement(rowCountQuery)) {
            String newSchemaName = HiveJDBCQueryAnalyserUtils.analyzeUseStatement(rowCountQuery);
            synchronized (m_client) {
                m_context = m_client.executeStatement(rowCountQuery, this, m_statement);
                if (null != newSchemaName) {
                    // Settings are updated while still holding the client lock.
                    synchronized (m_settings) {
                        m_settings.m_Schema = newSchemaName;
                    }
                }
            }
        } else {
            m_context = m_client.executeStatement(rowCountQuery, this, m_statement);
        }
        // Row Count queries do not produce result set, hence closing
        // the operation as soon as it completes.
        m_client.closeOperation(m_context);
    }

    /*
     * Row count query helper with parameter.
     */
    private void executeRowCountQueryHelper(String query, List<TSparkParameter> sparkParaList) throws ErrorException {
        // Same dispatch as the single-argument form. Only the general branch uses the
        // TSparkParameter list, storing it through setParameterList in native parameterized mode
        // before the statement runs, so USE and catalog statements ignore the values.
        final String rowCountQuery = convertInsertToUpsert(query);
        if (HiveJDBCQueryAnalyserUtils.isUseCatalogStatement(rowCountQuery)) {
            String newCatalogName = HiveJDBCQueryAnalyserUtils.analyzeUseCatalogStatement(rowCountQuery);
            synchronized (m_client) {
                m_context = m_client.executeStatement(rowCountQuery, this, m_statement);
                if (m_settings.m_trackCatalogFromQueries && null != newCatalogName) {
                    // Settings are updated while still holding the client lock.
                    synchronized (m_settings) {
                        m_settings.m_catalog = newCatalogName;
                    }
                }
            }
        } else if (HiveJDBCQueryAnalyserUtils.isSetDatabricksCatalogStatement(rowCountQuery)) {
            String newCatalogName = HiveJDBCQueryAnalyserUtils.analyzeSetDatabricksCatalogStatement(rowCountQuery);
            synchronized (m_client) {
                m_context = m_client.executeStatement(rowCountQuery, this, m_statement);
                if (m_settings.m_trackCatalogFromQueries && null != newCatalogName) {
                    // Settings are updated while still holding the client lock.
                    synchronized (m_settings) {
                        m_settings.m_catalog = newCatalogName;
                    }
                }
            }
        } else if (HiveJDBCQueryAnalyserUtils.isUseStatement(rowCountQuery)) {
            String newSchemaName = HiveJDBCQueryAnalyserUtils.analyzeUseStatement(rowCountQuery);
            synchronized (m_client) {
                m_context = m_client.executeStatement(rowCountQuery, this, m_statement);
                if (null != newSchemaName) {
                    // Settings are updated while still holding the client lock.
                    synchronized (m_settings) {
                        m_settings.m_Schema = newSchemaName;
                    }
                }
            }
        } else {
            if (m_settings.m_useNativeQuery
                && m_settings.m_enableNativeParameterizedQuery
                && m_settings.m_platformVersionUtils.supportsNativeModeParameterizedQuery(m_settings)) {
                setParameterList(sparkParaList);
                LogUtilities.logDebug("The spark parameters for parameterized query are  " + sparkParaList, m_logger);
            }
            m_context = m_client.executeStatement(rowCountQuery, this, m_statement);
        }
        // Row Count queries do not produce result set, hence closing
        // the operation as soon as it completes.
        m_client.closeOperation(m_context);
    }

    private void executeHelperParameter(ExecutionContexts executionContexts) throws ErrorException {
        // m_nativeQuery itself is rewritten, so the upsert form persists for later calls. In
        // native parameterized mode each execution context runs as its own statement and m_context
        // ends with the last, so three contexts mean three runs and execute reports the third
        // run's count. Otherwise UPDATE text becomes one run per generated query. INSERT or UPSERT
        // becomes one query built from an iterator over the contexts. Anything else accepts a
        // single context only.
        m_nativeQuery = convertInsertToUpsert(m_nativeQuery);
        Iterator<ExecutionContext> executionContextIterator = executionContexts
            .contextIterator();
        List<TSparkParameter> sparkParaList = new ArrayList<TSparkParameter>();

        if (m_settings.m_useNativeQuery
            && m_settings.m_enableNativeParameterizedQuery
            && m_settings.m_platformVersionUtils.supportsNativeModeParameterizedQuery(m_settings)) {
            while (executionContextIterator != null && executionContextIterator.hasNext()){
                sparkParaList = CoreUtils.getParameterList(m_nativeQuery, executionContextIterator.next());
                LogUtilities.logDebug("The spark parameters for parameterized query are  " + sparkParaList, m_logger);
                executeRowCountQueryHelper(m_nativeQuery, sparkParaList);
            }
        } else if (m_nativeQuery.toUpperCase(Locale.ENGLISH).startsWith("UPDATE")) {
            for (final String query : getUpdateQueriesWithParametersPopulated(m_nativeQuery, executionContexts)) {
                executeRowCountQueryHelper(query);
            }
        } else if (m_nativeQuery.toUpperCase(Locale.ENGLISH).startsWith("INSERT")
            || m_nativeQuery.toUpperCase(Locale.ENGLISH).startsWith("UPSERT")) {
            executeRowCountQueryHelper(getInsertQueryWithParametersPopulated(
                m_nativeQuery, executionContexts));
        } else {
            String finalQuery = getQueryWithParametersPopulated(
                m_nativeQuery, executionContexts);
            executeRowCountQueryHelper(finalQuery);
        }
    }

    private String getInsertQueryWithParametersPopulated(final String query,
        final ExecutionContexts executionContexts) throws ErrorException {
        final Iterator<ExecutionContext> executionContextIterator = executionContexts
            .contextIterator();
        return CoreUtils.buildInsertQueryWithParameters(query,
            executionContextIterator);
    }

    private List<String> getUpdateQueriesWithParametersPopulated(final String query,
        final ExecutionContexts executionContexts) throws ErrorException {
        final Iterator<ExecutionContext> executionContextIterator = executionContexts.contextIterator();
        return CoreUtils.buildUpdateQueryWithParameters(query, executionContextIterator);
    }


    /**
     * Get the final query which can be executed after substituting parameters
     * in the query
     *
     * @throws ErrorException
     *
     */
    private static String getQueryWithParametersPopulated(final String query,
        final ExecutionContexts executionContexts) throws ErrorException {
        // The builder consumes contexts from the iterator. Any context left afterwards means a
        // batch, which this path rejects with the batch error rather than running more than one
        // statement.
        final Iterator<ExecutionContext> executionContextIterator = executionContexts
            .contextIterator();
        /*
         * Main concern here is if there are list of execution contexts then
         * there can be multiple queries to be executed. And how should we
         * collate the results of all those queries to be shown in client as a
         * single result is not clear.
         */
        final String finalQuery = CoreUtils.buildQueryWithParameters(query,
            executionContextIterator);
        // Adding a check to stop execution when items in context are more than 1
        if (executionContextIterator.hasNext()) {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.HIVE_QUERY_EXE_BATCH_ERR.name());
        }
        return finalQuery;
    }

    /**
     * Decides once per executor whether the statement yields a row count. Text is trimmed,
     * stripped of comments and upper-cased with Locale.ENGLISH so case mapping does not depend on
     * the default locale. Checks run in order: WITH handling, configured non-row-count prefixes,
     * built-in row-count keywords, built-in result-set keywords, then the statement's execute
     * type.
     */
    private void setIsRowCountResult(String query) {
        LogUtilities.logFunctionEntrance(m_logger, query);
        if (m_rowCountIsSet) {
            return;
        }
        m_rowCountIsSet = true;
        // Strip comments and normalize case
        String translatedQuery = ParseQueryUtils.parseCommentsOnSingleQuery(query.trim()).toUpperCase(Locale.ENGLISH).trim();
        // keep track of leading characters for open brackets and white spaces to check via 'isEmpty'
        int leadingEmptyPrefix = 0;
        // A leading WITH makes a result-set query when m_cteQueryResultSet is on; otherwise the
        // WITH part is removed and the remaining text is classified.
        if (translatedQuery.startsWith(WITH_CASE)) {
            if (m_settings.m_cteQueryResultSet) {
                m_isRowCountQuery = false;
                return;
            } else {
                translatedQuery = HiveJDBCQueryAnalyserUtils.removeWithExpression(translatedQuery);
            }
        }

        // Counts leading '(' and whitespace so the SELECT and SHOW checks can skip them: for
        // ((SELECT 1)) the count is 2 and startsWith with SELECT at offset 2 matches. Other
        // keywords are tested from position 0 only.
        int iLen = translatedQuery.length();
        for(int i = 0; i < iLen; ++i) {
            final char cLetter = translatedQuery.charAt(i);
            if ('(' == cLetter || Character.isWhitespace(cLetter)) {
                ++leadingEmptyPrefix;
            } else {
                break;
            }
        }
        // Configured prefixes are checked first, so they can make even an INSERT return a result
        // set.
        for (int nonRowCountQueryPrefixIndex = 0;
                nonRowCountQueryPrefixIndex < m_settings.m_nonRowcountQueryPrefixes.size();
                nonRowCountQueryPrefixIndex++) {
            if (translatedQuery.startsWith(m_settings.m_nonRowcountQueryPrefixes.get(nonRowCountQueryPrefixIndex))) {
                m_isRowCountQuery = false;
                return;
            }
        }
        // A match here ends classification as a row count before any result-set keyword or execute
        // type is consulted.
        if (translatedQuery.startsWith(DROP_CASE) ||
            translatedQuery.startsWith(ALTER_CASE) ||
            translatedQuery.startsWith(CREATE_CASE) ||
            translatedQuery.startsWith(USE_CASE) ||
            translatedQuery.startsWith(TRUNCATE_CASE) ||
            translatedQuery.startsWith(ABORT_CASE) ||
            translatedQuery.startsWith(GRANT_CASE) ||
            translatedQuery.startsWith(LOAD_DATA_CASE) ||
            translatedQuery.startsWith(INSERT_CASE) ||
            translatedQuery.startsWith(UPDATE_CASE) ||
            translatedQuery.startsWith(DELETE_CASE) ||
            translatedQuery.startsWith(MERGE_CASE) ||
            translatedQuery.startsWith(UPSERT_CASE) ||
            translatedQuery.startsWith(CACHE_CASE) ||
            translatedQuery.startsWith(CLEAR_CACHE_CASE) ||
            translatedQuery.startsWith(COPY_INTO_CASE)) {
            m_isRowCountQuery = true;
            return;
        } else {
            // SET_DESCR_VALUE is matched against the original query, not the normalized text, and
            // matches() needs the whole string. set some.key matches and so returns a result set,
            // while set a=1 does not because of the '='; a leading space also prevents a match.
            final Matcher m = SET_DESCR_VALUE.matcher(query);
            // An empty statement counts as a result-set query; SET with a key and value does so
            // only when m_setKeyValueQueryResultSet is on.
            if (translatedQuery.isEmpty() ||
                translatedQuery.startsWith(SELECT_CASE, leadingEmptyPrefix) ||
                translatedQuery.startsWith(DESCRIBE_CASE) ||
                translatedQuery.startsWith(EXPLAIN_CASE) ||
                translatedQuery.startsWith(SHOW_CASE, leadingEmptyPrefix) ||
                translatedQuery.startsWith(VALUES_UCASE) ||
                translatedQuery.equals(SET_CASE) ||
                translatedQuery.equals(SET_V_CASE) ||
                (m_settings.m_setKeyValueQueryResultSet && (translatedQuery.startsWith(SET_CASE))) ||
                translatedQuery.startsWith(DESC_CASE) ||
                translatedQuery.startsWith(COMPUTE_CASE) ||
                translatedQuery.startsWith(FROM_CASE) ||
                m.matches()) {
                m_isRowCountQuery = false;
                return;
            } else {
                // Statements matching no keyword follow how they were executed. EXECUTE_UPDATE
                // expects a count and EXECUTE_QUERY a result set; any other execute type uses the
                // inverse of m_unrecognizedStmtReturnsQueryResult.
                if (HiveJDBCStatement.ExecuteMethodType.EXECUTE_UPDATE == m_statement.getExecuteType()) {
                    m_isRowCountQuery = true;
                } else if (HiveJDBCStatement.ExecuteMethodType.EXECUTE_QUERY == m_statement.getExecuteType()) {
                    m_isRowCountQuery = false;
                } else {
                    // Unrecognized statements follow the configured default.
                    m_isRowCountQuery = !m_settings.m_unrecognizedStmtReturnsQueryResult;
                }
                return;
            }
        }
    }

    /*
     * When upsertQuery flag is used insert is converted into upsert in native mode.
     */
    private String convertInsertToUpsert(String query) {
        // This applies only with m_upsertQuery on and no whole word UPSERT present. The first
        // INSERT, matched case-insensitively and without a word boundary, then becomes UPSERT:
        // insert into t select 1 becomes UPSERT into t select 1. The UPSERT check makes repeated
        // calls leave the text unchanged.
        if (m_upsertQuery && !Pattern.compile("(?i)\\bUPSERT\\b").matcher(query).find()) {
            query = query.replaceFirst("(?i)INSERT", "UPSERT");
        }
        return query;
    }
}
