/*
 * Forms the root of the tree for a query: it wraps one relational expression and has no parent, so
 * getParent returns null and setParent throws. Metadata processing, marking of needed data and
 * copying are all passed on to the operand. The dynamic parameters are collected from the whole
 * tree on the first request and then cached.
 */
package com.amazon.impala.sqlengine.aeprocessor.aetree.statement;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAEUnaryNode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AERelationalExpr;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEParameter;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A statement that yields a result set: a query.
 */
public class AEQuery implements IAEStatement, IAEUnaryNode<AERelationalExpr>
{
    private final AERelationalExpr m_operand;

    private List<AEParameter> m_dynamicParams = null;

    /**
     * Constructor.
     *
     * @param operand   The relational expression of the query.
     */
    public AEQuery(AERelationalExpr operand)
    {
        m_operand = operand;
        m_operand.setParent(this);
    }

    @Override
    public AERelationalExpr getOperand()
    {
        return m_operand;
    }

    /**
     * @return The metadata of the result columns, in order.
     */
    public ArrayList<IColumn> createResultSetColumns()
    {
        return m_operand.createResultSetColumns();
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException
    {
        return visitor.visit(this);
    }

    @Override
    public AEQuery copy()
    {
        // The copy gets a copied operand, whose parent the constructor sets to the new query, and
        // AETreeCopyUtil.updateColumns is then applied to that new query.
        AEQuery query = new AEQuery(m_operand.copy());
        AETreeCopyUtil.updateColumns(query);
        return query;
    }

    @Override
    public Iterator<IAENode> getChildItr()
    {
        return Collections.<IAENode>singletonList(m_operand).iterator();
    }

    @Override
    public String getLogString()
    {
        return "AEQuery";
    }

    @Override
    public int getNumChildren()
    {
        // Fixed at 1 to match getChildItr, which yields only the operand.
        return 1;
    }

    @Override
    public IAENode getParent()
    {
        return null;
    }

    @Override
    public void setParent(IAENode parent)
    {
        // A statement is always a root, so placing it under another node is refused.
        throw new UnsupportedOperationException(getLogString() + " node does not have a parent.");
    }

    @Override
    public boolean isEquivalent(IAENode node)
    {
        return (node instanceof AEQuery) && m_operand.isEquivalent(((AEQuery) node).m_operand);
    }

    @Override
    public void reprocessMetadata() throws ErrorException
    {
        // Only the operand is visited, since the query has no columns of its own.
        m_operand.acceptVisitor(StatementMetadataProcessor.getInstance());
    }

    @Override
    public void notifyDataNeeded() throws ErrorException
    {
        // Every result column of the operand is marked as needed, with the operand itself as the
        // first argument, before setDataNeededOnChild is called on it.
        for (int i = 0; i < m_operand.getColumnCount(); i++)
        {
            m_operand.setDataNeeded(m_operand, i);
        }
        m_operand.setDataNeededOnChild();
    }

    @Override
    public List<AEParameter> getDynamicParameters()
    {
        // The list is built once. Later calls return that same list even if the tree has changed
        // since, so parameters added after the first call are not seen.
        if (null == m_dynamicParams)
        {
            AEParameterContainer params = new AEParameterContainer();
            params.initialize(this);
            m_dynamicParams = params.getParameters();
        }
        return m_dynamicParams;
    }
}
