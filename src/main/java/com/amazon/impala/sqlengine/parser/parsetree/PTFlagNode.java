package com.amazon.impala.sqlengine.parser.parsetree;

import com.amazon.impala.sqlengine.parser.type.PTFlagType;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * A parse tree node for a keyword ({@link PTFlagType}).
 */
public class PTFlagNode implements IPTNode
{
    private final PTFlagType m_type;

    /**
     * Constructor.
     *
     * @param type  The keyword.
     */
    public PTFlagNode(PTFlagType type)
    {
        m_type = type;
    }

    /**
     * @return The keyword.
     */
    public PTFlagType getFlagType()
    {
        return m_type;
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
