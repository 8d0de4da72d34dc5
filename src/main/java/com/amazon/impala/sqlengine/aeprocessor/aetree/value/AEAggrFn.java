/*
 * Models an aggregate call in the expression tree, holding the function kind, the DISTINCT flag
 * and an argument list whose parent it becomes. updateColumn computes the result type at
 * construction and caches it, so it must be called again after argument types change, for example
 * once parameter types are set. copy() goes through the private copy constructor, which copies the
 * arguments and the cached metadata instead of recomputing them, so copy() declares no
 * ErrorException.
 */
package com.amazon.impala.sqlengine.aeprocessor.aetree.value;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.dataengine.utilities.ColumnMetadata;
import com.amazon.impala.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.impala.sqlengine.aeprocessor.AEUtils;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAEUnaryNode;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.Iterator;

/**
 * A call of an aggregate function: COUNT, SUM, AVG, MIN or MAX.
 */
public class AEAggrFn extends AEValueExpr implements IAEUnaryNode<AEValueExprList>
{
    /**
     * The aggregate functions.
     */
    public enum AggrFnType
    {
        AVG, COUNT, MAX, MIN, SUM
    }

    private final AggrFnType m_type;

    private final boolean m_isDistinct;

    private final AEValueExprList m_arguments;

    /**
     * Cached result metadata; each updateColumn call replaces it.
     */
    private ColumnMetadata m_column;

    /**
     * Constructor.
     *
     * @param type          The function.
     * @param isDistinct    True for {@code DISTINCT}.
     * @param arguments     The argument; empty for {@code COUNT(*)}.
     * @throws ErrorException If the result type can't be made.
     */
    public AEAggrFn(AggrFnType type, boolean isDistinct, AEValueExprList arguments) throws ErrorException
    {
        m_type = type;
        m_isDistinct = isDistinct;
        m_arguments = arguments;
        m_arguments.setParent(this);
        updateColumn();
    }

    private AEAggrFn(AEAggrFn other)
    {
        m_type = other.m_type;
        m_isDistinct = other.m_isDistinct;
        m_arguments = other.m_arguments.copy();
        m_arguments.setParent(this);
        m_column = ColumnMetadata.copyOf(other.m_column);
    }

    /**
     * @return The function.
     */
    public AggrFnType getAggrFnType()
    {
        return m_type;
    }

    /**
     * @return True for {@code DISTINCT}.
     */
    public boolean isDistinct()
    {
        return m_isDistinct;
    }

    /**
     * @return The argument; empty for {@code COUNT(*)}.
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
        // COUNT, and any call with no argument such as COUNT(*), always yields BIGINT without
        // looking at an argument.
        if (AggrFnType.COUNT == m_type || 0 == m_arguments.getNumChildren())
        {
            m_column = AEUtils.createColumn(Types.BIGINT);
            return;
        }
        // Only the first argument decides the result type.
        IColumn argument = m_arguments.getChild(0).getColumn();
        TypeMetadata argType = argument.getTypeMetadata();
        if (AggrFnType.MIN == m_type || AggrFnType.MAX == m_type)
        {
            // MIN and MAX return the argument's own type.
            m_column = ColumnMetadata.copyOf(argument);
        }
        else if (argType.isExactNumericType())
        {
            // For SUM or AVG over an exact numeric, precision widens to 38 and the argument's
            // scale is kept, so a DECIMAL(10,2) argument gives DECIMAL(38,2).
            m_column = AEUtils.createDecimalColumn(38, argType.getScale());
        }
        else if (AggrFnType.SUM == m_type && argType.isIntegerType())
        {
            // SUM over an integer type that the exact-numeric check above did not catch yields
            // BIGINT.
            m_column = AEUtils.createColumn(Types.BIGINT);
        }
        else
        {
            // All remaining cases, such as SUM or AVG over an approximate number, yield DOUBLE.
            m_column = AEUtils.createColumn(Types.DOUBLE);
        }
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException
    {
        return visitor.visit(this);
    }

    @Override
    public AEAggrFn copy()
    {
        return new AEAggrFn(this);
    }

    @Override
    public Iterator<IAENode> getChildItr()
    {
        return children(m_arguments);
    }

    @Override
    public boolean isEquivalent(IAENode node)
    {
        // Arguments, function kind and DISTINCT flag must all match, so COUNT(x) and
        // COUNT(DISTINCT x) are not equivalent.
        return childrenEquivalent(this, node) && m_type == ((AEAggrFn) node).m_type
            && m_isDistinct == ((AEAggrFn) node).m_isDistinct;
    }
}
