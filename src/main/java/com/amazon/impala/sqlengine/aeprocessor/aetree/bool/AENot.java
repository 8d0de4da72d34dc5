/*
 * Represents the negation of one boolean condition as a tree node that owns its operand. The
 * constructor links the operand back to it, copying rebuilds over a copied operand, and visitors
 * get the AENot overload.
 */
package com.amazon.impala.sqlengine.aeprocessor.aetree.bool;

import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAEUnaryNode;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.Iterator;

/**
 * {@code NOT condition}.
 */
public class AENot extends AEBooleanExpr implements IAEUnaryNode<AEBooleanExpr>
{
    private final AEBooleanExpr m_operand;

    /**
     * Constructor.
     *
     * @param operand   The negated condition.
     */
    public AENot(AEBooleanExpr operand)
    {
        m_operand = operand;
        // A null operand throws NullPointerException here, so each AENot holds exactly one
        // condition.
        m_operand.setParent(this);
    }

    @Override
    public AEBooleanExpr getOperand()
    {
        return m_operand;
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException
    {
        return visitor.visit(this);
    }

    @Override
    public AENot copy()
    {
        return new AENot(m_operand.copy());
    }

    @Override
    public Iterator<IAENode> getChildItr()
    {
        // The negated condition is the only child yielded, matching getOperand.
        return children(m_operand);
    }
}
