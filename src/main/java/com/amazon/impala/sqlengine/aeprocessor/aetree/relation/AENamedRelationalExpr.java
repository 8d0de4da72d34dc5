package com.amazon.impala.sqlengine.aeprocessor.aetree.relation;

/**
 * A relation that a query names in its FROM clause: a table or a derived table.
 */
public abstract class AENamedRelationalExpr extends AERelationalExpr
{
    private String m_correlationName;

    /**
     * Constructor.
     *
     * @param correlationName   The alias, or null.
     */
    protected AENamedRelationalExpr(String correlationName)
    {
        m_correlationName = correlationName;
    }

    /**
     * Constructor of a copy.
     *
     * @param source    The relation copied.
     */
    protected AENamedRelationalExpr(AENamedRelationalExpr source)
    {
        super(source);
        m_correlationName = source.m_correlationName;
    }

    /**
     * @return The alias, or null.
     */
    public String getCorrelationName()
    {
        return m_correlationName;
    }

    /**
     * @param correlationName   The alias, or null.
     */
    public void setCorrelationName(String correlationName)
    {
        m_correlationName = correlationName;
    }

    /**
     * @return True if the relation has an alias.
     */
    public boolean hasCorrelationName()
    {
        return null != m_correlationName && !m_correlationName.isEmpty();
    }
}
