package com.amazon.impala.dsi.dataengine.utilities;

import com.amazon.impala.dsi.dataengine.interfaces.IResultSet;
import com.amazon.impala.dsi.dataengine.interfaces.IRowCountResult;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The results of an execution, in the order they were produced.
 */
public class ExecutionResults
{
    private final ArrayList<ExecutionResult> m_results = new ArrayList<ExecutionResult>();

    /**
     * @param resultSet A result set to add after the other results.
     */
    public void addResultSet(IResultSet resultSet)
    {
        m_results.add(new ExecutionResult(resultSet));
    }

    /**
     * @param rowCount A row count to add after the other results.
     */
    public void addRowCountResult(IRowCountResult rowCount)
    {
        m_results.add(new ExecutionResult(rowCount));
    }

    /**
     * @return The results (the list itself, so it can be cleared).
     */
    public ArrayList<ExecutionResult> getResults()
    {
        return m_results;
    }

    /**
     * @return An iterator over the results in order.
     */
    public Iterator<ExecutionResult> getResultItr()
    {
        return m_results.iterator();
    }
}
