package com.amazon.impala.dsi.dataengine.interfaces;

import com.amazon.impala.dsi.dataengine.utilities.ExecutionContexts;
import com.amazon.impala.dsi.dataengine.utilities.ExecutionResults;
import com.amazon.impala.dsi.dataengine.utilities.ParameterInputValue;
import com.amazon.impala.dsi.dataengine.utilities.ParameterMetadata;
import com.amazon.impala.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.impala.dsi.exceptions.BadDefaultParamException;
import com.amazon.impala.dsi.exceptions.ExecutingException;
import com.amazon.impala.dsi.exceptions.OperationCanceledException;
import com.amazon.impala.dsi.exceptions.ParsingException;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Map;

/**
 * A prepared statement of the data engine: it takes parameter values, executes and holds the
 * results of the last execution.
 */
public interface IQueryExecutor
{
    /**
     * Asks a running execution to stop.
     */
    void cancelExecute();

    /**
     * Clears a cancel request so that the next execution can run.
     */
    void clearCancel();

    /**
     * Drops the parameter data pushed in parts (pushParamData).
     *
     * @throws ErrorException If the data cannot be dropped.
     */
    void clearPushedParamData() throws ErrorException;

    /**
     * Releases the executor and its results.
     */
    void close();

    /**
     * Executes the statement once per execution context.
     *
     * @param contexts The parameter values of each execution.
     * @param warningListener Receives the warnings of the execution.
     * @throws BadDefaultParamException If a parameter's default value cannot be used.
     * @throws ParsingException If the statement cannot be parsed.
     * @throws ExecutingException If the execution fails.
     * @throws OperationCanceledException If the execution was canceled.
     * @throws ErrorException If the execution fails otherwise.
     */
    void execute(ExecutionContexts contexts, IWarningListener warningListener)
        throws BadDefaultParamException, ParsingException, ExecutingException,
        OperationCanceledException, ErrorException;

    /**
     * Tells the executor that all parameter data pushed in parts has been pushed.
     *
     * @throws ErrorException If the data cannot be taken.
     */
    void finalizePushedParamData() throws ErrorException;

    /**
     * @return The metadata of the statement's parameters, in order.
     * @throws ErrorException If the metadata cannot be worked out.
     */
    ArrayList<ParameterMetadata> getMetadataForParameters() throws ErrorException;

    /**
     * @return The number of parameters of the statement.
     * @throws ErrorException If the number cannot be worked out.
     */
    int getNumParams() throws ErrorException;

    /**
     * @return The results of the last execution (before execution, the expected results).
     * @throws ErrorException If the results cannot be had.
     */
    ExecutionResults getResults() throws ErrorException;

    /**
     * Gives the executor the types the caller bound to the parameters.
     *
     * @param parameterTypes The types by 0-based parameter position (null for none).
     * @throws ErrorException If the types cannot be taken.
     */
    void pushMappedParamTypes(Map<Integer, TypeMetadata> parameterTypes) throws ErrorException;

    /**
     * Pushes a part of a parameter's value (for values sent in parts, e.g. streams).
     *
     * @param parameterIndex The parameter.
     * @param value The part.
     * @throws BadDefaultParamException If the value is a default the parameter does not take.
     * @throws ErrorException If the value cannot be taken.
     */
    void pushParamData(int parameterIndex, ParameterInputValue value)
        throws BadDefaultParamException, ErrorException;
}
