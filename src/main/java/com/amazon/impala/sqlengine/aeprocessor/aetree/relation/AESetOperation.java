package com.amazon.impala.sqlengine.aeprocessor.aetree.relation;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.dataengine.utilities.ColumnMetadata;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.amazon.impala.sqlengine.aeprocessor.metadatautil.AECoercionColumnInfo;
import com.amazon.impala.sqlengine.dsiext.dataengine.ICoercionHandler;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * UNION, EXCEPT or INTERSECT of two queries. Its columns take the names of the left query's and
 * the types that the coercion handler gives the pair.
 */
public class AESetOperation extends AERelationalExpr
{
    /**
     * The set operations.
     */
    public enum SetOpType
    {
        UNION, EXCEPT, INTERSECT
    }

    private final SetOpType m_type;

    private final boolean m_isAll;

    private final AERelationalExpr m_left;

    private final AERelationalExpr m_right;

    private final List<ColumnMetadata> m_columns = new ArrayList<ColumnMetadata>();

    /**
     * Constructor.
     *
     * @param type              The set operation.
     * @param isAll             True to keep duplicate rows (ALL).
     * @param left              The left query.
     * @param right             The right query, with as many columns.
     * @param coercionHandler   The coercion handler that gives the column types.
     * @throws ErrorException If the column types don't combine.
     */
    public AESetOperation(
        SetOpType type,
        boolean isAll,
        AERelationalExpr left,
        AERelationalExpr right,
        ICoercionHandler coercionHandler) throws ErrorException
    {
        m_type = type;
        m_isAll = isAll;
        m_left = left;
        m_right = right;
        m_left.setParent(this);
        m_right.setParent(this);
        for (int i = 0; i < left.getColumnCount(); i++)
        {
            ColumnMetadata column = coercionHandler.coerceSetOperationColumns(
                new AECoercionColumnInfo(left.getColumn(i)), new AECoercionColumnInfo(right.getColumn(i)));
            column.setName(left.getColumn(i).getName());
            column.setLabel(left.getColumn(i).getLabel());
            m_columns.add(column);
        }
    }

    private AESetOperation(AESetOperation source)
    {
        super(source);
        m_type = source.m_type;
        m_isAll = source.m_isAll;
        m_left = source.m_left.copy();
        m_right = source.m_right.copy();
        m_left.setParent(this);
        m_right.setParent(this);
        for (ColumnMetadata column : source.m_columns)
        {
            m_columns.add(ColumnMetadata.copyOf(column));
        }
    }

    /**
     * @return The set operation.
     */
    public SetOpType getSetOpType()
    {
        return m_type;
    }

    /**
     * @return True to keep duplicate rows (ALL).
     */
    public boolean isAll()
    {
        return m_isAll;
    }

    /**
     * @return The left query.
     */
    public AERelationalExpr getLeftOperand()
    {
        return m_left;
    }

    /**
     * @return The right query.
     */
    public AERelationalExpr getRightOperand()
    {
        return m_right;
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
    public AESetOperation copy()
    {
        return new AESetOperation(this);
    }

    @Override
    public Iterator<IAENode> getChildItr()
    {
        return children(m_left, m_right);
    }

    @Override
    public boolean isEquivalent(IAENode node)
    {
        return super.isEquivalent(node) && m_type == ((AESetOperation) node).m_type
            && m_isAll == ((AESetOperation) node).m_isAll;
    }
}
