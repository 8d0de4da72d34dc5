package com.amazon.impala.sqlengine.aeprocessor.aetree.bool;

import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * {@code left OR right}.
 */
public class AEOr extends AEBinaryBooleanExpr
{
    /**
     * Constructor.
     *
     * @param left  The left operand.
     * @param right The right operand.
     */
    public AEOr(AEBooleanExpr left, AEBooleanExpr right)
    {
        super(left, right);
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException
    {
        return visitor.visit(this);
    }

    @Override
    public AEOr copy()
    {
        return new AEOr(getLeftOperand().copy(), getRightOperand().copy());
    }
}
