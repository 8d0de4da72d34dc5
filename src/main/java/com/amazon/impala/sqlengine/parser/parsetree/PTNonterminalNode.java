package com.amazon.impala.sqlengine.parser.parsetree;

import com.amazon.impala.sqlengine.parser.type.PTNonterminalType;
import com.amazon.impala.sqlengine.parser.type.PTPositionalType;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A non-terminal parse tree node: its children sit in named slots ({@link PTPositionalType}).
 */
public class PTNonterminalNode extends AbstractPTNonterminalNode
{
    private final PTNonterminalType m_type;

    private final Map<PTPositionalType, IPTNode> m_children =
        new EnumMap<PTPositionalType, IPTNode>(PTPositionalType.class);

    /**
     * Constructor.
     *
     * @param type  The kind of node.
     */
    public PTNonterminalNode(PTNonterminalType type)
    {
        m_type = type;
    }

    /**
     * Puts a child in a slot, replacing what was there.
     *
     * @param position  The slot.
     * @param child     The child.
     * @return This node.
     */
    public PTNonterminalNode addChild(PTPositionalType position, IPTNode child)
    {
        m_children.put(position, child);
        return this;
    }

    /**
     * @param position  The slot.
     * @return The child in the slot, or null if the node has no such slot.
     */
    public IPTNode getChild(PTPositionalType position)
    {
        return m_children.get(position);
    }

    /**
     * @return The slots that this node fills.
     */
    public Set<PTPositionalType> getAllPositionalTypes()
    {
        return m_children.isEmpty()
            ? EnumSet.noneOf(PTPositionalType.class)
            : EnumSet.copyOf(m_children.keySet());
    }

    /**
     * @return The kind of node.
     */
    public PTNonterminalType getNonterminalType()
    {
        return m_type;
    }

    @Override
    public Iterator<IPTNode> getChildItr()
    {
        return Collections.unmodifiableCollection(m_children.values()).iterator();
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
