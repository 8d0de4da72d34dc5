package com.amazon.impala.sqlengine.parser.parsetree;

import com.amazon.impala.sqlengine.parser.type.PTListType;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A parse tree node that holds an ordered list of children of one kind.
 */
public class PTListNode extends AbstractPTNonterminalNode
{
    private final PTListType m_type;

    private final List<IPTNode> m_children = new ArrayList<IPTNode>();

    /**
     * Constructor.
     *
     * @param type  The kind of list.
     */
    public PTListNode(PTListType type)
    {
        m_type = type;
    }

    /**
     * Appends a child.
     *
     * @param child The child.
     * @return This node.
     */
    public PTListNode addChild(IPTNode child)
    {
        m_children.add(child);
        return this;
    }

    /**
     * @param index The 0-based index.
     * @return The child at the index.
     */
    public IPTNode getChild(int index)
    {
        return m_children.get(index);
    }

    /**
     * @return The kind of list.
     */
    public PTListType getListType()
    {
        return m_type;
    }

    @Override
    public Iterator<IPTNode> getChildItr()
    {
        return Collections.unmodifiableList(m_children).iterator();
    }

    @Override
    public int numChildren()
    {
        return m_children.size();
    }

    @Override
    public <T> T acceptVisitor(IPTVisitor<T> visitor) throws ErrorException
    {
        return visitor.visit(this);
    }
}
