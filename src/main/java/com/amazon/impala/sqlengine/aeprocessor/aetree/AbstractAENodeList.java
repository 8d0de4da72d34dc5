package com.amazon.impala.sqlengine.aeprocessor.aetree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An AE node that holds an ordered list of nodes of one kind.
 *
 * @param <T> The type of the nodes.
 */
public abstract class AbstractAENodeList<T extends IAENode> implements IAENode, Iterable<T>
{
    private final List<T> m_nodes = new ArrayList<T>();

    private IAENode m_parent;

    /**
     * Constructor for an empty list.
     */
    protected AbstractAENodeList()
    {
    }

    /**
     * Copy constructor: copies every node of the other list.
     *
     * @param other The list to copy.
     */
    @SuppressWarnings("unchecked")
    protected AbstractAENodeList(AbstractAENodeList<T> other)
    {
        for (T node : other.m_nodes)
        {
            addNode((T) node.copy());
        }
    }

    /**
     * Appends a node and makes this list its parent.
     *
     * @param node  The node.
     */
    public void addNode(T node)
    {
        node.setParent(this);
        m_nodes.add(node);
    }

    /**
     * @param index The 0-based index.
     * @return The node at the index.
     */
    public T getChild(int index)
    {
        return m_nodes.get(index);
    }

    /**
     * Replaces the node at an index and makes this list its parent.
     *
     * @param node  The new node.
     * @param index The 0-based index.
     */
    public void replaceNode(T node, int index)
    {
        node.setParent(this);
        m_nodes.set(index, node);
    }

    @Override
    public Iterator<T> getChildItr()
    {
        return Collections.unmodifiableList(m_nodes).iterator();
    }

    @Override
    public Iterator<T> iterator()
    {
        return getChildItr();
    }

    @Override
    public int getNumChildren()
    {
        return m_nodes.size();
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
    public boolean isEquivalent(IAENode node)
    {
        if (this == node)
        {
            return true;
        }
        if (null == node || node.getClass() != getClass()
            || node.getNumChildren() != getNumChildren())
        {
            return false;
        }
        Iterator<? extends IAENode> other = node.getChildItr();
        for (T mine : m_nodes)
        {
            if (!mine.isEquivalent(other.next()))
            {
                return false;
            }
        }
        return true;
    }
}
