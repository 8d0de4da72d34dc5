/*
 * Models unary minus as a node with the negated operand as its single child. Its type is a copy of
 * the operand's metadata, taken at construction and refreshed by updateColumn. Copying copies the
 * operand and computes the type again.
 */
package com.amazon.impala.sqlengine.aeprocessor.aetree.value;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.dataengine.utilities.ColumnMetadata;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAEUnaryNode;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.Iterator;

/**
 * The unary minus.
 */
public class AENegate extends AEValueExpr implements IAEUnaryNode<AEValueExpr>
{
    private final AEValueExpr m_operand;

    private ColumnMetadata m_column;

    /**
     * Constructor.
     *
     * @param operand   The negated value.
     */
    public AENegate(AEValueExpr operand)
    {
        m_operand = operand;
        m_operand.setParent(this);
        updateColumn();
    }

    @Override
    public AEValueExpr getOperand()
    {
        return m_operand;
    }

    @Override
    public IColumn getColumn()
    {
        return m_column;
    }

    @Override
    public void updateColumn()
    {
        // The operand's type is kept unchanged, so negating an INTEGER column stays INTEGER. A
        // later change to the operand's type shows here only after this method is called again.
        m_column = ColumnMetadata.copyOf(m_operand.getColumn());
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException
    {
        return visitor.visit(this);
    }

    @Override
    public AENegate copy()
    {
        return new AENegate(m_operand.copy());
    }

    @Override
    public Iterator<IAENode> getChildItr()
    {
        return children(m_operand);
    }
}
