/*
 * Represents one column assignment of an UPDATE as a tree node with exactly two children: the
 * target column reference and the value expression. The constructor makes itself the parent of
 * both children. When the value is a dynamic parameter, the constructor also gives that parameter
 * the target column's type. Copies rebuild the clause from copies of both children, which runs
 * that inference again.
 */
package com.amazon.impala.sqlengine.aeprocessor.aetree.statement;

import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEColumnReference;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEParameter;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueExpr;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.Arrays;
import java.util.Iterator;

/**
 * One assignment of an UPDATE: {@code column = value}.
 */
public class AESetClause implements IAENode
{
    private final AEColumnReference m_target;

    private final AEValueExpr m_value;

    /**
     * Null until whatever owns the clause calls setParent.
     */
    private IAENode m_parent;

    /**
     * Constructor.
     *
     * @param target    The column assigned.
     * @param value     The new value.
     */
    public AESetClause(AEColumnReference target, AEValueExpr value)
    {
        m_target = target;
        m_value = value;
        m_target.setParent(this);
        m_value.setParent(this);
        // Has an effect only when the value is an AEParameter and the target column is non-null.
        // The parameter's inferred type then becomes a copy of the column's metadata, so the ? in
        // SET c = ? reports c's type.
        AEParameter.inferFrom(value, target.getColumn());
    }

    /**
     * @return The column assigned.
     */
    public AEColumnReference getTargetColumn()
    {
        return m_target;
    }

    /**
     * @return The new value.
     */
    public AEValueExpr getValue()
    {
        return m_value;
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException
    {
        return visitor.visit(this);
    }

    @Override
    public AESetClause copy()
    {
        // The copied target still refers to the same relation object as this clause's target.
        return new AESetClause(m_target.copy(), m_value.copy());
    }

    @Override
    public Iterator<IAENode> getChildItr()
    {
        return Arrays.<IAENode>asList(m_target, m_value).iterator();
    }

    @Override
    public String getLogString()
    {
        return "AESetClause";
    }

    @Override
    public int getNumChildren()
    {
        // Fixed at 2, matching the two entries that getChildItr yields.
        return 2;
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
    public boolean isEquivalent(IAENode node)
    {
        return AEValueExpr.childrenEquivalent(this, node);
    }
}
