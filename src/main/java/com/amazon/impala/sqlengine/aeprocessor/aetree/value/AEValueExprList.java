package com.amazon.impala.sqlengine.aeprocessor.aetree.value;

import com.amazon.impala.sqlengine.aeprocessor.aetree.AbstractAENodeList;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * An ordered list of value expressions (a select list, a row, the arguments of a function, ...).
 */
public class AEValueExprList extends AbstractAENodeList<AEValueExpr>
{
    /**
     * Constructor for an empty list.
     */
    public AEValueExprList()
    {
    }

    /**
     * Copy constructor.
     *
     * @param other The list to copy.
     */
    public AEValueExprList(AEValueExprList other)
    {
        super(other);
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException
    {
        return visitor.visit(this);
    }

    @Override
    public AEValueExprList copy()
    {
        return new AEValueExprList(this);
    }
}
