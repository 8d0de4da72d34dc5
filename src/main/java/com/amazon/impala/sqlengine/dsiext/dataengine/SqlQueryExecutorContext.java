package com.amazon.impala.sqlengine.dsiext.dataengine;

/**
 * What a query executor of the SQL engine shares with the executors it hands work to: the context
 * of the data engine that prepared the statement.
 */
public class SqlQueryExecutorContext
{
    private final SqlDataEngineContext m_dataEngineContext;

    /**
     * Constructor.
     *
     * @param dataEngineContext The context of the data engine.
     */
    public SqlQueryExecutorContext(SqlDataEngineContext dataEngineContext)
    {
        m_dataEngineContext = dataEngineContext;
    }

    /**
     * @return The context of the data engine.
     */
    public SqlDataEngineContext getDataEngineContext()
    {
        return m_dataEngineContext;
    }
}
