package com.amazon.impala.sqlengine.aeprocessor.aetree.value;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.sqlengine.aeprocessor.aebuilder.value.AEScalarFnMetadataFactory;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAEUnaryNode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.ScalarFunctionID;
import com.amazon.impala.sqlengine.dsiext.dataengine.SqlDataEngineContext;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A call of a scalar function. A function the engine doesn't know has no id: it passes to the
 * server under its own name.
 */
public class AEScalarFn extends AEValueExpr implements IAEUnaryNode<AEValueExprList>
{
    private final String m_name;

    private final ScalarFunctionID m_id;

    private IColumn m_column;

    private final AEValueExprList m_arguments;

    private final List<IColumn> m_expectedArgColumns;

    private final AEScalarFnMetadataFactory m_metadataFactory;

    /**
     * Constructor.
     *
     * @param name              The function name as written.
     * @param id                The function, or null if the engine doesn't know it.
     * @param column            The metadata of the result.
     * @param arguments         The arguments.
     * @param expectArgColumns  The metadata the arguments are expected to have (a parameter
     *                          argument takes its type from here), or null.
     * @param metadataFactory   The factory that recomputes the result metadata, or null.
     * @param context           The context of the data engine.
     */
    public AEScalarFn(
        String name,
        ScalarFunctionID id,
        IColumn column,
        AEValueExprList arguments,
        List<IColumn> expectArgColumns,
        AEScalarFnMetadataFactory metadataFactory,
        SqlDataEngineContext context)
    {
        m_name = name;
        m_id = id;
        m_column = column;
        m_arguments = arguments;
        m_arguments.setParent(this);
        m_expectedArgColumns =
            (null == expectArgColumns) ? new ArrayList<IColumn>() : expectArgColumns;
        m_metadataFactory = metadataFactory;
        for (int i = 0; i < m_arguments.getNumChildren() && i < m_expectedArgColumns.size(); i++)
        {
            if (m_arguments.getChild(i) instanceof AEParameter && null != m_expectedArgColumns.get(i))
            {
                ((AEParameter) m_arguments.getChild(i)).setColumn(m_expectedArgColumns.get(i));
            }
        }
    }

    /**
     * Copy constructor.
     *
     * @param other The call to copy.
     */
    public AEScalarFn(AEScalarFn other)
    {
        m_name = other.m_name;
        m_id = other.m_id;
        m_column = other.m_column;
        m_arguments = other.m_arguments.copy();
        m_arguments.setParent(this);
        m_expectedArgColumns = other.m_expectedArgColumns;
        m_metadataFactory = other.m_metadataFactory;
    }

    /**
     * @return The function name as written.
     */
    public String getName()
    {
        return m_name;
    }

    /**
     * @return The function, or null if the engine doesn't know it.
     */
    public ScalarFunctionID getScalarFnID()
    {
        return m_id;
    }

    /**
     * @return The arguments.
     */
    @Override
    public AEValueExprList getOperand()
    {
        return m_arguments;
    }

    @Override
    public IColumn getColumn()
    {
        return m_column;
    }

    @Override
    public void updateColumn() throws ErrorException
    {
        if (null != m_metadataFactory && null != m_id && ScalarFunctionID.TARGET != m_id.getResultType())
        {
            m_column = m_metadataFactory.getMetadata(m_id, m_arguments).getColumnMetadata();
        }
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException
    {
        return visitor.visit(this);
    }

    @Override
    public AEScalarFn copy()
    {
        return new AEScalarFn(this);
    }

    @Override
    public Iterator<IAENode> getChildItr()
    {
        return children(m_arguments);
    }

    @Override
    public boolean isEquivalent(IAENode node)
    {
        return childrenEquivalent(this, node) && m_name.equalsIgnoreCase(((AEScalarFn) node).m_name);
    }

    @Override
    public String getLogString()
    {
        return getClass().getSimpleName() + ": " + m_name;
    }
}
