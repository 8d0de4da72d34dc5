/*
 * Represents a relation whose duplicate rows are dropped, adding no state beyond the operand kept
 * by its unary superclass.
 */
package com.amazon.impala.sqlengine.aeprocessor.aetree.relation;

import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.Iterator;

/**
 * The distinct rows of a relation (SELECT DISTINCT).
 */
public class AEDistinct extends AEUnaryRelationalExpr
{
    /**
     * Constructor.
     *
     * @param operand   The relation.
     */
    public AEDistinct(AERelationalExpr operand)
    {
        super(operand);
    }

    private AEDistinct(AEDistinct source)
    {
        super(source);
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException
    {
        return visitor.visit(this);
    }

    @Override
    public AEDistinct copy()
    {
        // Uses the private copy constructor, so the superclass copy path handles the source node.
        return new AEDistinct(this);
    }

    @Override
    public Iterator<IAENode> getChildItr()
    {
        // The operand relation is the only child; DISTINCT adds no expressions to walk.
        return children(getOperand());
    }
}
