package com.amazon.impala.sqlengine.aeprocessor.aetree.value;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AERelationalExpr;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.Collections;
import java.util.Iterator;

/**
 * Stands for a result column of a relational expression by its position, e.g. a sort key
 * written as an ordinal or as the name of a select list item.
 */
public class AEProxyColumn extends AEValueExpr
{
    private AERelationalExpr m_relation;

    private final int m_columnNum;

    /**
     * Constructor.
     *
     * @param relation  The relational expression.
     * @param columnNum The 0-based index of the column.
     */
    public AEProxyColumn(AERelationalExpr relation, int columnNum)
    {
        m_relation = relation;
        m_columnNum = columnNum;
    }

    /**
     * @return The relational expression whose column this stands for.
     */
    public AERelationalExpr getRelationalExpr()
    {
        return m_relation;
    }

    /**
     * Points the proxy at another relational expression (the copy of its own after a tree copy).
     *
     * @param relation  The relational expression.
     */
    public void setRelationalExpr(AERelationalExpr relation)
    {
        m_relation = relation;
    }

    /**
     * @return The 0-based index of the column.
     */
    public int getColumnNum()
    {
        return m_columnNum;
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
    public AEProxyColumn copy()
    {
        return new AEProxyColumn(m_relation, m_columnNum);
    }

    @Override
    public Iterator<IAENode> getChildItr()
    {
        return Collections.<IAENode>emptyList().iterator();
    }

    @Override
    public boolean isEquivalent(IAENode node)
    {
        return (node instanceof AEProxyColumn)
            && m_relation == ((AEProxyColumn) node).m_relation
            && m_columnNum == ((AEProxyColumn) node).m_columnNum;
    }
}
