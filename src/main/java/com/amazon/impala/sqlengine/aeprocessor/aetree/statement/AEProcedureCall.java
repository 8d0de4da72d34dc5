/*
 * Represents a call to a stored procedure as the root of an AE statement tree, with the procedure
 * relation as its single child. The procedure's parent is set to this call, but this call reports
 * no parent. copy() clones the procedure through the private constructor, then has AETreeCopyUtil
 * point the copied columns at the copied relations. Dynamic parameters are gathered on first
 * request and cached.
 */
package com.amazon.impala.sqlengine.aeprocessor.aetree.statement;

import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAEUnaryNode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AEProcedure;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AERelationalExpr;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEParameter;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;

/**
 * An AE statement node representing a call to a stored procedure.
 */
public class AEProcedureCall implements IAEStatement, IAEUnaryNode<AEProcedure> {

    private static final int NUM_CHILDREN = 1;

    private final AEProcedure m_procedure;
    /**
     * Null until getDynamicParameters first runs, then holds the cached list; copies start with
     * null because the copy constructor does not carry it over.
     */
    private List<AEParameter> m_dynamicParams = null;

    public AEProcedureCall(AEProcedure procedure) {
        assert (null != procedure);
        m_procedure = procedure;
        m_procedure.setParent(this);
    }

    private AEProcedureCall(AEProcedureCall call) {
        // Columns inside the cloned procedure still refer to the original relations at this point;
        // copy() repairs them, so this constructor is reached only through copy().
        m_procedure = call.m_procedure.copy();
        m_procedure.setParent(this);
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException {
        return visitor.visit(this);
    }

    @Override
    public AEProcedureCall copy() {
        // The new tree must be fully built before the update, because AETreeCopyUtil walks it and
        // maps each relation's origin to the relation in the copy.
        AEProcedureCall call = new AEProcedureCall(this);
        // Point the copied columns at the copied relations.
        AETreeCopyUtil.updateColumns(call);
        return call;
    }

    @Override
    public Iterator<? extends IAENode> getChildItr() {
        return new AbstractList<IAENode>() {
            @Override
            public IAENode get(final int i) {
                // Index 0 is the only valid index; any other index throws
                // IndexOutOfBoundsException.
                if (0 == i) {
                    return getOperand();
                } else
                    throw new IndexOutOfBoundsException("" + i);
            }

            @Override
            public int size() {
                return NUM_CHILDREN;
            }
        }.iterator();
    }

    @Override
    public String getLogString() {
        return "AEProcedureCall";
    }

    @Override
    public int getNumChildren() {
        return NUM_CHILDREN;
    }

    @Override
    public IAENode getParent() {
        // A procedure call is always a root, even when it is placed under an AEStatements.
        return null;
    }

    @Override
    public void setParent(IAENode p) {
        // An AEStatements parent is accepted but not stored, so getParent stays null; any other
        // value, null included, throws.
        if (!(p instanceof AEStatements)) {
            throw new UnsupportedOperationException(getLogString() + " node does not have a parent.");
        }
    }

    @Override
    public boolean isEquivalent(final IAENode other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AEProcedureCall)) {
            return false;
        }
        // Only the procedures are compared; cached dynamic parameters play no part.
        return m_procedure.isEquivalent(((AEProcedureCall) other).m_procedure);
    }

    @Override
    public void reprocessMetadata() throws ErrorException {
        getOperand().acceptVisitor(StatementMetadataProcessor.getInstance());
    }

    @Override
    public void notifyDataNeeded() throws ErrorException {
        final AERelationalExpr procChild = getOperand();
        // Marks every output column as needed, e.g. a procedure with three columns gets indexes 0,
        // 1 and 2, before the need is pushed down to its children.
        for (int colInd = 0; colInd < procChild.getColumnCount(); colInd++) {
            procChild.setDataNeeded(procChild, colInd);
        }
        getOperand().setDataNeededOnChild();
    }

    @Override
    public List<AEParameter> getDynamicParameters() {
        if (null == m_dynamicParams) {
            AEParameterContainer params = new AEParameterContainer();
            params.initialize(this);

            m_dynamicParams = params.getParameters();
        }
        return m_dynamicParams;
    }

    @Override
    public AEProcedure getOperand() {
        return m_procedure;
    }
}
