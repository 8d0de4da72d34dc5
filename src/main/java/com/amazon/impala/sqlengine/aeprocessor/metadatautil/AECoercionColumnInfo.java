package com.amazon.impala.sqlengine.aeprocessor.metadatautil;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueExpr;
import com.amazon.impala.sqlengine.dsiext.dataengine.IColumnInfo;

/**
 * The type facts of a value expression or a column, for the coercion handler.
 */
public class AECoercionColumnInfo implements IColumnInfo
{
    private final IColumn m_column;

    /**
     * Constructor.
     *
     * @param expr  The value expression.
     */
    public AECoercionColumnInfo(AEValueExpr expr)
    {
        this(expr.getColumn());
    }

    /**
     * Constructor.
     *
     * @param column    The column.
     */
    public AECoercionColumnInfo(IColumn column)
    {
        m_column = column;
    }

    @Override
    public TypeMetadata getTypeMetadata()
    {
        return m_column.getTypeMetadata();
    }

    @Override
    public long getColumnLength()
    {
        return m_column.getColumnLength();
    }
}
