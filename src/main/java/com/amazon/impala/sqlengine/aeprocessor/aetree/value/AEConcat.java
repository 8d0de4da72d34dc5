package com.amazon.impala.sqlengine.aeprocessor.aetree.value;

import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.amazon.impala.sqlengine.aeprocessor.metadatautil.AECoercionColumnInfo;
import com.amazon.impala.sqlengine.dsiext.dataengine.ICoercionHandler;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * A node to represent binary concatenation functions.
 *
 *
 */
public class AEConcat extends AEBinaryValueExpr
{

    /**
     * construct AEConcat from a list of expected colummn types
     * @param coercionHandler the coercion handler that will compute the metadata
     * @param left the left operand
     * @param right the right operand
     * @throws ErrorException 
     */
    public AEConcat(ICoercionHandler coercionHandler,
            AEValueExpr left,
            AEValueExpr right) throws ErrorException {
        super(left, right, coercionHandler);
        initializeMetadata();
    }

    /**
    * Construct a copy of an AEConcat node.
    *
    * @param other The AEConcat node to copy.
    */
   protected AEConcat(AEConcat other) {
       super(other.getLeftOperand().copy(), other.getRightOperand().copy(), other.m_coercionHandler);
       m_colMetadata = createColumnMetadata(other.getColumn());
   }

    /**
     * defer to the visitor
     */
    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException
    {
        return visitor.visit(this);
    }

    @Override
    public boolean isEquivalent(IAENode other)
    {
        if(other == this)
        {
            return true;
        }

        if(!(other instanceof AEConcat))
        {
            return false;
        }

        AEConcat otherConcat = (AEConcat)other;
        return this.getLeftOperand().isEquivalent(otherConcat.getLeftOperand()) && this.getRightOperand().isEquivalent(otherConcat.getRightOperand());
    }

    @Override
    public AEConcat copy() {
        return new AEConcat(this);
    }

    @Override
    protected void initializeMetadata() throws ErrorException {
        m_colMetadata = m_coercionHandler.coerceConcatColumns(new AECoercionColumnInfo(getLeftOperand()), new AECoercionColumnInfo(getRightOperand()));
    }
}
