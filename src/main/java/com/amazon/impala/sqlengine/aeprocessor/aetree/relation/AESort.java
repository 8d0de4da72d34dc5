package com.amazon.impala.sqlengine.aeprocessor.aetree.relation;

import com.amazon.impala.sqlengine.aeprocessor.aetree.AESortSpec;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEProxyColumn;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The rows of a relation in order (ORDER BY). A key that names a result column is an
 * {@link AEProxyColumn} of the operand.
 */
public class AESort extends AEUnaryRelationalExpr
{
    private final List<AESortSpec> m_sortSpecs;

    /**
     * Constructor.
     *
     * @param operand   The relation sorted.
     * @param sortSpecs The sort keys, most significant first.
     */
    public AESort(AERelationalExpr operand, List<AESortSpec> sortSpecs)
    {
        super(operand);
        m_sortSpecs = sortSpecs;
        for (AESortSpec spec : sortSpecs)
        {
            spec.getKey().setParent(this);
        }
    }

    private AESort(AESort source)
    {
        super(source);
        m_sortSpecs = new ArrayList<AESortSpec>();
        for (AESortSpec spec : source.m_sortSpecs)
        {
            AESortSpec copy = new AESortSpec(spec.getKey().copy(), spec.isAscending(), spec.getNullOrdering());
            copy.getKey().setParent(this);
            m_sortSpecs.add(copy);
        }
    }

    /**
     * @return The sort keys, most significant first.
     */
    public List<AESortSpec> getSortSpecs()
    {
        return m_sortSpecs;
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException
    {
        return visitor.visit(this);
    }

    @Override
    public AESort copy()
    {
        return new AESort(this);
    }

    @Override
    public Iterator<IAENode> getChildItr()
    {
        List<IAENode> children = new ArrayList<IAENode>();
        children.add(getOperand());
        for (AESortSpec spec : m_sortSpecs)
        {
            children.add(spec.getKey());
        }
        return children.iterator();
    }
}
