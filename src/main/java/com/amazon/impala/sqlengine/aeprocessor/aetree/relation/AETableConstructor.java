/*
 * Holds the rows of a VALUES clause as expression lists and derives one column per position of the
 * first row. Each constructor makes this node the parent of every row and then calls
 * reprocessMetadata. Callers such as AEInsert call it again after they change the types of the
 * values. A copy rebuilds its columns from its own copied rows rather than taking them from the
 * source.
 */
package com.amazon.impala.sqlengine.aeprocessor.aetree.relation;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.dataengine.utilities.ColumnMetadata;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueExpr;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueExprList;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The rows of a VALUES clause. Each column has the type of the first row's value that is not
 * NULL.
 */
public class AETableConstructor extends AERelationalExpr
{
    private final List<AEValueExprList> m_rows;

    private final List<ColumnMetadata> m_columns = new ArrayList<ColumnMetadata>();

    /**
     * Constructor.
     *
     * @param rows  The rows, all of the same degree.
     */
    public AETableConstructor(List<AEValueExprList> rows)
    {
        m_rows = rows;
        for (AEValueExprList row : rows)
        {
            row.setParent(this);
        }
        reprocessMetadata();
    }

    private AETableConstructor(AETableConstructor source)
    {
        super(source);
        // Each row is copied and given this node as parent, so the copy and the source hold
        // different row objects.
        m_rows = new ArrayList<AEValueExprList>();
        for (AEValueExprList row : source.m_rows)
        {
            AEValueExprList copy = row.copy();
            copy.setParent(this);
            m_rows.add(copy);
        }
        reprocessMetadata();
    }

    /**
     * @return The rows.
     */
    public List<AEValueExprList> getRows()
    {
        return m_rows;
    }

    /**
     * Recomputes the column metadata from the values of the rows.
     */
    public void reprocessMetadata()
    {
        m_columns.clear();
        // The first row fixes the degree, so with no rows there are no columns; the rows are taken
        // to have equal degree.
        int degree = m_rows.isEmpty() ? 0 : m_rows.get(0).getNumChildren();
        for (int i = 0; i < degree; i++)
        {
            // Starting from the first row's value means a column holding only NULLs keeps that
            // NULL-typed metadata. For VALUES (NULL, 1), (2, 'a'), column 0 skips the NULL and
            // takes the metadata of 2 from the second row, while column 1 stops at 1 in the first
            // row.
            IColumn column = m_rows.get(0).getChild(i).getColumn();
            for (AEValueExprList row : m_rows)
            {
                AEValueExpr value = row.getChild(i);
                if (Types.NULL != value.getColumn().getTypeMetadata().getType())
                {
                    column = value.getColumn();
                    break;
                }
            }
            m_columns.add(ColumnMetadata.copyOf(column));
        }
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
    public AETableConstructor copy()
    {
        return new AETableConstructor(this);
    }

    @Override
    public Iterator<IAENode> getChildItr()
    {
        // Copying into a list of IAENode gives the iterator the element type the interface asks
        // for; the rows are the only children.
        return new ArrayList<IAENode>(m_rows).iterator();
    }
}
