/*
 * Executes prepared statements by translating the engine's parsed statement tree into query text
 * and sending it to the server through a native executor, which is created on the first execute
 * call and kept for later calls. The translation also fills a list of column metadata, which is
 * then attached to the native executor's execution context if the run is still going, or used to
 * merge the result set's column names if it has finished. The native executor exists only between
 * a successful execute and a close, error or cancel. While it exists, results, parameter metadata,
 * query logs and the execution context come from it; otherwise the base SQL engine executor
 * answers, or null, an empty list or true is returned.
 */
package com.amazon.impala.hivecommon.dataengine;

import com.amazon.impala.dsi.core.impl.DSIDriverSingleton;
import com.amazon.impala.dsi.core.utilities.ConnSettingRequestMap;
import com.amazon.impala.dsi.dataengine.utilities.ColumnMetadata;
import com.amazon.impala.dsi.dataengine.utilities.ExecutionContexts;
import com.amazon.impala.dsi.dataengine.utilities.ExecutionResult;
import com.amazon.impala.dsi.dataengine.utilities.ExecutionResults;
import com.amazon.impala.dsi.dataengine.utilities.ParameterMetadata;
import com.amazon.impala.dsi.exceptions.BadDefaultParamException;
import com.amazon.impala.dsi.exceptions.ExecutingException;
import com.amazon.impala.dsi.exceptions.OperationCanceledException;
import com.amazon.impala.dsi.exceptions.ParsingException;
import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.api.HiveExecutionContext;
import com.amazon.impala.hivecommon.api.IHiveClient;
import com.amazon.impala.hivecommon.core.CoreUtils;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonConnection;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.amazon.impala.hivecommon.core.HiveJDBCStatement;
import com.amazon.impala.hivecommon.querytranslation.IQueryTranslator;
import com.amazon.impala.jdbc.utils.ParseQueryUtils;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.AEStatements;
import com.amazon.impala.sqlengine.dsiext.dataengine.SqlDataEngineContext;
import com.amazon.impala.sqlengine.dsiext.dataengine.SqlQueryExecutor;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Hive Implementation of the IQueryExecutor interface. Queries are translated
 * and then executed through a native query executor.
 */
public class HiveJDBCDSIExtQueryExecutor extends SqlQueryExecutor {

    /** Hive client to which execution requests will be forwarded. */
    private IHiveClient m_client;

    /** Hive statement. */
    private HiveJDBCStatement m_statement;

    /** JDBC Connection */
    protected HiveJDBCCommonConnection m_connection;

    /**
     * Passed unchanged to every native executor this class creates, so it fixes how all of that
     * executor's queries are run.
     */
    private boolean m_isDirectExecuteQuery;

    /** Executor for native query execution. */
    private HiveJDBCNativeQueryExecutor m_nativeQueryExecutor = null;

    private static final String EXPR_COL_NAME = "EXPR_";

    /**
     * Driver settings given by the caller; getResults reads them, and translateQuery passes them
     * to the translator alongside the platform and server version data taken from the connection's
     * own settings.
     */
    protected HiveJDBCSettings m_settings;
        
    /** 
     * MetaData for parameters set during prepare call
     */
    ArrayList<ParameterMetadata> m_cachedParameterMetadata = new ArrayList<>();

    private ConnSettingRequestMap m_requestMap;

    public HiveJDBCDSIExtQueryExecutor(
		    AEStatements aeStatements,
            SqlDataEngineContext context,
            ILogger log,
            HiveJDBCSettings settings,
            IHiveClient client,
            HiveJDBCStatement statement,
            HiveJDBCCommonConnection connection,
            boolean isDirectExecuteQuery,
            ConnSettingRequestMap requestMap)
            throws ErrorException {

        super(aeStatements, context, log);
        LogUtilities.logFunctionEntrance(log, aeStatements, context, log, settings, client, "...");
        m_aeStatements = aeStatements;
        m_client = client;
        m_statement = statement;
        m_connection = connection;
        m_settings = settings;
        m_isDirectExecuteQuery = isDirectExecuteQuery;
        m_requestMap = requestMap;

    }

    /**
     * The translator fills senColumns as an output list while it returns the query text, so the
     * caller must pass a fresh, empty list for each translation.
     */
    protected String translateQuery( ExecutionContexts contexts,
                                     IQueryTranslator translator,
                                     ArrayList<ColumnMetadata> senColumns) throws ErrorException {
        return  translator.translate(
                m_aeStatements, contexts, this, m_connection.getSettings().m_platformVersionUtils, m_connection.getSettings().m_serverVersion, m_settings, senColumns);
    }



    /**
     * The statement's cancel flag is cleared before the base executor's, so neither layer still
     * holds a stale cancel when the next execute starts.
     */
    @Override
    public void clearCancel() {

        LogUtilities.logFunctionEntrance(m_log);
        m_statement.clearCancel();
        super.clearCancel();
    }

    /**
     * Only a native executor created by an earlier execute is closed; if execute never ran,
     * nothing is released.
     */
    @Override
    public void close() {

        LogUtilities.logFunctionEntrance(m_log);
        if (null != m_nativeQueryExecutor) {
            m_nativeQueryExecutor.close();
        }
   }

    /**
     * Translates, runs each resulting query in order and then routes the translator's column
     * metadata; the pushed parameter data is cleared in every outcome.
     */
    @Override
    public void execute(ExecutionContexts contexts,
                        IWarningListener listener) throws
                                                 BadDefaultParamException,
                                                 ParsingException,
                                                 ExecutingException,
                                                 OperationCanceledException,
                                                 ErrorException {

        LogUtilities.logFunctionEntrance(m_log, contexts, listener);

        try {
            
            // The executor is created lazily and reused by later execute calls until a failed
            // query or a cancel discards it.
            if (null == this.m_nativeQueryExecutor) {
                this.m_nativeQueryExecutor =
                        new HiveJDBCNativeQueryExecutor(
                                m_log, m_client, m_statement, m_connection, m_isDirectExecuteQuery, getContext());
            }

            // The translator comes from the process-wide driver instance, so the cast fails if
            // that driver is not a HiveJDBCCommonDriver.
            IQueryTranslator queryTranslator = ((HiveJDBCCommonDriver)(DSIDriverSingleton.getInstance())).getQueryTranslator();

            ArrayList<ColumnMetadata> senColumns = new ArrayList<>();

            String query = translateQuery(contexts, queryTranslator, senColumns);
             
            // split the query into multiple queries if necessary
            ArrayList<String> queries = ParseQueryUtils.splitQueries(query);

            // Queries run one after another, and the first failure stops the rest from being sent.
            for (String transformedQuery : queries) {
                try {
                    this.m_nativeQueryExecutor.executeQuery(transformedQuery);
                } catch (ErrorException e) {
                    // On a failed query, the executor is closed and the field set to null before
                    // rethrowing, so the next execute builds a new one and getResults and
                    // getMetadataForParameters use the base class path meanwhile.
                    ErrorException eToBeRethrown = e;
                    if (null != this.m_nativeQueryExecutor) {
                        HiveJDBCNativeQueryExecutor executor = this.m_nativeQueryExecutor;
                        this.m_nativeQueryExecutor = null;
                        executor.close();
                    }
                    throw eToBeRethrown;
                }
            }
            
            // If execution is not complete, hand the columns to the execution context,
            // otherwise apply them to the result set directly
            if (null != this.m_nativeQueryExecutor.getExeContext() && 
	            false == this.m_nativeQueryExecutor.getExeContext().m_isExecutionComplete) {
                	this.m_nativeQueryExecutor.getExeContext().m_sencolumns = senColumns;
            } else if (senColumns.size() > 0) {
                // Only the first entry of the results is examined, and only a HiveJDBCResultSet
                // gets its column names merged with the translated columns; other result kinds are
                // left as they are.
                ExecutionResults exerets =  this.m_nativeQueryExecutor.getResults();
                    Object resObject = ((ExecutionResult) exerets.getResults().get(0)).getResult();
                    if (resObject instanceof HiveJDBCResultSet) {
                        HiveJDBCResultSet resultSet = (HiveJDBCResultSet)resObject;
                        resultSet.consolidateResultColumnNames(senColumns);
                    }
            }

        } catch (OperationCanceledException e) {

            // A cancel during translation or execution discards the executor, whereas an
            // ErrorException from translation alone leaves it in place for reuse.
            if (null != this.m_nativeQueryExecutor) {
                this.m_nativeQueryExecutor.close();
                this.m_nativeQueryExecutor = null;
            }

            throw e;
        }finally {
	        // Runs after success, error or cancel, so parameter data pushed for this execution
	        // never leaks into the next one.
	        super.clearPushedParamData();
        }
    }

  /**
     * This api will return metadata for parameter markers for prepare phase.
     * @return ArrayList<ParameterMetadata> m_cachedParameterMetadata
     * @throws ErrorException
     */
    @Override
    public ArrayList<ParameterMetadata> getMetadataForParameters() throws ErrorException {

        LogUtilities.logFunctionEntrance(m_log);

        // Once a native executor exists, the cached parameter flags are pushed into it first, and
        // its answer is returned instead of the base class's.
        if (null != m_nativeQueryExecutor) {

            m_nativeQueryExecutor.setParameterMetadataForPrepareStatement(m_cachedParameterMetadata);
            return m_nativeQueryExecutor.getMetadataForParameters();
        } 
        else {
            // Before the first execute, the old cache is copied, the cache is replaced with the
            // base engine's metadata, and each entry's convert-to-string flag is copied across by
            // position, but only if both lists have the same length; for example, two old entries
            // and two new ones keep both flags, while two old and three new lose them all.
            ArrayList<ParameterMetadata> m_parameterMetadata = new ArrayList<>(m_cachedParameterMetadata);
            m_cachedParameterMetadata = super.getMetadataForParameters();

            if (m_cachedParameterMetadata.size() == m_parameterMetadata.size()) {
                for (int i = 0; i < m_parameterMetadata.size(); i++) {
                    m_cachedParameterMetadata.get(i).setConvertInputToString(m_parameterMetadata.get(i).shouldConvertInputToString());
                }
            }

            return m_cachedParameterMetadata;
        }
    }

    /**
     * This returns the results from the query.
     * If a native executor exists, its results are returned. Otherwise the
     * super implementation is used, with column names lower-cased when alias
     * case is not preserved and complex columns removed when they are not
     * supported in results.
     */
    @Override
    public ExecutionResults getResults() throws ErrorException {

        LogUtilities.logFunctionEntrance(m_log);

        if (null != m_nativeQueryExecutor) {
            return m_nativeQueryExecutor.getResults();
        } else {
            ExecutionResults rets = super.getResults();
            
            if (false == m_settings.m_platformVersionUtils.preservesAliasCase(m_settings)) {
            	CoreUtils.modifyColumnNameToLowerCase(rets);
            }
            if (m_settings.m_platformVersionUtils.supportsNestedDataTypes(m_settings.m_serverVersion)
                && (false == m_settings.m_platformVersionUtils.supportsComplexTypesInResults()))
            {
              // Remove complex types, since they are not supported in results.
              CoreUtils.removeComplexColumns(rets);
            }
            return rets;
        }
    }

	/**
	 * @return the context of the operation that the native executor ran last, or null.
	 */
	public HiveExecutionContext getExeContext() {
		return (null == m_nativeQueryExecutor) ? null : m_nativeQueryExecutor.getExeContext();
	}

	/**
	 * Returns null until an execute has created the native executor, and again after an error or
	 * cancel has discarded it.
	 */
	public String getYarnATSGuid() {
		if (null != m_nativeQueryExecutor) {
			return m_nativeQueryExecutor.getYarnATSGuid();
		} else {
			return null;
		}
	}
	
    /**
     * Without a native executor, an empty immutable list is returned instead of asking the server.
     */
    public List<String> getQueryLog(boolean firstFetchAttempt, int maxRows) 
    		throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log);
        if (null != m_nativeQueryExecutor) {
            List<String> ret = m_nativeQueryExecutor.getQueryLog(firstFetchAttempt, maxRows);
            return ret;
        } else {
            List<String> empty = Collections.<String>emptyList();
            return empty;
        }
    }

	public boolean hasMoreLogs() {
		LogUtilities.logFunctionEntrance(m_log);
		if (null != m_nativeQueryExecutor) {
			return m_nativeQueryExecutor.hasMoreLogs();
		} else {
			return true;
		}
	}
}
