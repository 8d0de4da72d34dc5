package com.amazon.impala.sqlengine.executor;

import com.amazon.impala.dsi.dataengine.utilities.ExecutionContext;
import com.amazon.impala.dsi.dataengine.utilities.ExecutionResult;
import com.amazon.impala.sqlengine.executor.etree.ETCancelState;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * interface has the API's to execute a statement or a batch of statements.
 * 
 *
 */
public interface IStatementExecutor extends IWarningSource
{



    /**
     * Execute the statement with given parameters. Parameters can be null, if it 
     * is a SELECT statement without parameters.
     * @param executionContext
     * @return the result of the execution
     */
    public ExecutionResult execute(ExecutionContext executionContext) throws ErrorException;

    /**
     * Start batch of statements execution. This cause the implementation to
     * start accumulating the statements in a batch-buffer, and optimize for batch execution. 
     */
    public void startBatch() throws ErrorException;

    /**
     * Close the batch of statements execution. This will cause the execution of all the 
     * statements in the batch-buffer atomically. It is an attempt by client to optimize
     * for batch execution of similar statements. 
     */
    public void endBatch() throws ErrorException;

    /**
     * API to close the executor and release any resources held like ETProgram 
     * compilation of a statement and the ETResultSet in case of SELECT.
     */
    public void close();

    public ETCancelState getCancelState();
    
    /**
     * Returns whether the statement, when executed, will generate a result set.
     * A select statement will produce a result set when executed.
     * 
     * @return true if the statement will generate a result set, false otherwise
     */
    public boolean generatesResultSet();
}
