package com.amazon.impala.sqlengine.aeprocessor.aetree.statement;

import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AEBooleanExpr;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AETable;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * {@code UPDATE table SET column = value, ... [WHERE condition]}.
 */
public class AEUpdate extends AERowCountStatement
{
    private final AESetClauseList m_setClauses;

    private final AEBooleanExpr m_condition;

    /**
     * Constructor.
     *
     * @param table         The table.
     * @param setClauses    The assignments.
     * @param condition     The condition of the rows updated, or null for all.
     */
    public AEUpdate(AETable table, AESetClauseList setClauses, AEBooleanExpr condition)
    {
        super(table);
        m_setClauses = setClauses;
        m_condition = condition;
        m_setClauses.setParent(this);
        if (null != m_condition)
        {
            m_condition.setParent(this);
        }
    }

    /**
     * @return The assignments.
     */
    public AESetClauseList getSetClauses()
    {
        return m_setClauses;
    }

    /**
     * @return The condition of the rows updated, or null.
     */
    public AEBooleanExpr getCondition()
    {
        return m_condition;
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException
    {
        return visitor.visit(this);
    }

    @Override
    public AEUpdate copy()
    {
        AEUpdate update = new AEUpdate(getTargetTable().copy(), m_setClauses.copy(),
            (null == m_condition) ? null : m_condition.copy());
        AETreeCopyUtil.updateColumns(update);
        return update;
    }

    @Override
    public Iterator<IAENode> getChildItr()
    {
        List<IAENode> children = new ArrayList<IAENode>();
        children.add(getTargetTable());
        children.add(m_setClauses);
        if (null != m_condition)
        {
            children.add(m_condition);
        }
        return children.iterator();
    }
}
