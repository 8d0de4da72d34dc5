/*
 * Represents a DELETE on one table with an optional condition, where a null condition means every
 * row. The target table is held by AERowCountStatement, and this class adds the condition to the
 * children, the copy and the visitor dispatch.
 */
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
 * {@code DELETE FROM table [WHERE condition]}.
 */
public class AEDelete extends AERowCountStatement
{
    private final AEBooleanExpr m_condition;

    /**
     * Constructor.
     *
     * @param table     The table.
     * @param condition The condition of the rows deleted, or null for all.
     */
    public AEDelete(AETable table, AEBooleanExpr condition)
    {
        super(table);
        m_condition = condition;
        // Only a present condition gets this statement as parent; a null one stays null.
        if (null != m_condition)
        {
            m_condition.setParent(this);
        }
    }

    /**
     * @return The condition of the rows deleted, or null.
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
    public AEDelete copy()
    {
        // The table and condition are copied first, so the constructor sets the new statement as
        // parent of the copies and not of the source's nodes; the result is then passed to
        // AETreeCopyUtil.updateColumns.
        AEDelete delete = new AEDelete(getTargetTable().copy(), (null == m_condition) ? null : m_condition.copy());
        AETreeCopyUtil.updateColumns(delete);
        return delete;
    }

    @Override
    public Iterator<IAENode> getChildItr()
    {
        List<IAENode> children = new ArrayList<IAENode>();
        children.add(getTargetTable());
        // Leaving out a null condition makes getNumChildren in AERowCountStatement count 1 instead
        // of 2.
        if (null != m_condition)
        {
            children.add(m_condition);
        }
        return children.iterator();
    }
}
