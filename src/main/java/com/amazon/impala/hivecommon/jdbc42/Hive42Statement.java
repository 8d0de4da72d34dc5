package com.amazon.impala.hivecommon.jdbc42;

import com.amazon.impala.dsi.dataengine.interfaces.IQueryExecutor;
import com.amazon.impala.dsi.dataengine.interfaces.IResultSet;
import com.amazon.impala.dsi.dataengine.utilities.ExecutionContexts;
import com.amazon.impala.hivecommon.api.HiveOperationContext;
import com.amazon.impala.hivecommon.api.IExecutorUtility;
import com.amazon.impala.hivecommon.api.IHiveClient;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonConnection;
import com.amazon.impala.hivecommon.core.HiveJDBCStatement;
import com.amazon.impala.hivecommon.core.IHadoopStatement;
import com.amazon.impala.hivecommon.core.QueryProfile;
import com.amazon.impala.hivecommon.dataengine.HiveJDBCDSIExtQueryExecutor;
import com.amazon.impala.hivecommon.dataengine.HiveJDBCResultSet;
import com.amazon.impala.jdbc.common.SConnection;
import com.amazon.impala.jdbc.jdbc42.S42Statement;
import com.amazon.impala.jdbc42.internal.apache.commons.codec.binary.Base64;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

/**
 * The JDBC 4.2 statement with the Hive extensions: asynchronous execution, the server's query log, the query
 * profile and cancellation of the running operation.
 */
public class Hive42Statement extends S42Statement implements IHadoopStatement
{
    private HiveOperationContext m_lastContext = null;

    /**
     * Constructor.
     *
     * @param statement the data layer statement.
     * @param connection the connection the statement belongs to.
     * @param resultSetConcurrency the result set concurrency.
     * @throws SQLException if the connection is closed.
     */
    public Hive42Statement(HiveJDBCStatement statement, SConnection connection, int resultSetConcurrency)
        throws SQLException
    {
        super(statement, connection, resultSetConcurrency);
    }

    @Override
    public void cancel() throws SQLException
    {
        super.cancel();
        synchronized (m_cancelLock)
        {
            // An asynchronous query keeps running after executeAsync returns, while its result set polls.
            if (m_isInCancelableFunction || (null != m_lastContext && !m_lastContext.m_isExecutionComplete))
            {
                ((HiveJDBCStatement) m_statement).cancel();
            }
        }
    }

    /**
     * Runs the query without waiting for it to finish; the result set waits for the rows when they are read.
     */
    @Override
    public ResultSet executeAsync(String query) throws SQLException
    {
        LogUtilities.logFunctionEntrance(getLogger(), query);
        HiveJDBCStatement statement = (HiveJDBCStatement) m_statement;
        statement.setAsyncExecution(true);
        try
        {
            return executeQuery(query);
        }
        finally
        {
            statement.setAsyncExecution(false);
        }
    }

    /**
     * @return the operation id of the last query, in URL-safe Base64 without padding, or null.
     */
    @Override
    public String getYarnATSGuid()
    {
        if (null == m_lastContext || null == m_lastContext.m_executeResponse)
        {
            return null;
        }
        byte[] guid = m_lastContext.m_executeResponse.getOperationHandle().getOperationId().getGuid();
        return new String(Base64.encodeBase64(guid)).replace("=", "").replace("+", "-").replace("/", "_");
    }

    /**
     * @return the lines of the server log of the last query.
     */
    @Override
    public List<String> getQueryLog(boolean incremental, int fetchSize) throws ErrorException
    {
        if (null == m_lastContext)
        {
            return Collections.emptyList();
        }
        return getConnectionClient().getQueryLog(m_lastContext, incremental, fetchSize);
    }

    /**
     * @return true if more server log lines of the last query can be read.
     */
    @Override
    public boolean hasMoreLogs()
    {
        return null != m_lastContext && getConnectionClient().hasMoreLogs(m_lastContext);
    }

    /**
     * @return the ids and types of the operations the statement has run.
     */
    @Override
    public QueryProfile getQueryProfile()
    {
        HiveJDBCStatement statement = (HiveJDBCStatement) m_statement;
        return new QueryProfile(statement.m_queryIds, statement.m_opTypes);
    }

    @Override
    protected ResultSet createResultSet(IResultSet resultSet, boolean isUpdatable, int fetchSize)
        throws SQLException
    {
        if (resultSet instanceof HiveJDBCResultSet)
        {
            m_lastContext = ((HiveJDBCResultSet) resultSet).getContext();
            if (((HiveJDBCStatement) m_statement).getAsyncExecution())
            {
                ResultSet result = new Hive42ForwardResultSet(this, (HiveJDBCResultSet) resultSet, getLogger());
                result.setFetchSize(fetchSize);
                return result;
            }
        }
        return super.createResultSet(resultSet, isUpdatable, fetchSize);
    }

    /**
     * Runs the query executor; a statement without a result set (DML) also becomes the last query, whose id the
     * statement answers for. Its server log is empty: the executor closes a row-count operation once it completes.
     */
    @Override
    protected void runQueryExecutor(ExecutionContexts contexts, boolean moveToFirst) throws ErrorException, SQLException
    {
        super.runQueryExecutor(contexts, moveToFirst);
        IQueryExecutor executor = getQueryExecutor();
        HiveOperationContext context = (executor instanceof IExecutorUtility)
            ? ((IExecutorUtility) executor).getExeContext()
            : (executor instanceof HiveJDBCDSIExtQueryExecutor)
                ? ((HiveJDBCDSIExtQueryExecutor) executor).getExeContext() : null;
        if (null != context)
        {
            m_lastContext = context;
        }
    }

    private IHiveClient<?> getConnectionClient()
    {
        return ((HiveJDBCCommonConnection) getParentConnection().getDSIConnection()).getClient();
    }
}
