package com.amazon.impala.sqlengine.aeprocessor.aetree.relation;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AEBooleanExpr;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.Iterator;

/**
 * A join of two relations; its columns are the left's, then the right's.
 */
public class AEJoin extends AERelationalExpr
{
    /**
     * The kinds of join. CROSS stands also for a comma between table references.
     */
    public enum JoinType
    {
        INNER, LEFT_OUTER, RIGHT_OUTER, FULL_OUTER, CROSS
    }

    private final AERelationalExpr m_left;

    private final AERelationalExpr m_right;

    private final JoinType m_type;

    private final AEBooleanExpr m_condition;

    /**
     * Constructor.
     *
     * @param left      The left relation.
     * @param right     The right relation.
     * @param type      The kind of join.
     * @param condition The join condition, or null for a cross join.
     */
    public AEJoin(AERelationalExpr left, AERelationalExpr right, JoinType type, AEBooleanExpr condition)
    {
        m_left = left;
        m_right = right;
        m_type = type;
        m_condition = condition;
        m_left.setParent(this);
        m_right.setParent(this);
        if (null != m_condition)
        {
            m_condition.setParent(this);
        }
    }

    private AEJoin(AEJoin source)
    {
        super(source);
        m_left = source.m_left.copy();
        m_right = source.m_right.copy();
        m_type = source.m_type;
        m_condition = (null == source.m_condition) ? null : source.m_condition.copy();
        m_left.setParent(this);
        m_right.setParent(this);
        if (null != m_condition)
        {
            m_condition.setParent(this);
        }
    }

    /**
     * @return The left relation.
     */
    public AERelationalExpr getLeftOperand()
    {
        return m_left;
    }

    /**
     * @return The right relation.
     */
    public AERelationalExpr getRightOperand()
    {
        return m_right;
    }

    /**
     * @return The kind of join.
     */
    public JoinType getJoinType()
    {
        return m_type;
    }

    /**
     * @return The join condition, or null.
     */
    public AEBooleanExpr getJoinCondition()
    {
        return m_condition;
    }

    @Override
    public int getColumnCount()
    {
        return m_left.getColumnCount() + m_right.getColumnCount();
    }

    @Override
    public IColumn getColumn(int index)
    {
        int leftCount = m_left.getColumnCount();
        return (index < leftCount) ? m_left.getColumn(index) : m_right.getColumn(index - leftCount);
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException
    {
        return visitor.visit(this);
    }

    @Override
    public AEJoin copy()
    {
        return new AEJoin(this);
    }

    @Override
    public Iterator<IAENode> getChildItr()
    {
        return children(m_left, m_right, m_condition);
    }

    @Override
    public boolean isEquivalent(IAENode node)
    {
        return super.isEquivalent(node) && m_type == ((AEJoin) node).m_type;
    }
}
