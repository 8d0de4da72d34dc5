package com.amazon.impala.sqlengine.aeprocessor.aetree.relation;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.dataengine.utilities.ColumnMetadata;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEColumnReference;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AERename;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueExpr;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueExprList;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.Iterator;

/**
 * The select list of a query over a relation. A column is named after its alias, or after the
 * column it references; any other value is named {@code EXPR_n} (n from 1).
 */
public class AEProject extends AEUnaryRelationalExpr
{
    /** The prefix of the name of an unnamed value. */
    public static final String EXPR_COL_NAME = "EXPR_";

    private final AEValueExprList m_projectionList;

    /**
     * Constructor.
     *
     * @param operand           The relation.
     * @param projectionList    The select list.
     */
    public AEProject(AERelationalExpr operand, AEValueExprList projectionList)
    {
        super(operand);
        m_projectionList = projectionList;
        m_projectionList.setParent(this);
    }

    private AEProject(AEProject source)
    {
        super(source);
        m_projectionList = source.m_projectionList.copy();
        m_projectionList.setParent(this);
    }

    /**
     * @return The select list.
     */
    public AEValueExprList getProjectionList()
    {
        return m_projectionList;
    }

    /**
     * @param index The 0-based index of a select list item.
     * @return True if the item has an alias or is a column reference, so its name is its own.
     */
    public boolean isNamedColumn(int index)
    {
        AEValueExpr item = m_projectionList.getChild(index);
        return (item instanceof AERename) || (item instanceof AEColumnReference);
    }

    @Override
    public int getColumnCount()
    {
        return m_projectionList.getNumChildren();
    }

    @Override
    public IColumn getColumn(int index)
    {
        ColumnMetadata column = ColumnMetadata.copyOf(m_projectionList.getChild(index).getColumn());
        if (!isNamedColumn(index))
        {
            column.setName(EXPR_COL_NAME + (index + 1));
            column.setLabel(EXPR_COL_NAME + (index + 1));
            column.setCatalogName(null);
            column.setSchemaName(null);
            column.setTableName(null);
        }
        return column;
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException
    {
        return visitor.visit(this);
    }

    @Override
    public AEProject copy()
    {
        return new AEProject(this);
    }

    @Override
    public Iterator<IAENode> getChildItr()
    {
        return children(getOperand(), m_projectionList);
    }
}
