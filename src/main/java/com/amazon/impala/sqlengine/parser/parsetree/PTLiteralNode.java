package com.amazon.impala.sqlengine.parser.parsetree;

import com.amazon.impala.sqlengine.parser.type.PTLiteralType;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * A parse tree node for a literal ({@link PTLiteralType} says how its text reads).
 */
public class PTLiteralNode implements IPTNode
{
    private final PTLiteralType m_type;

    private final String m_value;

    /**
     * Constructor.
     *
     * @param type  The kind of literal.
     * @param value The text of the literal.
     */
    public PTLiteralNode(PTLiteralType type, String value)
    {
        m_type = type;
        m_value = value;
    }

    /**
     * @return The kind of literal.
     */
    public PTLiteralType getLiteralType()
    {
        return m_type;
    }

    /**
     * @return The text of the literal.
     */
    public String getStringValue()
    {
        return m_value;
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
