package com.amazon.impala.sqlengine.aeprocessor.aetree.value;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.dataengine.utilities.ColumnMetadata;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.dsiext.dataengine.ICoercionHandler;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.Iterator;

/**
 * A value computed from two operands; the coercion handler gives its type.
 */
public abstract class AEBinaryValueExpr extends AEValueExpr
{
    /** The coercion handler that computes the metadata. */
    protected final ICoercionHandler m_coercionHandler;

    /** The metadata of the value. */
    protected ColumnMetadata m_colMetadata;

    private final AEValueExpr m_left;

    private final AEValueExpr m_right;

    /**
     * Constructor; subclasses compute the metadata.
     *
     * @param left              The left operand.
     * @param right             The right operand.
     * @param coercionHandler   The coercion handler.
     */
    protected AEBinaryValueExpr(AEValueExpr left, AEValueExpr right, ICoercionHandler coercionHandler)
    {
        m_left = left;
        m_right = right;
        m_coercionHandler = coercionHandler;
        m_left.setParent(this);
        m_right.setParent(this);
        AEParameter.inferFrom(left, right);
        AEParameter.inferFrom(right, left);
    }

    /**
     * @return The left operand.
     */
    public AEValueExpr getLeftOperand()
    {
        return m_left;
    }

    /**
     * @return The right operand.
     */
    public AEValueExpr getRightOperand()
    {
        return m_right;
    }

    /**
     * Computes {@link #m_colMetadata} from the operands.
     *
     * @throws ErrorException If the operand types don't combine.
     */
    protected abstract void initializeMetadata() throws ErrorException;

    /**
     * @param column    A column.
     * @return A copy of the column's metadata.
     */
    protected ColumnMetadata createColumnMetadata(IColumn column)
    {
        return ColumnMetadata.copyOf(column);
    }

    @Override
    public IColumn getColumn()
    {
        return m_colMetadata;
    }

    @Override
    public void updateColumn() throws ErrorException
    {
        initializeMetadata();
    }

    @Override
    public Iterator<IAENode> getChildItr()
    {
        return children(m_left, m_right);
    }
}
