package com.amazon.impala.sqlengine.dsiext.dataengine;

/**
 * What the parts of the SQL engine share while a data engine prepares a statement: the data
 * engine and its coercion handler.
 */
public class SqlDataEngineContext
{
    private final SqlDataEngine m_dataEngine;

    private ICoercionHandler m_coercionHandler = null;

    /**
     * Constructor.
     *
     * @param dataEngine    The data engine.
     */
    public SqlDataEngineContext(SqlDataEngine dataEngine)
    {
        m_dataEngine = dataEngine;
    }

    /**
     * @return The data engine.
     */
    public SqlDataEngine getDataEngine()
    {
        return m_dataEngine;
    }

    /**
     * @return The coercion handler of the data engine, made on first use.
     */
    public ICoercionHandler getCoercionHandler()
    {
        if (null == m_coercionHandler)
        {
            m_coercionHandler = m_dataEngine.createCoercionHandler();
        }
        return m_coercionHandler;
    }
}
