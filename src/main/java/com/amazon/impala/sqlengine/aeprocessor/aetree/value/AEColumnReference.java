package com.amazon.impala.sqlengine.aeprocessor.aetree.value;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.sqlengine.aeprocessor.AEColumnInfo;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AENamedRelationalExpr;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.Collections;
import java.util.Iterator;

/**
 * A reference to a column of a named relation (a table or a derived table).
 */
public class AEColumnReference extends AEValueExpr
{
    private AENamedRelationalExpr m_relation;

    private final int m_columnNum;

    private final boolean m_isOuterReference;

    /**
     * Constructor.
     *
     * @param info  Which column the reference stands for.
     */
    public AEColumnReference(AEColumnInfo info)
    {
        m_relation = info.getNamedRelationalExpr();
        m_columnNum = info.getColumnNum();
        m_isOuterReference = info.isOuterReference();
    }

    /**
     * @return The relation that holds the column.
     */
    public AENamedRelationalExpr getNamedRelationalExpr()
    {
        return m_relation;
    }

    /**
     * Points the reference at another relation (the copy of its relation after a tree copy).
     *
     * @param relation  The relation.
     */
    public void setNamedRelationalExpr(AENamedRelationalExpr relation)
    {
        m_relation = relation;
    }

    /**
     * @return The 0-based index of the column in its relation.
     */
    public int getColumnNum()
    {
        return m_columnNum;
    }

    /**
     * @return True if the column belongs to a relation of an outer query.
     */
    public boolean isOuterReference()
    {
        return m_isOuterReference;
    }

    @Override
    public IColumn getColumn()
    {
        return m_relation.getColumn(m_columnNum);
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException
    {
        return visitor.visit(this);
    }

    @Override
    public AEColumnReference copy()
    {
        return new AEColumnReference(new AEColumnInfo(m_relation, m_columnNum, m_isOuterReference));
    }

    @Override
    public Iterator<IAENode> getChildItr()
    {
        return Collections.<IAENode>emptyList().iterator();
    }

    @Override
    public boolean isEquivalent(IAENode node)
    {
        return (node instanceof AEColumnReference)
            && m_relation == ((AEColumnReference) node).m_relation
            && m_columnNum == ((AEColumnReference) node).m_columnNum;
    }

    @Override
    public String getLogString()
    {
        return "AEColumnReference: " + getColumn().getName();
    }
}
