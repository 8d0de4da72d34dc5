package com.amazon.impala.sqlengine.aeprocessor.aetree.relation;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.dataengine.utilities.ColumnMetadata;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAEUnaryNode;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A subquery: a derived table of a FROM clause (with an alias) or the query of a predicate or a
 * scalar subquery. Its columns are copies of the query's, which a derived column list renames.
 */
public class AESubQuery extends AENamedRelationalExpr implements IAEUnaryNode<AERelationalExpr>
{
    private final AERelationalExpr m_operand;

    private final boolean m_isCorrelated;

    private final boolean m_isCardinalityReduced;

    private final List<ColumnMetadata> m_columns = new ArrayList<ColumnMetadata>();

    /**
     * Constructor.
     *
     * @param operand               The query.
     * @param isCorrelated          True if the query refers to columns of an outer query.
     * @param isCardinalityReduced  True if the subquery yields at most one row.
     */
    public AESubQuery(AERelationalExpr operand, boolean isCorrelated, boolean isCardinalityReduced)
    {
        super((String) null);
        m_operand = operand;
        m_operand.setParent(this);
        m_isCorrelated = isCorrelated;
        m_isCardinalityReduced = isCardinalityReduced;
        for (int i = 0; i < operand.getColumnCount(); i++)
        {
            m_columns.add(ColumnMetadata.copyOf(operand.getColumn(i)));
        }
    }

    private AESubQuery(AESubQuery source)
    {
        super(source);
        m_operand = source.m_operand.copy();
        m_operand.setParent(this);
        m_isCorrelated = source.m_isCorrelated;
        m_isCardinalityReduced = source.m_isCardinalityReduced;
        for (ColumnMetadata column : source.m_columns)
        {
            m_columns.add(ColumnMetadata.copyOf(column));
        }
    }

    /**
     * Renames the columns (a derived column list).
     *
     * @param names The new names, one per column.
     */
    public void setColumnNames(List<String> names)
    {
        for (int i = 0; i < names.size() && i < m_columns.size(); i++)
        {
            m_columns.get(i).setName(names.get(i));
            m_columns.get(i).setLabel(names.get(i));
        }
    }

    /**
     * @return The alias of the derived table, or null.
     */
    public String getTableName()
    {
        return getCorrelationName();
    }

    /**
     * @return True if the query refers to columns of an outer query.
     */
    public boolean isCorrelated()
    {
        return m_isCorrelated;
    }

    /**
     * @return True if the subquery yields at most one row.
     */
    public boolean isCardinalityReduced()
    {
        return m_isCardinalityReduced;
    }

    @Override
    public AERelationalExpr getOperand()
    {
        return m_operand;
    }

    @Override
    public int getColumnCount()
    {
        return m_columns.size();
    }

    @Override
    public IColumn getColumn(int index)
    {
        return m_columns.get(index);
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException
    {
        return visitor.visit(this);
    }

    @Override
    public AESubQuery copy()
    {
        return new AESubQuery(this);
    }

    @Override
    public Iterator<IAENode> getChildItr()
    {
        return children(m_operand);
    }
}
