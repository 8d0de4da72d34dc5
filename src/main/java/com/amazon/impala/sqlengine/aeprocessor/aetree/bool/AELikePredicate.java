package com.amazon.impala.sqlengine.aeprocessor.aetree.bool;

import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEParameter;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueExpr;
import com.amazon.impala.sqlengine.dsiext.dataengine.SqlDataEngineContext;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.Iterator;

/**
 * {@code value LIKE pattern [ESCAPE char]}.
 */
public class AELikePredicate extends AEBooleanExpr
{
    private final SqlDataEngineContext m_context;

    private final AEValueExpr m_left;

    private final AEValueExpr m_right;

    private final AEValueExpr m_escape;

    /**
     * Constructor.
     *
     * @param context   The context of the data engine.
     * @param left      The value matched.
     * @param right     The pattern.
     * @param escape    The escape character, or null.
     */
    public AELikePredicate(SqlDataEngineContext context, AEValueExpr left, AEValueExpr right, AEValueExpr escape)
    {
        m_context = context;
        m_left = left;
        m_right = right;
        m_escape = escape;
        m_left.setParent(this);
        m_right.setParent(this);
        if (null != m_escape)
        {
            m_escape.setParent(this);
        }
        AEParameter.inferFrom(right, left);
        AEParameter.inferFrom(left, right);
    }

    /**
     * @return The value matched.
     */
    public AEValueExpr getLeftOperand()
    {
        return m_left;
    }

    /**
     * @return The pattern.
     */
    public AEValueExpr getRightOperand()
    {
        return m_right;
    }

    /**
     * @return The escape character, or null.
     */
    public AEValueExpr getEscapeChar()
    {
        return m_escape;
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException
    {
        return visitor.visit(this);
    }

    @Override
    public AELikePredicate copy()
    {
        return new AELikePredicate(m_context, m_left.copy(), m_right.copy(),
            (null == m_escape) ? null : m_escape.copy());
    }

    @Override
    public Iterator<IAENode> getChildItr()
    {
        return children(m_left, m_right, m_escape);
    }
}
