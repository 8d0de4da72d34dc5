package com.amazon.impala.sqlengine.aeprocessor.aetree.bool;

import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;

import java.util.Iterator;

/**
 * A condition of two conditions: {@link AEAnd} or {@link AEOr}.
 */
public abstract class AEBinaryBooleanExpr extends AEBooleanExpr
{
    private final AEBooleanExpr m_left;

    private final AEBooleanExpr m_right;

    /**
     * Constructor.
     *
     * @param left  The left operand.
     * @param right The right operand.
     */
    protected AEBinaryBooleanExpr(AEBooleanExpr left, AEBooleanExpr right)
    {
        m_left = left;
        m_right = right;
        m_left.setParent(this);
        m_right.setParent(this);
    }

    /**
     * @return The left operand.
     */
    public AEBooleanExpr getLeftOperand()
    {
        return m_left;
    }

    /**
     * @return The right operand.
     */
    public AEBooleanExpr getRightOperand()
    {
        return m_right;
    }

    @Override
    public Iterator<IAENode> getChildItr()
    {
        return children(m_left, m_right);
    }
}
