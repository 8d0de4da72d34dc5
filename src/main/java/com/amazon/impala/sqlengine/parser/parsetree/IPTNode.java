package com.amazon.impala.sqlengine.parser.parsetree;

import com.amazon.impala.support.exceptions.ErrorException;

/**
 * A node of the parse tree that {@link com.amazon.impala.sqlengine.parser.PTParser} builds.
 */
public interface IPTNode
{
    /**
     * Calls the visitor's method for this node's class.
     *
     * @param visitor   The visitor.
     * @return What the visitor returns.
     * @throws ErrorException What the visitor throws.
     */
    <T> T acceptVisitor(IPTVisitor<T> visitor) throws ErrorException;

    /**
     * @return True if this node stands for an absent optional part.
     */
    boolean isEmptyNode();

    /**
     * @return True if this node has no children (every node but the non-terminal and list nodes).
     */
    boolean isTerminalNode();
}
