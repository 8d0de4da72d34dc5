/*
 * Represents the NULL literal as a childless node typed with the JDBC NULL type. The private copy
 * constructor copies the metadata instead of creating it again, so copy() declares no
 * ErrorException.
 */
package com.amazon.impala.sqlengine.aeprocessor.aetree.value;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.dataengine.utilities.ColumnMetadata;
import com.amazon.impala.sqlengine.aeprocessor.AEUtils;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.Collections;
import java.util.Iterator;

/**
 * The NULL literal.
 */
public class AENull extends AEValueExpr
{
    private final ColumnMetadata m_column;

    /**
     * Constructor.
     *
     * @throws ErrorException Never for the NULL type.
     */
    public AENull() throws ErrorException
    {
        // AEParameter.inferFrom skips a neighbour that is an AENull, so this type never becomes a
        // parameter's inferred type.
        m_column = AEUtils.createColumn(Types.NULL);
    }

    private AENull(AENull other)
    {
        m_column = ColumnMetadata.copyOf(other.m_column);
    }

    @Override
    public IColumn getColumn()
    {
        return m_column;
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException
    {
        return visitor.visit(this);
    }

    @Override
    public AENull copy()
    {
        return new AENull(this);
    }

    @Override
    public Iterator<IAENode> getChildItr()
    {
        return Collections.<IAENode>emptyList().iterator();
    }
}
