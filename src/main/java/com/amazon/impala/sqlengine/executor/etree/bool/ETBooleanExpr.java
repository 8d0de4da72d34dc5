package com.amazon.impala.sqlengine.executor.etree.bool;

import com.amazon.impala.sqlengine.executor.etree.ETBoolean;
import com.amazon.impala.sqlengine.executor.etree.IETExpr;
import com.amazon.impala.sqlengine.executor.etree.IETNode;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.AbstractList;
import java.util.Iterator;

/**
 * Base class for Boolean expressions.
 *
 */
public abstract class ETBooleanExpr implements IETExpr {

    public ETBooleanExpr() {
    }

    /**
     * Provide the boolean result of the expression represented by this
     * ETBooleanExpr.  For some subclasses it may be necessary to open the
     * predicate before it can be evaluated.
     *
     * @return the SQL Boolean result of the expression.
     */
    public abstract ETBoolean evaluate() throws ErrorException;

    /**
     * Open boolean expressions and any child boolean expressions. If the
     * boolean expression cannot be Opened then this method will throw
     * an ErrorException.
     */
    public abstract void open() throws ErrorException;

    /**
     * Returns an iterator over all children of this node.
     * 
     * @return an iterator that will generate all child IETNodes.
     */
    @Override
    public Iterator<? extends IETNode> getChildItr() {
        return new AbstractList<IETNode>() {

            @Override
            public IETNode get(int index) {
                return ETBooleanExpr.this.getChild(index);
            }

            @Override
            public int size() {
                return ETBooleanExpr.this.getNumChildren();
            }
        }.iterator();
    }

    /**
     * Internal child accessor implementation specialized for each class.
     * 
     * @param i
     *            index of the child to retrieve. @return requested child.
     * @throws IndexOutOfBoundsException if there is no child at that index.
     */
    protected abstract IETNode getChild(int i) throws IndexOutOfBoundsException;

    @Override
    public String getLogString() {
        return getClass().getSimpleName();
    }
}
