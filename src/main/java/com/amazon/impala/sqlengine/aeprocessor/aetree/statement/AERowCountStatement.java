/*
 * Base of the statements that change one table and report a row count. The target table becomes a
 * child with this statement as its parent, and the statement itself is a root with no parent.
 * Child counting, metadata processing and parameter collection all go through getChildItr, which
 * each subclass defines.
 */
package com.amazon.impala.sqlengine.aeprocessor.aetree.statement;

import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AETable;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEParameter;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueExpr;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.Iterator;
import java.util.List;

/**
 * A statement that yields a row count: INSERT, UPDATE or DELETE on one table.
 */
public abstract class AERowCountStatement implements IAEStatement
{
    private final AETable m_table;

    private List<AEParameter> m_dynamicParams = null;

    /**
     * Constructor.
     *
     * @param table The table the statement changes.
     */
    protected AERowCountStatement(AETable table)
    {
        m_table = table;
        m_table.setParent(this);
    }

    /**
     * @return The table the statement changes.
     */
    public AETable getTargetTable()
    {
        return m_table;
    }

    @Override
    public String getLogString()
    {
        return getClass().getSimpleName();
    }

    @Override
    public int getNumChildren()
    {
        int count = 0;
        // Counts by walking the iterator because a subclass may leave out an absent child: an
        // AEDelete without a condition yields 1, and an AEInsert yields 3.
        for (Iterator<? extends IAENode> itr = getChildItr(); itr.hasNext(); itr.next())
        {
            count++;
        }
        return count;
    }

    @Override
    public IAENode getParent()
    {
        return null;
    }

    @Override
    public void setParent(IAENode parent)
    {
        throw new UnsupportedOperationException(getLogString() + " node does not have a parent.");
    }

    @Override
    public boolean isEquivalent(IAENode node)
    {
        return AEValueExpr.childrenEquivalent(this, node);
    }

    @Override
    public void reprocessMetadata() throws ErrorException
    {
        // Children are visited in the order getChildItr gives; for an AEInsert that is the table,
        // the column list and then the source.
        for (Iterator<? extends IAENode> itr = getChildItr(); itr.hasNext(); )
        {
            itr.next().acceptVisitor(StatementMetadataProcessor.getInstance());
        }
    }

    @Override
    public void notifyDataNeeded() throws ErrorException
    {
        // Only the target table's columns are marked, and all of them, each with the table itself
        // as the first argument.
        for (int i = 0; i < m_table.getColumnCount(); i++)
        {
            m_table.setDataNeeded(m_table, i);
        }
    }

    @Override
    public List<AEParameter> getDynamicParameters()
    {
        // Built on the first call and then reused, so parameters added to the tree later are not
        // picked up.
        if (null == m_dynamicParams)
        {
            AEParameterContainer params = new AEParameterContainer();
            params.initialize(this);
            m_dynamicParams = params.getParameters();
        }
        return m_dynamicParams;
    }
}
