package com.amazon.impala.sqlengine.aeprocessor.aetree.bool;

import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueExpr;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An AE node that computes a truth value (a search condition).
 */
public abstract class AEBooleanExpr implements IAENode
{
    private IAENode m_parent;

    @Override
    public abstract AEBooleanExpr copy();

    /**
     * Recomputes what the condition derives from its operands' metadata: the types of the
     * parameters among them. Conditions without operand values keep this default.
     *
     * @throws ErrorException If the metadata can't be computed.
     */
    public void updateCoercion() throws ErrorException
    {
    }

    @Override
    public IAENode getParent()
    {
        return m_parent;
    }

    @Override
    public void setParent(IAENode parent)
    {
        m_parent = parent;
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
        for (Iterator<? extends IAENode> itr = getChildItr(); itr.hasNext(); itr.next())
        {
            count++;
        }
        return count;
    }

    @Override
    public boolean isEquivalent(IAENode node)
    {
        return AEValueExpr.childrenEquivalent(this, node);
    }

    /**
     * @param nodes The children, some maybe null.
     * @return An iterator over the children that are not null.
     */
    protected static Iterator<IAENode> children(IAENode... nodes)
    {
        List<IAENode> list = new ArrayList<IAENode>(nodes.length);
        for (IAENode node : nodes)
        {
            if (null != node)
            {
                list.add(node);
            }
        }
        return list.iterator();
    }
}
