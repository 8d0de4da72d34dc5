package com.amazon.impala.sqlengine.aeprocessor;

import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AENamedRelationalExpr;

/**
 * Says which column a column reference stands for: a column of a named relation (a table or a
 * derived table), maybe of an outer query.
 */
public class AEColumnInfo
{
    private final AENamedRelationalExpr m_relation;

    private final int m_columnNum;

    private final boolean m_isOuterReference;

    /**
     * Constructor.
     *
     * @param relation          The relation that holds the column.
     * @param columnNum         The 0-based index of the column in the relation.
     * @param isOuterReference  True if the relation belongs to an outer query.
     */
    public AEColumnInfo(AENamedRelationalExpr relation, int columnNum, boolean isOuterReference)
    {
        m_relation = relation;
        m_columnNum = columnNum;
        m_isOuterReference = isOuterReference;
    }

    /**
     * @return The relation that holds the column.
     */
    public AENamedRelationalExpr getNamedRelationalExpr()
    {
        return m_relation;
    }

    /**
     * @return The 0-based index of the column in the relation.
     */
    public int getColumnNum()
    {
        return m_columnNum;
    }

    /**
     * @return True if the relation belongs to an outer query.
     */
    public boolean isOuterReference()
    {
        return m_isOuterReference;
    }
}
