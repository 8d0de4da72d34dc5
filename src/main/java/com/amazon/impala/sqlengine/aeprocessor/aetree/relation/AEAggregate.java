package com.amazon.impala.sqlengine.aeprocessor.aetree.relation;

import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueExprList;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.Iterator;

/**
 * The grouping of a relation (GROUP BY); the aggregate functions stand in the select list and
 * the HAVING clause above it.
 */
public class AEAggregate extends AEUnaryRelationalExpr
{
    private final AEValueExprList m_groupingList;

    /**
     * Constructor.
     *
     * @param operand       The relation grouped.
     * @param groupingList  The grouping values; empty for one group of all rows.
     */
    public AEAggregate(AERelationalExpr operand, AEValueExprList groupingList)
    {
        super(operand);
        m_groupingList = groupingList;
        m_groupingList.setParent(this);
    }

    private AEAggregate(AEAggregate source)
    {
        super(source);
        m_groupingList = source.m_groupingList.copy();
        m_groupingList.setParent(this);
    }

    /**
     * @return The grouping values.
     */
    public AEValueExprList getGroupingList()
    {
        return m_groupingList;
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException
    {
        return visitor.visit(this);
    }

    @Override
    public AEAggregate copy()
    {
        return new AEAggregate(this);
    }

    @Override
    public Iterator<IAENode> getChildItr()
    {
        return children(getOperand(), m_groupingList);
    }
}
