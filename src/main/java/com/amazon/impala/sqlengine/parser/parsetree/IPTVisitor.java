package com.amazon.impala.sqlengine.parser.parsetree;

import com.amazon.impala.support.exceptions.ErrorException;

/**
 * A visitor over the parse tree nodes.
 *
 * @param <T> What a visit returns.
 */
public interface IPTVisitor<T>
{
    /** Visits a default parameter node. */
    T visit(PTDefaultParameterNode node) throws ErrorException;

    /** Visits a dynamic parameter ({@code ?}) node. */
    T visit(PTDynamicParameterNode node) throws ErrorException;

    /** Visits an empty node. */
    T visit(PTEmptyNode node) throws ErrorException;

    /** Visits a flag node. */
    T visit(PTFlagNode node) throws ErrorException;

    /** Visits an identifier node. */
    T visit(PTIdentifierNode node) throws ErrorException;

    /** Visits a list node. */
    T visit(PTListNode node) throws ErrorException;

    /** Visits a literal node. */
    T visit(PTLiteralNode node) throws ErrorException;

    /** Visits a non-terminal node. */
    T visit(PTNonterminalNode node) throws ErrorException;
}
