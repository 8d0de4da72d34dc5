package com.amazon.impala.sqlengine.aeprocessor.aetree.relation;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAEUnaryNode;

/**
 * A relation computed from one relation; unless a subclass says otherwise it has the columns of
 * its operand.
 */
public abstract class AEUnaryRelationalExpr extends AERelationalExpr implements IAEUnaryNode<AERelationalExpr>
{
    private AERelationalExpr m_operand;

    /**
     * Constructor.
     *
     * @param operand   The operand.
     */
    protected AEUnaryRelationalExpr(AERelationalExpr operand)
    {
        setOperand(operand);
    }

    /**
     * Constructor of a copy: copies the operand of the source.
     *
     * @param source    The relation copied.
     */
    protected AEUnaryRelationalExpr(AEUnaryRelationalExpr source)
    {
        super(source);
        setOperand(source.m_operand.copy());
    }

    @Override
    public AERelationalExpr getOperand()
    {
        return m_operand;
    }

    /**
     * Replaces the operand and makes this relation its parent.
     *
     * @param operand   The new operand.
     */
    public void setOperand(AERelationalExpr operand)
    {
        m_operand = operand;
        m_operand.setParent(this);
    }

    @Override
    public int getColumnCount()
    {
        return m_operand.getColumnCount();
    }

    @Override
    public IColumn getColumn(int index)
    {
        return m_operand.getColumn(index);
    }
}
