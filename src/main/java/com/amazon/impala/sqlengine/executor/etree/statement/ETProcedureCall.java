/*
 * Wraps a procedure relation as a statement node whose single child is the ETProcedure passed to
 * the constructor. Whether the node counts as a result set is decided fresh on every call from the
 * procedure's current result, so the answer can change as that result changes. getProcedure()
 * reaches the stored procedure through the same wrapped relation. acceptVisitor() dispatches to
 * the visitor's overload for this type.
 */
package com.amazon.impala.sqlengine.executor.etree.statement;

import com.amazon.impala.dsi.dataengine.utilities.ExecutionResultType;
import com.amazon.impala.sqlengine.dsiext.dataengine.StoredProcedure;
import com.amazon.impala.sqlengine.executor.etree.IETNode;
import com.amazon.impala.sqlengine.executor.etree.IETNodeVisitor;
import com.amazon.impala.sqlengine.executor.etree.IETUnaryNode;
import com.amazon.impala.sqlengine.executor.etree.relation.ETProcedure;
import com.amazon.impala.sqlengine.executor.etree.relation.ETRelationalExpr;
import com.amazon.impala.sqlengine.executor.etree.value.ETParameter;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.Map;

/**
 * Execution tree that represents a procedure call. Whether the statement
 * is a result set depends on the procedure's current result.
 */
public class ETProcedureCall extends AbstractETStatement implements IETUnaryNode<ETRelationalExpr> {

    public ETProcedureCall(ETProcedure procedure, Map<Integer, ETParameter> parameters) {
        super(parameters);
        m_procedure = procedure;
    }

    /**
     * @see IETUnaryNode#getOperand()
     */
    @Override
    public ETRelationalExpr getOperand() {
        return m_procedure;
    }

    /**
     * @see IETStatement#isResultSet()
     */
    @Override
    public boolean isResultSet() {
        // A null current result means the statement is not a result set. Checking first also
        // avoids calling getType() on null. Because getCurrentResult() is called twice, the answer
        // is only consistent if both calls return the same object.
        if (null == m_procedure.getCurrentResult()) {
            return false;
        }
        return ExecutionResultType.RESULT_SET == m_procedure.getCurrentResult().getType();
    }

    public StoredProcedure getProcedure() { return m_procedure.getProcedure(); }

    /**
     * @see IETNode#acceptVisitor
     */
    @Override
    public <T> T acceptVisitor(IETNodeVisitor<T> v) throws ErrorException {
        return v.visit(this);
    }

    /**
     * @see IETNode#getChildItr()
     */
    @Override
    public Iterator<? extends IETNode> getChildItr() {
        // size() is 1, so iteration yields only the operand at index 0. Any other index throws,
        // and the AbstractList iterator rejects remove().
        return new AbstractList<IETNode>() {
            @Override
            public IETNode get(int index) {
                if (0 == index) {
                    return getOperand();
                }
                throw new IndexOutOfBoundsException("Illegal index: " + index);
            }

            @Override
            public int size() {
                return getNumChildren();
            }
        }.iterator();
    }

    /**
     * @see IETNode#getLogString()
     */
    @Override
    public String getLogString() {
        return "ETProcedureCall";
    }

    /**
     * @see IETNode#getNumChildren()
     */
    @Override
    public int getNumChildren() {
        return 1;
    }

    /**
     * Only the constructor assigns this field. A null procedure is not checked here and would make
     * isResultSet() and getProcedure() throw NullPointerException.
     */
    private ETProcedure m_procedure;

}
