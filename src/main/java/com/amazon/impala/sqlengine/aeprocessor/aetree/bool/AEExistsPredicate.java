/*
 * Represents an EXISTS test as a boolean node that owns a single subquery. Construction makes the
 * subquery's parent this node, copying rebuilds the node over a copied subquery, and visitors are
 * sent to their AEExistsPredicate overload.
 */
package com.amazon.impala.sqlengine.aeprocessor.aetree.bool;

import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAEUnaryNode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AESubQuery;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.Iterator;

/**
 * {@code EXISTS (subquery)}.
 */
public class AEExistsPredicate extends AEBooleanExpr implements IAEUnaryNode<AESubQuery>
{
    private final AESubQuery m_operand;

    /**
     * Constructor.
     *
     * @param operand   The subquery.
     */
    public AEExistsPredicate(AESubQuery operand)
    {
        m_operand = operand;
        // Linking the parent keeps upward navigation from the subquery consistent; a null operand
        // fails here with a NullPointerException.
        m_operand.setParent(this);
    }

    @Override
    public AESubQuery getOperand()
    {
        return m_operand;
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException
    {
        return visitor.visit(this);
    }

    @Override
    public AEExistsPredicate copy()
    {
        // Going through the constructor makes the new predicate the parent of the copied subquery,
        // not this one.
        return new AEExistsPredicate(m_operand.copy());
    }

    @Override
    public Iterator<IAENode> getChildItr()
    {
        return children(m_operand);
    }
}
