/*
 * Represents an aliased select list item: it wraps one value expression and reports that value's
 * metadata under the alias. The constructor adopts the operand as its child and builds the stored
 * metadata once through updateColumn. getColumn returns that stored value, so it reflects the
 * operand only as of the last updateColumn call.
 */
package com.amazon.impala.sqlengine.aeprocessor.aetree.value;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.dataengine.utilities.ColumnMetadata;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAEUnaryNode;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.Iterator;

/**
 * A select list item with an alias ({@code value AS name}).
 */
public class AERename extends AEValueExpr implements IAEUnaryNode<AEValueExpr>
{
    /**
     * The name that a rename gives.
     */
    public static final class QColumnName
    {
        private final String m_colName;

        /**
         * Package-private, so only code in this package creates names.
         */
        QColumnName(String colName)
        {
            m_colName = colName;
        }

        /**
         * @return The column name.
         */
        public String getColName()
        {
            return m_colName;
        }
    }

    private final QColumnName m_name;

    private final AEValueExpr m_operand;

    /**
     * Not final, because updateColumn replaces it each time the operand's metadata must be read
     * again.
     */
    private ColumnMetadata m_column;

    /**
     * Constructor.
     *
     * @param name      The alias.
     * @param operand   The renamed value.
     */
    public AERename(String name, AEValueExpr operand)
    {
        m_name = new QColumnName(name);
        m_operand = operand;
        m_operand.setParent(this);
        updateColumn();
    }

    /**
     * @return The alias.
     */
    public QColumnName getQColumnName()
    {
        return m_name;
    }

    @Override
    public AEValueExpr getOperand()
    {
        return m_operand;
    }

    @Override
    public IColumn getColumn()
    {
        return m_column;
    }

    @Override
    public void updateColumn()
    {
        // Starts from the operand's current column, then overwrites both name and label with the
        // alias, so a consumer reading either one sees the alias.
        m_column = ColumnMetadata.copyOf(m_operand.getColumn());
        m_column.setName(m_name.getColName());
        m_column.setLabel(m_name.getColName());
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException
    {
        return visitor.visit(this);
    }

    @Override
    public AERename copy()
    {
        // Rebuilds the node from the alias string and a copied operand. The constructor then
        // re-parents the copy and recomputes its metadata.
        return new AERename(m_name.getColName(), m_operand.copy());
    }

    @Override
    public Iterator<IAENode> getChildItr()
    {
        return children(m_operand);
    }

    @Override
    public boolean isEquivalent(IAENode node)
    {
        // The cast is reached only after childrenEquivalent has found both nodes to be of the same
        // class. Aliases compare case-sensitively, unlike AEScalarFn names.
        return childrenEquivalent(this, node)
            && m_name.getColName().equals(((AERename) node).m_name.getColName());
    }
}
