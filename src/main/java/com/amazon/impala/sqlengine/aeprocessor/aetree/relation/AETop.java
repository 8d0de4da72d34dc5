package com.amazon.impala.sqlengine.aeprocessor.aetree.relation;

import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueExpr;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.Iterator;

/**
 * The first rows of a relation: TOP n, or LIMIT n with OFFSET m.
 */
public class AETop extends AEUnaryRelationalExpr
{
    private final AEValueExpr m_selectLimit;

    private final AEValueExpr m_offset;

    private final boolean m_isPercent;

    /**
     * Constructor.
     *
     * @param operand       The relation.
     * @param selectLimit   The number of rows, or null for all after the offset.
     * @param offset        The number of rows skipped, or null.
     * @param isPercent     True if the number is a percentage of the rows.
     */
    public AETop(AERelationalExpr operand, AEValueExpr selectLimit, AEValueExpr offset, boolean isPercent)
    {
        super(operand);
        m_selectLimit = selectLimit;
        m_offset = offset;
        m_isPercent = isPercent;
        if (null != m_selectLimit)
        {
            m_selectLimit.setParent(this);
        }
        if (null != m_offset)
        {
            m_offset.setParent(this);
        }
    }

    private AETop(AETop source)
    {
        super(source);
        m_selectLimit = (null == source.m_selectLimit) ? null : source.m_selectLimit.copy();
        m_offset = (null == source.m_offset) ? null : source.m_offset.copy();
        m_isPercent = source.m_isPercent;
        if (null != m_selectLimit)
        {
            m_selectLimit.setParent(this);
        }
        if (null != m_offset)
        {
            m_offset.setParent(this);
        }
    }

    /**
     * @return The number of rows, or null.
     */
    public AEValueExpr getSelectLimitExpr()
    {
        return m_selectLimit;
    }

    /**
     * @return The number of rows skipped, or null.
     */
    public AEValueExpr getOffsetExpr()
    {
        return m_offset;
    }

    /**
     * @return True if the number is a percentage of the rows.
     */
    public boolean isPercent()
    {
        return m_isPercent;
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException
    {
        return visitor.visit(this);
    }

    @Override
    public AETop copy()
    {
        return new AETop(this);
    }

    @Override
    public Iterator<IAENode> getChildItr()
    {
        return children(getOperand(), m_selectLimit, m_offset);
    }
}
