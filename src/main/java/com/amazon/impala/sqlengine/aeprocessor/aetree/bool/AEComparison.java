package com.amazon.impala.sqlengine.aeprocessor.aetree.bool;

import com.amazon.impala.sqlengine.aeprocessor.aetree.AEComparisonType;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEParameter;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueExprList;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.Iterator;

/**
 * A comparison of two row values of the same degree (most often of one value each).
 */
public class AEComparison extends AEBooleanExpr
{
    private final AEComparisonType m_type;

    private final AEValueExprList m_left;

    private final AEValueExprList m_right;

    /**
     * Constructor.
     *
     * @param type  The comparison operator.
     * @param left  The left row value.
     * @param right The right row value.
     */
    public AEComparison(AEComparisonType type, AEValueExprList left, AEValueExprList right)
    {
        m_type = type;
        m_left = left;
        m_right = right;
        m_left.setParent(this);
        m_right.setParent(this);
        updateCoercion();
    }

    /**
     * @return The comparison operator.
     */
    public AEComparisonType getComparisonOp()
    {
        return m_type;
    }

    /**
     * @return The left row value.
     */
    public AEValueExprList getLeftOperand()
    {
        return m_left;
    }

    /**
     * @return The right row value.
     */
    public AEValueExprList getRightOperand()
    {
        return m_right;
    }

    @Override
    public void updateCoercion()
    {
        for (int i = 0; i < m_left.getNumChildren() && i < m_right.getNumChildren(); i++)
        {
            AEParameter.inferFrom(m_left.getChild(i), m_right.getChild(i));
            AEParameter.inferFrom(m_right.getChild(i), m_left.getChild(i));
        }
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException
    {
        return visitor.visit(this);
    }

    @Override
    public AEComparison copy()
    {
        return new AEComparison(m_type, m_left.copy(), m_right.copy());
    }

    @Override
    public Iterator<IAENode> getChildItr()
    {
        return children(m_left, m_right);
    }

    @Override
    public boolean isEquivalent(IAENode node)
    {
        return super.isEquivalent(node) && m_type == ((AEComparison) node).m_type;
    }
}
