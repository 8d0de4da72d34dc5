/*
 * Represents a call to a scalar function supplied by the data engine. getColumn reads the result
 * type straight from the function's output metadata on every call. The constructor types any
 * dynamic-parameter arguments from the function's declared input metadata. Copies share the same
 * function object and copy the arguments.
 */
package com.amazon.impala.sqlengine.aeprocessor.aetree.value;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAEUnaryNode;
import com.amazon.impala.sqlengine.dsiext.dataengine.CustomScalarFunction;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.Iterator;

/**
 * A call of a scalar function that the data engine supplies ({@link CustomScalarFunction}).
 */
public class AECustomScalarFn extends AEValueExpr implements IAEUnaryNode<AEValueExprList>
{
    private final CustomScalarFunction m_function;

    private final AEValueExprList m_arguments;

    /**
     * Constructor.
     *
     * @param function  The function.
     * @param arguments The arguments.
     */
    public AECustomScalarFn(CustomScalarFunction function, AEValueExprList arguments)
    {
        m_function = function;
        m_arguments = arguments;
        m_arguments.setParent(this);
        // A parameter at position i takes the i-th declared input column as its set type, which
        // outranks any inferred type. Arguments past the end of the declared inputs, or every
        // argument when the input metadata is null, keep their current type.
        for (int i = 0; i < m_arguments.getNumChildren(); i++)
        {
            if (m_arguments.getChild(i) instanceof AEParameter && null != function.getInputMetadata()
                && i < function.getInputMetadata().size())
            {
                ((AEParameter) m_arguments.getChild(i)).setColumn(function.getInputMetadata().get(i));
            }
        }
    }

    /**
     * @return The function.
     */
    public CustomScalarFunction getFunction()
    {
        return m_function;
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
        // Not cached: this reports whatever the function object returns at the moment of the call.
        return m_function.getOutputMetadata();
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException
    {
        return visitor.visit(this);
    }

    @Override
    public AECustomScalarFn copy()
    {
        // Passing the copied arguments back through the constructor applies the input types again
        // to any copied parameters.
        return new AECustomScalarFn(m_function, m_arguments.copy());
    }

    @Override
    public Iterator<IAENode> getChildItr()
    {
        return children(m_arguments);
    }

    @Override
    public boolean isEquivalent(IAENode node)
    {
        // Compares the function by identity rather than equality, so two calls match only when
        // they share one function object and have equivalent arguments.
        return childrenEquivalent(this, node) && m_function == ((AECustomScalarFn) node).m_function;
    }
}
