package com.amazon.impala.sqlengine.aeprocessor.aetree.value;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An AE node that computes a value: its column says the value's type.
 */
public abstract class AEValueExpr implements IAENode
{
    private IAENode m_parent;

    /**
     * @return The metadata of the value.
     */
    public abstract IColumn getColumn();

    /**
     * Recomputes the metadata of the value from its children's. Nodes whose metadata never
     * changes keep this default.
     *
     * @throws ErrorException If the metadata can't be computed.
     */
    public void updateColumn() throws ErrorException
    {
    }

    @Override
    public abstract AEValueExpr copy();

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
        return childrenEquivalent(this, node);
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

    /**
     * @param node  A node.
     * @param other Another node.
     * @return True if both are of the same class and their children are equivalent in order.
     */
    public static boolean childrenEquivalent(IAENode node, IAENode other)
    {
        if (node == other)
        {
            return true;
        }
        if (null == other || node.getClass() != other.getClass())
        {
            return false;
        }
        Iterator<? extends IAENode> mine = node.getChildItr();
        Iterator<? extends IAENode> theirs = other.getChildItr();
        while (mine.hasNext() && theirs.hasNext())
        {
            if (!mine.next().isEquivalent(theirs.next()))
            {
                return false;
            }
        }
        return !mine.hasNext() && !theirs.hasNext();
    }
}
