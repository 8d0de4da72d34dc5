package com.amazon.impala.sqlengine.aeprocessor.aetree.relation;

import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AEBooleanExpr;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.Iterator;

/**
 * The rows of a relation that meet a condition: a WHERE clause, or a HAVING clause above an
 * {@link AEAggregate}.
 */
public class AESelect extends AEUnaryRelationalExpr
{
    private final AEBooleanExpr m_condition;

    /**
     * Constructor.
     *
     * @param operand   The relation filtered.
     * @param condition The condition.
     */
    public AESelect(AERelationalExpr operand, AEBooleanExpr condition)
    {
        super(operand);
        m_condition = condition;
        m_condition.setParent(this);
    }

    private AESelect(AESelect source)
    {
        super(source);
        m_condition = source.m_condition.copy();
        m_condition.setParent(this);
    }

    /**
     * @return The condition.
     */
    public AEBooleanExpr getCondition()
    {
        return m_condition;
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException
    {
        return visitor.visit(this);
    }

    @Override
    public AESelect copy()
    {
        return new AESelect(this);
    }

    @Override
    public Iterator<IAENode> getChildItr()
    {
        return children(getOperand(), m_condition);
    }
}
