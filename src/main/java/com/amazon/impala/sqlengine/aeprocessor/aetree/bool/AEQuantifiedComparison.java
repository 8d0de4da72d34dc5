package com.amazon.impala.sqlengine.aeprocessor.aetree.bool;

import com.amazon.impala.sqlengine.aeprocessor.aetree.AEComparisonType;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AESubQuery;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEParameter;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueExprList;
import com.amazon.impala.sqlengine.dsiext.dataengine.SqlDataEngineContext;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.Iterator;

/**
 * {@code row op ALL (subquery)} or {@code row op ANY (subquery)}.
 */
public class AEQuantifiedComparison extends AEBooleanExpr
{
    /**
     * The quantifiers.
     */
    public enum QuantifierType
    {
        ALL, ANY
    }

    private final SqlDataEngineContext m_context;

    private final AEValueExprList m_left;

    private final AESubQuery m_right;

    private final AEComparisonType m_type;

    private final QuantifierType m_quantifier;

    /**
     * Constructor.
     *
     * @param context       The context of the data engine.
     * @param left          The row value compared.
     * @param right         The subquery.
     * @param type          The comparison operator.
     * @param quantifier    The quantifier.
     */
    public AEQuantifiedComparison(
        SqlDataEngineContext context,
        AEValueExprList left,
        AESubQuery right,
        AEComparisonType type,
        QuantifierType quantifier)
    {
        m_context = context;
        m_left = left;
        m_right = right;
        m_type = type;
        m_quantifier = quantifier;
        m_left.setParent(this);
        m_right.setParent(this);
        for (int i = 0; i < left.getNumChildren() && i < right.getColumnCount(); i++)
        {
            AEParameter.inferFrom(left.getChild(i), right.getColumn(i));
        }
    }

    /**
     * @return The row value compared.
     */
    public AEValueExprList getLeftOperand()
    {
        return m_left;
    }

    /**
     * @return The subquery.
     */
    public AESubQuery getRightOperand()
    {
        return m_right;
    }

    /**
     * @return The comparison operator.
     */
    public AEComparisonType getComparisonOp()
    {
        return m_type;
    }

    /**
     * @return The quantifier.
     */
    public QuantifierType getQuantifierType()
    {
        return m_quantifier;
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException
    {
        return visitor.visit(this);
    }

    @Override
    public AEQuantifiedComparison copy()
    {
        return new AEQuantifiedComparison(m_context, m_left.copy(), m_right.copy(), m_type, m_quantifier);
    }

    @Override
    public Iterator<IAENode> getChildItr()
    {
        return children(m_left, m_right);
    }
}
