package com.amazon.impala.sqlengine.parser.parsetree;

import com.amazon.impala.support.exceptions.ErrorException;

/**
 * A parse tree node for an identifier (a name, without its quotes).
 */
public class PTIdentifierNode implements IPTNode
{
    private final String m_identifier;

    /**
     * Constructor.
     *
     * @param identifier    The name, without quotes.
     */
    public PTIdentifierNode(String identifier)
    {
        m_identifier = identifier;
    }

    /**
     * @return The name, without quotes.
     */
    public String getIdentifier()
    {
        return m_identifier;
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
