package com.amazon.impala.sqlengine.parser.parsetree;

import com.amazon.impala.support.exceptions.ErrorException;

/**
 * A parse tree node for a dynamic parameter ({@code ?}).
 */
public class PTDynamicParameterNode implements IPTNode
{
    private final int m_index;

    /**
     * Constructor.
     *
     * @param index The 1-based position of the parameter among the parameters of the statement.
     */
    public PTDynamicParameterNode(int index)
    {
        m_index = index;
    }

    /**
     * @return The 1-based position of the parameter among the parameters of the statement.
     */
    public int getIndex()
    {
        return m_index;
    }

    @Override
    public boolean isEmptyNode()
    {
        return false;
    }

    @Override
    public boolean isTerminalNode()
    {
        return true;
    }

    @Override
    public <T> T acceptVisitor(IPTVisitor<T> visitor) throws ErrorException
    {
        return visitor.visit(this);
    }
}
