package com.amazon.impala.sqlengine.aeprocessor.aetree.bool;

import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AESubQuery;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEParameter;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueExpr;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueExprList;
import com.amazon.impala.sqlengine.dsiext.dataengine.SqlDataEngineContext;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.Iterator;

/**
 * {@code row IN (value, ...)} or {@code row IN (subquery)}.
 */
public class AEInPredicate extends AEBooleanExpr
{
    private final SqlDataEngineContext m_context;

    private final AEValueExprList m_left;

    private final IAENode m_right;

    /**
     * Constructor for a list of values.
     *
     * @param context   The context of the data engine.
     * @param left      The row value tested.
     * @param values    The values.
     */
    public AEInPredicate(SqlDataEngineContext context, AEValueExprList left, AEValueExprList values)
    {
        this(context, left, (IAENode) values);
        for (AEValueExpr value : values)
        {
            AEParameter.inferFrom(value, left.getChild(0));
            AEParameter.inferFrom(left.getChild(0), value);
        }
    }

    /**
     * Constructor for a subquery.
     *
     * @param context   The context of the data engine.
     * @param left      The row value tested.
     * @param subQuery  The subquery.
     */
    public AEInPredicate(SqlDataEngineContext context, AEValueExprList left, AESubQuery subQuery)
    {
        this(context, left, (IAENode) subQuery);
    }

    private AEInPredicate(SqlDataEngineContext context, AEValueExprList left, IAENode right)
    {
        m_context = context;
        m_left = left;
        m_right = right;
        m_left.setParent(this);
        m_right.setParent(this);
    }

    /**
     * @return The row value tested.
     */
    public AEValueExprList getLeftOperand()
    {
        return m_left;
    }

    /**
     * @return The values ({@link AEValueExprList}) or the subquery ({@link AESubQuery}).
     */
    public IAENode getRightOperand()
    {
        return m_right;
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException
    {
        return visitor.visit(this);
    }

    @Override
    public AEInPredicate copy()
    {
        return new AEInPredicate(m_context, m_left.copy(), (IAENode) m_right.copy());
    }

    @Override
    public Iterator<IAENode> getChildItr()
    {
        return children(m_left, m_right);
    }
}
