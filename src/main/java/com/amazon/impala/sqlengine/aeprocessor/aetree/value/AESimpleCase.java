package com.amazon.impala.sqlengine.aeprocessor.aetree.value;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.Iterator;

/**
 * {@code CASE operand WHEN value THEN result ... [ELSE result] END}.
 */
public class AESimpleCase extends AEValueExpr
{
    private final AEValueExpr m_operand;

    private final AEValueExprList m_whens;

    private final AEValueExprList m_results;

    private final AEValueExpr m_else;

    /**
     * Constructor.
     *
     * @param operand       The value compared with the WHEN values.
     * @param whens         The values of the WHEN clauses.
     * @param results       The results of the WHEN clauses, one per value.
     * @param elseResult    The result of the ELSE clause, or null.
     */
    public AESimpleCase(AEValueExpr operand, AEValueExprList whens, AEValueExprList results, AEValueExpr elseResult)
    {
        m_operand = operand;
        m_whens = whens;
        m_results = results;
        m_else = elseResult;
        m_operand.setParent(this);
        m_whens.setParent(this);
        m_results.setParent(this);
        if (null != m_else)
        {
            m_else.setParent(this);
        }
        for (AEValueExpr when : whens)
        {
            AEParameter.inferFrom(when, operand);
            AEParameter.inferFrom(operand, when);
        }
    }

    /**
     * @return The value compared with the WHEN values.
     */
    public AEValueExpr getCaseOperand()
    {
        return m_operand;
    }

    /**
     * @return The values of the WHEN clauses.
     */
    public AEValueExprList getWhens()
    {
        return m_whens;
    }

    /**
     * @return The results of the WHEN clauses.
     */
    public AEValueExprList getResults()
    {
        return m_results;
    }

    /**
     * @return The result of the ELSE clause, or null.
     */
    public AEValueExpr getElse()
    {
        return m_else;
    }

    @Override
    public IColumn getColumn()
    {
        return AESearchedCase.resultColumn(m_results, m_else);
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException
    {
        return visitor.visit(this);
    }

    @Override
    public AESimpleCase copy()
    {
        return new AESimpleCase(m_operand.copy(), m_whens.copy(), m_results.copy(),
            (null == m_else) ? null : m_else.copy());
    }

    @Override
    public Iterator<IAENode> getChildItr()
    {
        return children(m_operand, m_whens, m_results, m_else);
    }
}
