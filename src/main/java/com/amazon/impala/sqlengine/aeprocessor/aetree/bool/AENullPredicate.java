/*
 * Represents an IS NULL test on a row value held as a list of value expressions. The node owns
 * that list and sets itself as its parent on construction. It copies by rebuilding over a copied
 * list and hands visitors the AENullPredicate overload.
 */
package com.amazon.impala.sqlengine.aeprocessor.aetree.bool;

import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAEUnaryNode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueExprList;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.Iterator;

/**
 * {@code row IS NULL}.
 */
public class AENullPredicate extends AEBooleanExpr implements IAEUnaryNode<AEValueExprList>
{
    private final AEValueExprList m_operand;

    /**
     * Constructor.
     *
     * @param operand   The row value tested.
     */
    public AENullPredicate(AEValueExprList operand)
    {
        m_operand = operand;
        // The whole row list is one child, so its items are reached through the list, not directly
        // from this node.
        m_operand.setParent(this);
    }

    @Override
    public AEValueExprList getOperand()
    {
        return m_operand;
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException
    {
        return visitor.visit(this);
    }

    @Override
    public AENullPredicate copy()
    {
        // Going through the constructor makes the new predicate the parent of the copied list.
        return new AENullPredicate(m_operand.copy());
    }

    @Override
    public Iterator<IAENode> getChildItr()
    {
        return children(m_operand);
    }
}
