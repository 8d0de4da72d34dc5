package com.amazon.impala.dsi.dataengine.utilities;

import com.amazon.impala.dsi.dataengine.interfaces.IErrorResult;
import com.amazon.impala.dsi.dataengine.interfaces.IResultSet;
import com.amazon.impala.dsi.dataengine.interfaces.IRowCountResult;

/**
 * One result of an execution: a result set, a row count or an error.
 */
public class ExecutionResult
{
    private final Object m_result;

    private final ExecutionResultType m_type;

    /**
     * @param resultSet A result set.
     */
    public ExecutionResult(IResultSet resultSet)
    {
        m_result = resultSet;
        m_type = ExecutionResultType.RESULT_SET;
    }

    /**
     * @param rowCount A row count.
     */
    public ExecutionResult(IRowCountResult rowCount)
    {
        m_result = rowCount;
        m_type = ExecutionResultType.ROW_COUNT;
    }

    /**
     * @param error An error in place of a result.
     */
    public ExecutionResult(IErrorResult error)
    {
        m_result = error;
        m_type = ExecutionResultType.ERROR_RESULT_SET;
    }

    /**
     * @return The result: an IResultSet, IRowCountResult or IErrorResult, as getType says.
     */
    public Object getResult()
    {
        return m_result;
    }

    /**
     * @return The kind of the result.
     */
    public ExecutionResultType getType()
    {
        return m_type;
    }
}
