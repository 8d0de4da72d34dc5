package com.amazon.impala.sqlengine.aeprocessor.aetree.value;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.dataengine.utilities.ColumnMetadata;
import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.sqlengine.aeprocessor.AEUtils;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.Collections;
import java.util.Iterator;

/**
 * A dynamic parameter ({@code ?}). Its type is the one set for it, else the one inferred from
 * where it stands, else VARCHAR.
 */
public class AEParameter extends AEValueExpr
{
    private final int m_index;

    private final ColumnMetadata m_defaultColumn;

    private IColumn m_setColumn;

    private IColumn m_inferredColumn;

    private DataWrapper m_inputData;

    /**
     * Constructor.
     *
     * @param index The 1-based position of the parameter in the statement.
     * @throws ErrorException Never for the default type.
     */
    public AEParameter(int index) throws ErrorException
    {
        m_index = index;
        m_defaultColumn = AEUtils.createColumn(Types.VARCHAR);
    }

    private AEParameter(AEParameter other)
    {
        m_index = other.m_index;
        m_defaultColumn = other.m_defaultColumn;
        m_setColumn = other.m_setColumn;
        m_inferredColumn = other.m_inferredColumn;
        m_inputData = other.m_inputData;
    }

    /**
     * Infers the type of a parameter from the value it is compared with, combined with or
     * assigned to. A value that is no parameter, or a parameter next to another parameter, is left
     * alone.
     *
     * @param value The value that may be a parameter.
     * @param other The value beside it.
     */
    public static void inferFrom(AEValueExpr value, AEValueExpr other)
    {
        if (!(other instanceof AEParameter) && !(other instanceof AENull))
        {
            inferFrom(value, other.getColumn());
        }
    }

    /**
     * Infers the type of a parameter from a column it is compared with or assigned to.
     *
     * @param value     The value that may be a parameter.
     * @param column    The column.
     */
    public static void inferFrom(AEValueExpr value, IColumn column)
    {
        if (value instanceof AEParameter && null != column)
        {
            ((AEParameter) value).m_inferredColumn = ColumnMetadata.copyOf(column);
        }
    }

    /**
     * @return The 1-based position of the parameter in the statement.
     */
    public int getIndex()
    {
        return m_index;
    }

    /**
     * @return The column set for the parameter, else the inferred one, else a VARCHAR column.
     */
    public IColumn getInferredOrSetColumn()
    {
        if (null != m_setColumn)
        {
            return m_setColumn;
        }
        return (null != m_inferredColumn) ? m_inferredColumn : m_defaultColumn;
    }

    /**
     * Sets the type of the parameter, e.g. the one the application declared.
     *
     * @param column    The column metadata of the parameter.
     */
    public void setColumn(IColumn column)
    {
        m_setColumn = column;
    }

    /**
     * @return The value bound to the parameter for the current execution, or null.
     */
    public DataWrapper getInputData()
    {
        return m_inputData;
    }

    /**
     * Binds a value to the parameter for the current execution.
     *
     * @param inputData The value.
     */
    public void setInputData(DataWrapper inputData)
    {
        m_inputData = inputData;
    }

    @Override
    public IColumn getColumn()
    {
        return getInferredOrSetColumn();
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException
    {
        return visitor.visit(this);
    }

    @Override
    public AEParameter copy()
    {
        return new AEParameter(this);
    }

    @Override
    public Iterator<IAENode> getChildItr()
    {
        return Collections.<IAENode>emptyList().iterator();
    }

    @Override
    public boolean isEquivalent(IAENode node)
    {
        return (node instanceof AEParameter) && m_index == ((AEParameter) node).m_index;
    }

    @Override
    public String getLogString()
    {
        return "AEParameter: " + m_index;
    }
}
