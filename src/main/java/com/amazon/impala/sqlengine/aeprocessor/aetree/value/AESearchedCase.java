package com.amazon.impala.sqlengine.aeprocessor.aetree.value;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AEBooleanExpr;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * {@code CASE WHEN condition THEN result ... [ELSE result] END}.
 */
public class AESearchedCase extends AEValueExpr
{
    private final List<AEBooleanExpr> m_conditions;

    private final AEValueExprList m_results;

    private final AEValueExpr m_else;

    /**
     * Constructor.
     *
     * @param conditions    The conditions of the WHEN clauses.
     * @param results       The results of the WHEN clauses, one per condition.
     * @param elseResult    The result of the ELSE clause, or null.
     */
    public AESearchedCase(List<AEBooleanExpr> conditions, AEValueExprList results, AEValueExpr elseResult)
    {
        m_conditions = conditions;
        m_results = results;
        m_else = elseResult;
        for (AEBooleanExpr condition : conditions)
        {
            condition.setParent(this);
        }
        m_results.setParent(this);
        if (null != m_else)
        {
            m_else.setParent(this);
        }
    }

    /**
     * @return The conditions of the WHEN clauses.
     */
    public List<AEBooleanExpr> getConditions()
    {
        return m_conditions;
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
        return resultColumn(m_results, m_else);
    }

    /**
     * @param results       The results of the WHEN clauses.
     * @param elseResult    The ELSE result, or null.
     * @return The column of the first result that is not NULL.
     */
    static IColumn resultColumn(AEValueExprList results, AEValueExpr elseResult)
    {
        for (AEValueExpr result : results)
        {
            if (Types.NULL != result.getColumn().getTypeMetadata().getType())
            {
                return result.getColumn();
            }
        }
        return (null != elseResult) ? elseResult.getColumn() : results.getChild(0).getColumn();
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException
    {
        return visitor.visit(this);
    }

    @Override
    public AESearchedCase copy()
    {
        List<AEBooleanExpr> conditions = new ArrayList<AEBooleanExpr>();
        for (AEBooleanExpr condition : m_conditions)
        {
            conditions.add(condition.copy());
        }
        return new AESearchedCase(conditions, m_results.copy(), (null == m_else) ? null : m_else.copy());
    }

    @Override
    public Iterator<IAENode> getChildItr()
    {
        List<IAENode> children = new ArrayList<IAENode>(m_conditions);
        children.add(m_results);
        if (null != m_else)
        {
            children.add(m_else);
        }
        return children.iterator();
    }
}
