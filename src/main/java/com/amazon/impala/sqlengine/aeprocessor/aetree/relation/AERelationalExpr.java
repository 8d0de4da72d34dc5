package com.amazon.impala.sqlengine.aeprocessor.aetree.relation;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueExpr;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

/**
 * An AE node that yields a relation: rows of the columns it describes.
 */
public abstract class AERelationalExpr implements IAENode
{
    private IAENode m_parent;

    private final AERelationalExpr m_origin;

    private final BitSet m_dataNeeded = new BitSet();

    /**
     * Constructor.
     */
    protected AERelationalExpr()
    {
        m_origin = null;
    }

    /**
     * Constructor of a copy.
     *
     * @param source    The relation that this one copies.
     */
    protected AERelationalExpr(AERelationalExpr source)
    {
        m_origin = source;
    }

    /**
     * @return The relation that this one was copied from, or null.
     */
    public AERelationalExpr getOrigin()
    {
        return m_origin;
    }

    /**
     * @return The number of columns.
     */
    public abstract int getColumnCount();

    /**
     * @param index The 0-based index.
     * @return The metadata of the column.
     */
    public abstract IColumn getColumn(int index);

    @Override
    public abstract AERelationalExpr copy();

    /**
     * @param index The 0-based column index.
     * @return True if the data of the column is needed.
     */
    public boolean getDataNeeded(int index)
    {
        return m_dataNeeded.get(index);
    }

    /**
     * Marks the data of a column as needed.
     *
     * @param child The relation that asks (this one or a parent).
     * @param index The 0-based column index.
     * @return The index of the column in this relation.
     * @throws ErrorException If the column can't be marked.
     */
    public int setDataNeeded(AERelationalExpr child, int index) throws ErrorException
    {
        m_dataNeeded.set(index);
        return index;
    }

    /**
     * Passes the needed columns on to the child relations. Relations that pass nothing keep this
     * default.
     *
     * @throws ErrorException If a column can't be marked.
     */
    public void setDataNeededOnChild() throws ErrorException
    {
    }

    /**
     * @return The column metadata of the result, in order.
     */
    public List<IColumn> getResultSetColumns()
    {
        return createResultSetColumns();
    }

    /**
     * @return A new list of the column metadata of the result, in order.
     */
    public ArrayList<IColumn> createResultSetColumns()
    {
        ArrayList<IColumn> columns = new ArrayList<IColumn>(getColumnCount());
        for (int i = 0; i < getColumnCount(); i++)
        {
            columns.add(getColumn(i));
        }
        return columns;
    }

    @Override
    public IAENode getParent()
    {
        return m_parent;
    }

    @Override
    public void setParent(IAENode parent)
    {
        m_parent = parent;
    }

    @Override
    public String getLogString()
    {
        return getClass().getSimpleName();
    }

    @Override
    public int getNumChildren()
    {
        int count = 0;
        for (Iterator<? extends IAENode> itr = getChildItr(); itr.hasNext(); itr.next())
        {
            count++;
        }
        return count;
    }

    @Override
    public boolean isEquivalent(IAENode node)
    {
        return AEValueExpr.childrenEquivalent(this, node);
    }

    /**
     * @param nodes The children, some maybe null.
     * @return An iterator over the children that are not null.
     */
    protected static Iterator<IAENode> children(IAENode... nodes)
    {
        List<IAENode> list = new ArrayList<IAENode>(nodes.length);
        for (IAENode node : nodes)
        {
            if (null != node)
            {
                list.add(node);
            }
        }
        return list.iterator();
    }
}
