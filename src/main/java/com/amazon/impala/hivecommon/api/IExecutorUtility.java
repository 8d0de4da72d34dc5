package com.amazon.impala.hivecommon.api;

import com.amazon.impala.hivecommon.core.HiveJDBCStatement;

/**
 * What the client needs from the executor that runs a statement.
 */
public interface IExecutorUtility
{
    /**
     * @return the execution context of the last statement run, or null.
     */
    HiveExecutionContext getExeContext();

    /**
     * @return the statement the executor belongs to.
     */
    HiveJDBCStatement getStatement();

    /**
     * @return the query timeout in milliseconds, 0 for none.
     * @throws Exception if the timeout cannot be read.
     */
    int getQueryTimeout() throws Exception;

    /**
     * Keeps the execution context of the statement just run.
     */
    void setExeContext(HiveExecutionContext context);
}
