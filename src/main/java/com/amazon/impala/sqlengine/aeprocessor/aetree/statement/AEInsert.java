package com.amazon.impala.sqlengine.aeprocessor.aetree.statement;

import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AERelationalExpr;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AETable;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AETableConstructor;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEParameter;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueExprList;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.Iterator;

/**
 * {@code INSERT INTO table (columns) source}, or UPSERT. The source is a VALUES clause
 * ({@link AETableConstructor}) or a query.
 */
public class AEInsert extends AERowCountStatement
{
    private final AEValueExprList m_columns;

    private final AERelationalExpr m_source;

    private final boolean m_isUpsert;

    /**
     * Constructor.
     *
     * @param table     The table.
     * @param columns   References to the columns filled, in the order of the source's columns.
     * @param source    The rows inserted.
     * @param isUpsert  True for UPSERT.
     */
    public AEInsert(AETable table, AEValueExprList columns, AERelationalExpr source, boolean isUpsert)
    {
        super(table);
        m_columns = columns;
        m_source = source;
        m_isUpsert = isUpsert;
        m_columns.setParent(this);
        m_source.setParent(this);
        if (source instanceof AETableConstructor)
        {
            for (AEValueExprList row : ((AETableConstructor) source).getRows())
            {
                for (int i = 0; i < row.getNumChildren() && i < columns.getNumChildren(); i++)
                {
                    AEParameter.inferFrom(row.getChild(i), columns.getChild(i).getColumn());
                }
            }
            ((AETableConstructor) source).reprocessMetadata();
        }
    }

    /**
     * @return References to the columns filled.
     */
    public AEValueExprList getColumns()
    {
        return m_columns;
    }

    /**
     * @return The rows inserted.
     */
    public AERelationalExpr getSource()
    {
        return m_source;
    }

    /**
     * @return True for UPSERT.
     */
    public boolean isUpsert()
    {
        return m_isUpsert;
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException
    {
        return visitor.visit(this);
    }

    @Override
    public AEInsert copy()
    {
        AEInsert insert = new AEInsert(getTargetTable().copy(), m_columns.copy(), m_source.copy(), m_isUpsert);
        AETreeCopyUtil.updateColumns(insert);
        return insert;
    }

    @Override
    public Iterator<IAENode> getChildItr()
    {
        return java.util.Arrays.<IAENode>asList(getTargetTable(), m_columns, m_source).iterator();
    }
}
