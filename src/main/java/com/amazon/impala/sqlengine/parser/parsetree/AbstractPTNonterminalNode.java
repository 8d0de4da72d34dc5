package com.amazon.impala.sqlengine.parser.parsetree;

import java.util.Iterator;

/**
 * A parse tree node with children: {@link PTNonterminalNode} and {@link PTListNode}.
 */
public abstract class AbstractPTNonterminalNode implements IPTNode
{
    /**
     * @return An iterator over the children, in order.
     */
    public abstract Iterator<IPTNode> getChildItr();

    /**
     * @return The number of children.
     */
    public abstract int numChildren();

    @Override
    public boolean isEmptyNode()
    {
        return false;
    }

    @Override
    public boolean isTerminalNode()
    {
        return false;
    }
}
