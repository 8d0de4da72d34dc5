/*
 * Walks an AE tree in pre-order with an explicit stack instead of recursion. Each call to next
 * pops one node and pushes its non-null children so that the first child comes out next.
 */
package com.amazon.impala.sqlengine.aeprocessor.aetree;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates over an AE tree in pre-order: a node, then the subtrees of its children in order.
 */
public class AETreeWalker implements Iterator<IAENode>
{
    /**
     * Nodes still to be returned, with the next one on top.
     */
    private final Deque<IAENode> m_pending = new ArrayDeque<IAENode>();

    /**
     * Constructor.
     *
     * @param root  The root of the tree to walk.
     */
    public AETreeWalker(IAENode root)
    {
        // A null root leaves the stack empty, so hasNext is false from the start.
        if (null != root)
        {
            m_pending.push(root);
        }
    }

    @Override
    public boolean hasNext()
    {
        return !m_pending.isEmpty();
    }

    @Override
    public IAENode next()
    {
        if (m_pending.isEmpty())
        {
            throw new NoSuchElementException();
        }
        IAENode node = m_pending.pop();
        // Children are gathered into a list first because the iterator only moves forward, while
        // they must be pushed in reverse.
        List<IAENode> children = new ArrayList<IAENode>();
        Iterator<? extends IAENode> itr = node.getChildItr();
        while (itr.hasNext())
        {
            IAENode child = itr.next();
            // Null children are skipped and never returned.
            if (null != child)
            {
                children.add(child);
            }
        }
        // For children A, B and C, pushing C, B, A puts A on top, so A's subtree is walked before
        // B.
        for (int i = children.size() - 1; i >= 0; i--)
        {
            m_pending.push(children.get(i));
        }
        return node;
    }

    @Override
    public void remove()
    {
        throw new UnsupportedOperationException();
    }
}
