package com.amazon.impala.sqlengine.aeprocessor.aetree.value;

import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.amazon.impala.sqlengine.aeprocessor.metadatautil.AECoercionColumnInfo;
import com.amazon.impala.sqlengine.dsiext.dataengine.ICoercionHandler;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * A node for binary division.
 */
public class AEDivide extends AEBinaryValueExpr
{
    /**
     * Constructor.
     *
     * @param coercionHandler   The coercion handler that computes the metadata.
     * @param left              The left operand.
     * @param right             The right operand.
     * @throws ErrorException If the operand types don't combine.
     */
    public AEDivide(ICoercionHandler coercionHandler, AEValueExpr left, AEValueExpr right)
        throws ErrorException
    {
        super(left, right, coercionHandler);
        initializeMetadata();
    }

    private AEDivide(AEDivide other)
    {
        super(other.getLeftOperand().copy(), other.getRightOperand().copy(), other.m_coercionHandler);
        m_colMetadata = createColumnMetadata(other.getColumn());
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException
    {
        return visitor.visit(this);
    }

    @Override
    public AEDivide copy()
    {
        return new AEDivide(this);
    }

    @Override
    protected void initializeMetadata() throws ErrorException
    {
        m_colMetadata = m_coercionHandler.coerceDivideColumns(
            new AECoercionColumnInfo(getLeftOperand()), new AECoercionColumnInfo(getRightOperand()));
    }
}
