/*
 * Lets a subquery stand as a single value. The subquery becomes this node's only child, with its
 * parent link pointing here. The value's metadata is read from the subquery's first column on each
 * call rather than stored, so it follows changes to the subquery without an update step.
 */
package com.amazon.impala.sqlengine.aeprocessor.aetree.value;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAEUnaryNode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AESubQuery;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.Iterator;

/**
 * A subquery that stands as a value (a scalar subquery).
 */
public class AEValueSubQuery extends AEValueExpr implements IAEUnaryNode<AESubQuery>
{
    private final AESubQuery m_subQuery;

    /**
     * Constructor.
     *
     * @param subQuery  The subquery; its first column is the value.
     */
    public AEValueSubQuery(AESubQuery subQuery)
    {
        m_subQuery = subQuery;
        m_subQuery.setParent(this);
    }

    @Override
    public AESubQuery getOperand()
    {
        return m_subQuery;
    }

    @Override
    public IColumn getColumn()
    {
        // Column 0 is the value. Any further columns of the subquery are not reflected here.
        return m_subQuery.getColumn(0);
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException
    {
        return visitor.visit(this);
    }

    @Override
    public AEValueSubQuery copy()
    {
        // The constructor re-parents the copied subquery to the new node.
        return new AEValueSubQuery(m_subQuery.copy());
    }

    @Override
    public Iterator<IAENode> getChildItr()
    {
        return children(m_subQuery);
    }
}
