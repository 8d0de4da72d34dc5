package com.amazon.impala.sqlengine.aeprocessor.aetree.bool;

import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * {@code left AND right}.
 */
public class AEAnd extends AEBinaryBooleanExpr
{
    /**
     * Constructor.
     *
     * @param left  The left operand.
     * @param right The right operand.
     */
    public AEAnd(AEBooleanExpr left, AEBooleanExpr right)
    {
        super(left, right);
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException
    {
        return visitor.visit(this);
    }

    @Override
    public AEAnd copy()
    {
        return new AEAnd(getLeftOperand().copy(), getRightOperand().copy());
    }
}
