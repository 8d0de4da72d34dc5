package com.amazon.impala.sqlengine.parser.parsetree;

import com.amazon.impala.support.exceptions.ErrorException;

/**
 * A parse tree node that stands for an absent optional part.
 */
public class PTEmptyNode implements IPTNode
{
    @Override
    public boolean isEmptyNode()
    {
        return true;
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
