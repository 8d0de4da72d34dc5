package com.amazon.impala.sqlengine.aeprocessor.aetree;

import com.amazon.impala.support.exceptions.ErrorException;

import java.util.Iterator;

/**
 * A node of the algebraic expression (AE) tree that the SQL engine builds from the parse tree.
 */
public interface IAENode
{
    /**
     * Calls the visitor's method for this node's class.
     *
     * @param visitor   The visitor.
     * @return What the visitor returns.
     * @throws ErrorException What the visitor throws.
     */
    <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException;

    /**
     * @return A deep copy of this node (without its parent).
     */
    IAENode copy();

    /**
     * @return An iterator over the children, in order.
     */
    Iterator<? extends IAENode> getChildItr();

    /**
     * @return A short description of the node for logs.
     */
    String getLogString();

    /**
     * @return The number of children.
     */
    int getNumChildren();

    /**
     * @return The parent node, or null for a root.
     */
    IAENode getParent();

    /**
     * Sets the parent node.
     *
     * @param parent    The parent.
     */
    void setParent(IAENode parent);

    /**
     * @param node  The other node.
     * @return True if the other node stands for the same expression.
     */
    boolean isEquivalent(IAENode node);
}
