package com.amazon.impala.jdbc.common;

import com.amazon.impala.dsi.core.impl.DSIStatement;
import com.amazon.impala.dsi.core.interfaces.IStatement;
import com.amazon.impala.dsi.core.utilities.Variant;
import com.amazon.impala.dsi.dataengine.impl.DSIMetadataOnlyResultSet;
import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.dataengine.interfaces.IDataEngine;
import com.amazon.impala.dsi.dataengine.interfaces.IErrorResult;
import com.amazon.impala.dsi.dataengine.interfaces.IQueryExecutor;
import com.amazon.impala.dsi.dataengine.interfaces.IResultSet;
import com.amazon.impala.dsi.dataengine.interfaces.IRowCountResult;
import com.amazon.impala.dsi.dataengine.utilities.ExecutionContext;
import com.amazon.impala.dsi.dataengine.utilities.ExecutionContexts;
import com.amazon.impala.dsi.dataengine.utilities.ExecutionResult;
import com.amazon.impala.dsi.dataengine.utilities.ExecutionResultType;
import com.amazon.impala.dsi.dataengine.utilities.ExecutionResults;
import com.amazon.impala.dsi.dataengine.utilities.ParameterGeneratedValues;
import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.exceptions.JDBCMessageKey;
import com.amazon.impala.jdbc.common.utilities.WrapperUtilities;
import com.amazon.impala.jdbc.interfaces.IJDBCObjectFactory;
import com.amazon.impala.jdbc.interfaces.IJDBCStatement;
import com.amazon.impala.jdbc.interfaces.IResultSetParent;
import com.amazon.impala.jdbc.utils.ParseQueryUtils;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;
import com.amazon.impala.support.exceptions.ExceptionType;
import com.amazon.impala.utilities.JDBCVersion;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * JDBC statement over a DSI statement: each execution prepares the SQL with a new data engine
 * of the DSI statement and runs the query executor that it returns.
 */
public abstract class SStatement implements IJDBCStatement, IResultSetParent
{
    /**
     * The kind of batch a set of update counts belongs to.
     */
    public enum BatchType
    {
        /** Several SQL statements, one result each. */
        MULTI_STATEMENT,

        /** One prepared statement with several parameter sets. */
        MULTI_PARAM_SET
    }

    /** The DSI statement. */
    protected IStatement m_statement;

    /** The data engine of the current execution. */
    protected IDataEngine m_dataEngine = null;

    /** The query executor of the current execution. */
    protected IQueryExecutor m_queryExecutor = null;

    /** Collects the warnings of the statement. */
    protected SWarningListener m_warningListener;

    /** The statement's logger. */
    protected ILogger m_logger;

    /** The JDBC version of the statement's class. */
    protected JDBCVersion m_jdbcVersion;

    /** Whether the statement closes once its result sets are closed. */
    protected boolean m_closeOnCompletion = false;

    /** Guards cancel() against the start and end of an execution. */
    protected final Object m_cancelLock = new Object();

    /** Whether an execution that cancel() can stop is running. */
    protected boolean m_isInCancelableFunction = false;

    private final SConnection m_parentConnection;
    private final int m_holdability;
    private volatile boolean m_isClosed = false;
    private boolean m_isClosingResults = false;
    private int m_fetchSize = 0;
    private int m_maxFieldSize = 0;
    private boolean m_isPoolable = false;
    private String m_cursorName = null;
    private final List<String> m_batchSql = new ArrayList<String>();
    private final List<ResultSet> m_openResultSets = new ArrayList<ResultSet>();
    private Iterator<ExecutionResult> m_resultIterator = null;
    private ResultSet m_currentResultSet = null;
    private long m_updateCount = -1;

    /**
     * Constructor.
     *
     * @param statement    The DSI statement.
     * @param connection   The connection that creates the statement.
     * @param holdability  Holdability of the statement's result sets.
     *
     * @throws SQLException never by this class; subclasses may.
     */
    public SStatement(IStatement statement, SConnection connection, int holdability) throws SQLException
    {
        m_statement = statement;
        m_parentConnection = connection;
        m_holdability = (ResultSet.HOLD_CURSORS_OVER_COMMIT == holdability)
            ? holdability : ResultSet.CLOSE_CURSORS_AT_COMMIT;
        m_logger = statement.getLog();
        SWarningListener connectionListener = connection.getWarningListener();
        m_warningListener = new SWarningListener(
            connectionListener.getMessageSource(), connectionListener.getLocale());
        statement.registerWarningListener(m_warningListener);
    }

    // /////////////////////////////////////////////////////////////////////////////////////////
    // Execution
    // /////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Creates the JDBC result set over a DSI result set.
     *
     * @param resultSet  The DSI result set.
     * @param updatable  Whether the result set is updatable.
     * @param fetchSize  The fetch size of the result set.
     *
     * @return the result set.
     *
     * @throws SQLException if it cannot be created.
     */
    protected abstract ResultSet createResultSet(IResultSet resultSet, boolean updatable, int fetchSize)
        throws SQLException;

    /**
     * Creates the JDBC result set of an execution result.
     *
     * @param executionResult A result of type RESULT_SET.
     *
     * @return the result set.
     *
     * @throws SQLException if it cannot be created.
     */
    protected ResultSet createResultSet(ExecutionResult executionResult) throws SQLException
    {
        return createResultSet((IResultSet) executionResult.getResult(), false, getFetchSize());
    }

    /**
     * Prepares the SQL with a new data engine and runs it.
     *
     * @param sql The SQL.
     *
     * @throws SQLException if it cannot be prepared or run.
     */
    protected void executeAny(String sql) throws SQLException
    {
        checkIfOpen();
        clearResultsFromPreviousExecution();
        try
        {
            m_warningListener.clear();
            newDataEngine();
            m_dataEngine.setDirectExecute();
            // A data engine may run the SQL while it prepares it, so cancel() reaches that too.
            synchronized (m_cancelLock)
            {
                m_isInCancelableFunction = true;
            }
            try
            {
                m_queryExecutor = m_dataEngine.prepare(sql);
            }
            finally
            {
                synchronized (m_cancelLock)
                {
                    m_isInCancelableFunction = false;
                }
            }
            runQueryExecutor(singleContext(), true);
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    /**
     * Runs the SQL and returns its update count.
     *
     * @param sql The SQL.
     *
     * @return the update count, 0 when the statement reports none.
     *
     * @throws SQLException if the SQL returns a result set or cannot be run.
     */
    protected long executeAnyUpdate(String sql) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, sql);
        executeAny(sql);
        return checkUpdateResult();
    }

    /**
     * Runs the batch of SQL statements one after the other, each as {@link #execute(String)} runs it.
     *
     * @return one update count per statement.
     *
     * @throws BatchUpdateException with the counts of the statements before it, when a statement fails or
     *                              returns a result set.
     * @throws SQLException if the statement is closed.
     */
    protected long[] executeAnyBatch() throws SQLException, BatchUpdateException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        checkIfOpen();
        List<String> batch = new ArrayList<String>(m_batchSql);
        m_batchSql.clear();
        long[] counts = new long[batch.size()];
        for (int i = 0; i < counts.length; ++i)
        {
            try
            {
                executeAny(batch.get(i));
                counts[i] = checkUpdateResult();
            }
            catch (SQLException e)
            {
                throw largeBatchException(Collections.singletonList(e), Arrays.copyOf(counts, i));
            }
        }
        return counts;
    }

    /**
     * Runs the query executor with the given parameter sets.
     *
     * @param contexts     The parameter sets.
     * @param moveToFirst  Whether to make the first result current.
     *
     * @throws ErrorException if the execution fails.
     * @throws SQLException if a result set cannot be created.
     */
    protected void runQueryExecutor(ExecutionContexts contexts, boolean moveToFirst) throws ErrorException, SQLException
    {
        synchronized (m_cancelLock)
        {
            m_isInCancelableFunction = true;
        }
        try
        {
            m_queryExecutor.clearCancel();
            m_queryExecutor.execute(contexts, m_warningListener);
        }
        finally
        {
            synchronized (m_cancelLock)
            {
                m_isInCancelableFunction = false;
            }
        }
        if (moveToFirst)
        {
            m_resultIterator = m_queryExecutor.getResults().getResultItr();
            moveToNextResult();
        }
    }

    /**
     * @return the update count of the current result.
     *
     * @throws SQLException RESULTSET_RETURNED if the current result is a result set.
     */
    protected long checkUpdateResult() throws SQLException
    {
        if (null != m_currentResultSet)
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.RESULTSET_RETURNED, m_warningListener, ExceptionType.DEFAULT);
        }
        return Math.max(0L, m_updateCount);
    }

    /**
     * @return the current result set.
     *
     * @throws SQLException NO_RESULT_SET if the current result is not a result set.
     */
    protected ResultSet checkQueryResult() throws SQLException
    {
        if (null == m_currentResultSet)
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.NO_RESULT_SET, m_warningListener, ExceptionType.DEFAULT);
        }
        return m_currentResultSet;
    }

    /**
     * @return the query executor of the current execution.
     */
    protected IQueryExecutor getQueryExecutor()
    {
        return m_queryExecutor;
    }

    /**
     * Closes the result sets and the query executor of the previous execution.
     */
    protected void clearResultsFromPreviousExecution() throws SQLException
    {
        closeAllResults();
        m_resultIterator = null;
        m_currentResultSet = null;
        m_updateCount = -1;
    }

    /**
     * Turns the results of a batch into update counts.
     *
     * @param results           The results of the execution; null when nothing ran.
     * @param conversionErrors  For a MULTI_PARAM_SET batch, one entry per parameter set: the error
     *                          that kept the set from running, or null.
     * @param type              The kind of batch.
     *
     * @return one update count per statement or parameter set.
     *
     * @throws BatchUpdateException if any statement or parameter set failed.
     * @throws ErrorException if the results cannot be read.
     */
    protected long[] processLargeBatchResults(
        ExecutionResults results,
        List<SQLException> conversionErrors,
        BatchType type) throws BatchUpdateException, ErrorException
    {
        List<ExecutionResult> resultList = (null == results)
            ? Collections.<ExecutionResult>emptyList() : results.getResults();
        List<SQLException> errors = new ArrayList<SQLException>();
        int size = (BatchType.MULTI_PARAM_SET == type) ? conversionErrors.size() : resultList.size();
        int executed = size;
        for (SQLException error : conversionErrors)
        {
            if (null != error)
            {
                errors.add(error);
                --executed;
            }
        }
        boolean matched = (resultList.size() == executed);
        long[] counts = new long[size];
        Iterator<ExecutionResult> resultIterator = resultList.iterator();
        for (int i = 0; i < size; ++i)
        {
            if (i < conversionErrors.size() && null != conversionErrors.get(i))
            {
                counts[i] = Statement.EXECUTE_FAILED;
            }
            else if (matched)
            {
                counts[i] = toUpdateCount(resultIterator.next(), errors);
            }
            else
            {
                counts[i] = Statement.SUCCESS_NO_INFO;
            }
        }
        if (!matched)
        {
            for (ExecutionResult result : resultList)
            {
                toUpdateCount(result, errors);
            }
        }
        if (!errors.isEmpty())
        {
            throw largeBatchException(errors, counts);
        }
        return counts;
    }

    /**
     * Builds the exception of a failed batch: the first error, with the others chained to it.
     *
     * @param batchExceptions  The errors.
     * @param updateCounts     The update counts of the batch.
     *
     * @return the exception.
     */
    protected static BatchUpdateException largeBatchException(
        List<SQLException> batchExceptions,
        long[] updateCounts)
    {
        SQLException first = batchExceptions.get(0);
        BatchUpdateException exception = new BatchUpdateException(
            first.getMessage(), first.getSQLState(), first.getErrorCode(), updateCounts, first);
        for (int i = 1; i < batchExceptions.size(); ++i)
        {
            exception.setNextException(batchExceptions.get(i));
        }
        return exception;
    }

    /**
     * @return the update count of the current result, or -1 if it is a result set or there is none.
     */
    protected long getAnyUpdateCount() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        checkIfOpen();
        return (null == m_currentResultSet) ? m_updateCount : -1;
    }

    /**
     * Sets the maximum number of rows of a result set (0 for no limit).
     *
     * @param max The limit.
     *
     * @throws SQLException if the limit is negative or cannot be set.
     */
    protected void setAnyMaxRows(long max) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, max);
        checkIfOpen();
        if (max < 0)
        {
            throw invalidArgument(max, "maxRows");
        }
        setStatementProperty(DSIStatement.STMT_MAX_ROWS, max);
    }

    /**
     * @param sql The SQL.
     *
     * @return true if the SQL, without leading comments and brackets, starts with INSERT.
     */
    protected static boolean isInsertStatement(String sql)
    {
        if (null == sql)
        {
            return false;
        }
        String query = ParseQueryUtils.parseCommentsOnSingleQuery(sql).trim();
        int start = 0;
        while (start < query.length()
            && ('(' == query.charAt(start) || Character.isWhitespace(query.charAt(start))))
        {
            ++start;
        }
        return query.substring(start).toUpperCase(Locale.ENGLISH).startsWith("INSERT");
    }

    // /////////////////////////////////////////////////////////////////////////////////////////
    // Access for the other JDBC objects
    // /////////////////////////////////////////////////////////////////////////////////////////

    /**
     * @throws SQLException OBJECT_CLOSED if the statement is closed.
     */
    protected void checkIfOpen() throws SQLException
    {
        if (m_isClosed)
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.OBJECT_CLOSED, m_warningListener, ExceptionType.DEFAULT, "Statement");
        }
    }

    /**
     * @return the statement's logger.
     */
    public ILogger getLogger()
    {
        return m_logger;
    }

    @Override
    public SWarningListener getWarningListener()
    {
        return m_warningListener;
    }

    @Override
    public SConnection getParentConnection()
    {
        return m_parentConnection;
    }

    @Override
    public IStatement getStatement()
    {
        return m_statement;
    }

    /**
     * The data engine returns no generated keys, so the columns are not used.
     */
    @Override
    public void setGeneratedValues(ParameterGeneratedValues values)
    {
        LogUtilities.logFunctionEntrance(m_logger, values);
    }

    @Override
    public void closeIfIsPrepared() throws SQLException
    {
        if (this instanceof PreparedStatement)
        {
            close();
        }
    }

    @Override
    public void closeAllResults() throws SQLException
    {
        List<ResultSet> resultSets;
        synchronized (m_openResultSets)
        {
            resultSets = new ArrayList<ResultSet>(m_openResultSets);
        }
        m_isClosingResults = true;
        try
        {
            for (ResultSet resultSet : resultSets)
            {
                resultSet.close();
            }
        }
        finally
        {
            m_isClosingResults = false;
        }
    }

    /**
     * Wraps a DSI result set; the int is the fetch size of the new result set.
     */
    @Override
    public ResultSet newResultSet(
        com.amazon.impala.dsi.dataengine.interfaces.future.IResultSet dsiResultSet,
        boolean enableHoldability,
        int fetchDirection) throws SQLException
    {
        ResultSet resultSet = createResultSet((IResultSet) dsiResultSet, enableHoldability, fetchDirection);
        addOpenResultSet(resultSet);
        return resultSet;
    }

    @Override
    public void onResultSetClosed(ResultSet resultSet) throws SQLException
    {
        boolean isLast;
        synchronized (m_openResultSets)
        {
            m_openResultSets.remove(resultSet);
            isLast = m_openResultSets.isEmpty();
        }
        if (resultSet == m_currentResultSet)
        {
            m_currentResultSet = null;
        }
        if (isLast && m_closeOnCompletion && !m_isClosingResults)
        {
            close();
        }
    }

    @Override
    public String getCursorName(ResultSet resultSet) throws SQLException
    {
        return m_cursorName;
    }

    @Override
    public SConnection getJDBCConnection()
    {
        return m_parentConnection;
    }

    @Override
    public IJDBCObjectFactory getObjectFactory()
    {
        return m_parentConnection.getJDBCObjectFactory();
    }

    // /////////////////////////////////////////////////////////////////////////////////////////
    // java.sql.Statement
    // /////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public ResultSet executeQuery(String sql) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, sql);
        executeAny(sql);
        return checkQueryResult();
    }

    @Override
    public int executeUpdate(String sql) throws SQLException
    {
        return toInt(executeAnyUpdate(sql));
    }

    @Override
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException
    {
        checkGeneratedKeys(sql, Statement.NO_GENERATED_KEYS != autoGeneratedKeys);
        return executeUpdate(sql);
    }

    @Override
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException
    {
        checkGeneratedKeys(sql, true);
        return executeUpdate(sql);
    }

    @Override
    public int executeUpdate(String sql, String[] columnNames) throws SQLException
    {
        checkGeneratedKeys(sql, true);
        return executeUpdate(sql);
    }

    @Override
    public boolean execute(String sql) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, sql);
        executeAny(sql);
        return null != m_currentResultSet;
    }

    @Override
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException
    {
        checkGeneratedKeys(sql, Statement.NO_GENERATED_KEYS != autoGeneratedKeys);
        return execute(sql);
    }

    @Override
    public boolean execute(String sql, int[] columnIndexes) throws SQLException
    {
        checkGeneratedKeys(sql, true);
        return execute(sql);
    }

    @Override
    public boolean execute(String sql, String[] columnNames) throws SQLException
    {
        checkGeneratedKeys(sql, true);
        return execute(sql);
    }

    @Override
    public void addBatch(String sql) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, sql);
        checkIfOpen();
        m_batchSql.add(sql);
    }

    @Override
    public void clearBatch() throws SQLException
    {
        checkIfOpen();
        m_batchSql.clear();
    }

    @Override
    public int[] executeBatch() throws SQLException
    {
        return toIntCounts(executeAnyBatch());
    }

    @Override
    public ResultSet getResultSet() throws SQLException
    {
        checkIfOpen();
        return m_currentResultSet;
    }

    @Override
    public int getUpdateCount() throws SQLException
    {
        return toInt(getAnyUpdateCount());
    }

    @Override
    public boolean getMoreResults() throws SQLException
    {
        return getMoreResults(Statement.CLOSE_CURRENT_RESULT);
    }

    @Override
    public boolean getMoreResults(int current) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, current);
        checkIfOpen();
        if (Statement.CLOSE_ALL_RESULTS == current)
        {
            closeAllResults();
        }
        else if (Statement.CLOSE_CURRENT_RESULT == current)
        {
            if (null != m_currentResultSet)
            {
                m_currentResultSet.close();
            }
        }
        else if (Statement.KEEP_CURRENT_RESULT != current)
        {
            throw invalidArgument(current, "current");
        }
        try
        {
            return moveToNextResult();
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    @Override
    public void cancel() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        checkIfOpen();
        synchronized (m_cancelLock)
        {
            if (m_isInCancelableFunction && null != m_queryExecutor)
            {
                m_queryExecutor.cancelExecute();
            }
        }
    }

    @Override
    public void close() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        if (m_isClosed)
        {
            return;
        }
        m_isClosed = true;
        try
        {
            closeAllResults();
        }
        finally
        {
            closeDataEngine();
            m_statement.close();
            m_parentConnection.removeStatement(this);
        }
    }

    @Override
    public boolean isClosed() throws SQLException
    {
        return m_isClosed;
    }

    @Override
    public Connection getConnection() throws SQLException
    {
        checkIfOpen();
        return m_parentConnection;
    }

    @Override
    public int getMaxFieldSize() throws SQLException
    {
        checkIfOpen();
        return m_maxFieldSize;
    }

    /**
     * Records the limit; the data engine returns whole values.
     */
    @Override
    public void setMaxFieldSize(int max) throws SQLException
    {
        checkIfOpen();
        if (max < 0)
        {
            throw invalidArgument(max, "maxFieldSize");
        }
        m_maxFieldSize = max;
    }

    @Override
    public int getMaxRows() throws SQLException
    {
        checkIfOpen();
        return toInt(getStatementProperty(DSIStatement.STMT_MAX_ROWS));
    }

    @Override
    public void setMaxRows(int max) throws SQLException
    {
        setAnyMaxRows(max);
    }

    /**
     * JDBC escapes are always processed by the data engine, so the setting is only checked.
     */
    @Override
    public void setEscapeProcessing(boolean enable) throws SQLException
    {
        checkIfOpen();
    }

    @Override
    public int getQueryTimeout() throws SQLException
    {
        checkIfOpen();
        return toInt(getStatementProperty(DSIStatement.STMT_QUERY_TIMEOUT));
    }

    @Override
    public void setQueryTimeout(int seconds) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, seconds);
        checkIfOpen();
        if (seconds < 0)
        {
            throw invalidArgument(seconds, "queryTimeout");
        }
        setStatementProperty(DSIStatement.STMT_QUERY_TIMEOUT, seconds);
    }

    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        checkIfOpen();
        return m_warningListener.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException
    {
        checkIfOpen();
        m_warningListener.clear();
    }

    @Override
    public void setCursorName(String name) throws SQLException
    {
        checkIfOpen();
        m_cursorName = name;
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException
    {
        checkIfOpen();
        if (ResultSet.FETCH_FORWARD != direction)
        {
            throw invalidArgument(direction, "direction");
        }
    }

    @Override
    public int getFetchDirection() throws SQLException
    {
        checkIfOpen();
        return ResultSet.FETCH_FORWARD;
    }

    @Override
    public void setFetchSize(int rows) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, rows);
        checkIfOpen();
        if (rows < 0)
        {
            throw invalidArgument(rows, "rows");
        }
        setStatementProperty(DSIStatement.STMT_FETCH_SIZE, rows);
        m_fetchSize = rows;
    }

    @Override
    public int getFetchSize() throws SQLException
    {
        checkIfOpen();
        return m_fetchSize;
    }

    @Override
    public int getResultSetConcurrency() throws SQLException
    {
        checkIfOpen();
        return ResultSet.CONCUR_READ_ONLY;
    }

    @Override
    public int getResultSetType() throws SQLException
    {
        checkIfOpen();
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    @Override
    public int getResultSetHoldability() throws SQLException
    {
        checkIfOpen();
        return m_holdability;
    }

    /**
     * @return an empty result set: the data engine returns no generated keys.
     */
    @Override
    public ResultSet getGeneratedKeys() throws SQLException
    {
        checkIfOpen();
        return newResultSet(new DSIMetadataOnlyResultSet(new ArrayList<IColumn>()), false, getFetchSize());
    }

    @Override
    public void setPoolable(boolean poolable) throws SQLException
    {
        checkIfOpen();
        m_isPoolable = poolable;
    }

    @Override
    public boolean isPoolable() throws SQLException
    {
        checkIfOpen();
        return m_isPoolable;
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return WrapperUtilities.isWrapperFor(iface, this);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        return WrapperUtilities.unwrap(iface, this);
    }

    // /////////////////////////////////////////////////////////////////////////////////////////
    // Helpers
    // /////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Creates the data engine of a new execution, closing the previous one.
     */
    protected void newDataEngine() throws ErrorException
    {
        closeDataEngine();
        m_dataEngine = m_statement.createDataEngine();
        m_dataEngine.registerWarningListener(m_warningListener);
    }

    /**
     * @return an ExecutionContexts with one parameter set without parameters.
     */
    protected static ExecutionContexts singleContext()
    {
        ExecutionContexts contexts = new ExecutionContexts();
        contexts.addContext(new ExecutionContext());
        return contexts;
    }

    /**
     * Makes the error for an argument value that is out of range.
     */
    protected SQLException invalidArgument(long value, String name)
    {
        return ExceptionConverter.getInstance().toSQLException(
            JDBCMessageKey.INVALID_ARGUMENT, m_warningListener, ExceptionType.DEFAULT,
            String.valueOf(value), name);
    }

    /**
     * @return the value as an int, Integer.MAX_VALUE if it is larger.
     */
    protected static int toInt(long value)
    {
        return (int) Math.min(value, Integer.MAX_VALUE);
    }

    /**
     * @return the counts as ints.
     */
    protected static int[] toIntCounts(long[] counts)
    {
        int[] result = new int[counts.length];
        for (int i = 0; i < counts.length; ++i)
        {
            result[i] = toInt(counts[i]);
        }
        return result;
    }

    private boolean moveToNextResult() throws ErrorException, SQLException
    {
        m_currentResultSet = null;
        m_updateCount = -1;
        if (null == m_resultIterator || !m_resultIterator.hasNext())
        {
            return false;
        }
        ExecutionResult result = m_resultIterator.next();
        if (ExecutionResultType.RESULT_SET == result.getType())
        {
            m_currentResultSet = createResultSet(result);
            addOpenResultSet(m_currentResultSet);
            return true;
        }
        if (ExecutionResultType.ERROR_RESULT_SET == result.getType())
        {
            throw ((IErrorResult) result.getResult()).getError();
        }
        IRowCountResult rowCount = (IRowCountResult) result.getResult();
        m_updateCount = rowCount.hasRowCount() ? rowCount.getRowCount() : 0;
        return false;
    }

    private void addOpenResultSet(ResultSet resultSet)
    {
        synchronized (m_openResultSets)
        {
            m_openResultSets.add(resultSet);
        }
    }

    private long toUpdateCount(ExecutionResult result, List<SQLException> errors) throws ErrorException
    {
        switch (result.getType())
        {
            case ROW_COUNT:
                IRowCountResult rowCount = (IRowCountResult) result.getResult();
                return rowCount.hasRowCount() ? rowCount.getRowCount() : Statement.SUCCESS_NO_INFO;
            case ERROR_RESULT_SET:
                errors.add(ExceptionConverter.getInstance().toSQLException(
                    ((IErrorResult) result.getResult()).getError(), m_warningListener, m_logger));
                return Statement.EXECUTE_FAILED;
            default:
                errors.add(ExceptionConverter.getInstance().toSQLException(
                    JDBCMessageKey.RESULTSET_RETURNED, m_warningListener, ExceptionType.DEFAULT));
                return Statement.EXECUTE_FAILED;
        }
    }

    private void checkGeneratedKeys(String sql, boolean keysRequested) throws SQLException
    {
        checkIfOpen();
        if (keysRequested && isInsertStatement(sql))
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.DRIVER_NOT_CAPABLE, m_warningListener, ExceptionType.FEATURE_NOT_IMPLEMENTED);
        }
    }

    private long getStatementProperty(int key) throws SQLException
    {
        try
        {
            Variant value = m_statement.getProperty(key);
            return (null == value) ? 0L : value.getLong();
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    private void setStatementProperty(int key, long value) throws SQLException
    {
        try
        {
            m_statement.setProperty(key, new Variant(Variant.TYPE_UINT32, Long.valueOf(value)));
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    private void closeDataEngine()
    {
        IQueryExecutor executor = m_queryExecutor;
        IDataEngine dataEngine = m_dataEngine;
        synchronized (m_cancelLock)
        {
            m_queryExecutor = null;
            m_dataEngine = null;
        }
        if (null != executor)
        {
            executor.close();
        }
        if (null != dataEngine)
        {
            dataEngine.close();
        }
    }
}
