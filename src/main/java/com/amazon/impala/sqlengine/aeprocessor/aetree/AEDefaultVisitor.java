/*
 * Gives every node kind of the AE tree a visit that returns defaultVisit(node), so a subclass
 * writes defaultVisit once and overrides only the node kinds it treats differently. No visit here
 * looks at children: each passes the node itself to defaultVisit. Any walk down the tree, and its
 * order, therefore comes from defaultVisit or an override. When a node kind is added to
 * IAENodeVisitor and gets no visit here, every concrete subclass has to supply one.
 */
package com.amazon.impala.sqlengine.aeprocessor.aetree;

import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AEAnd;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AEComparison;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AEExistsPredicate;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AEInPredicate;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AELikePredicate;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AENot;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AENullPredicate;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AEOr;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AEQuantifiedComparison;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AEAggregate;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AEDistinct;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AEDummyTable;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AEJoin;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AEProcedure;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AEProject;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AESelect;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AESetOperation;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AESort;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AESubQuery;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AETable;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AETableConstructor;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AETop;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.AEDelete;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.AEInsert;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.AEProcedureCall;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.AEQuery;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.AESetClause;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.AESetClauseList;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.AEUpdate;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEAdd;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEAggrFn;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEBooleanValueExpr;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AECastFn;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEColumnReference;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEConcat;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AECustomScalarFn;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEDivide;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AELiteral;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEMultiply;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AENegate;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AENull;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEParameter;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEProxyColumn;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AERename;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEScalarFn;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AESearchedCase;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AESimpleCase;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AESubtract;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueExprList;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueSubQuery;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * A visitor whose every visit goes to {@link #defaultVisit(IAENode)}; subclasses override the
 * visits of the nodes they treat apart.
 *
 * @param <T> What a visit returns.
 */
public abstract class AEDefaultVisitor<T> implements IAENodeVisitor<T>
{
    /**
     * Handles every node whose visit is not overridden.
     *
     * @param node  The node.
     * @return The result of the visit.
     * @throws ErrorException If the visit fails.
     */
    protected abstract T defaultVisit(IAENode node) throws ErrorException;

    /**
     * Statement roots: query, insert, update, delete and procedure call. Overriding one of them
     * changes only that statement kind, and the rest still go to defaultVisit.
     */
    @Override
    public T visit(AEQuery node) throws ErrorException
    {
        return defaultVisit(node);
    }

    @Override
    public T visit(AEInsert node) throws ErrorException
    {
        return defaultVisit(node);
    }

    @Override
    public T visit(AEUpdate node) throws ErrorException
    {
        return defaultVisit(node);
    }

    @Override
    public T visit(AEDelete node) throws ErrorException
    {
        return defaultVisit(node);
    }

    @Override
    public T visit(AEProcedureCall node) throws ErrorException
    {
        return defaultVisit(node);
    }

    /**
     * SET clauses are visited on their own and as a list. Overriding only the list visit leaves
     * each single clause on the default path, unless the override visits the clauses itself.
     */
    @Override
    public T visit(AESetClause node) throws ErrorException
    {
        return defaultVisit(node);
    }

    @Override
    public T visit(AESetClauseList node) throws ErrorException
    {
        return defaultVisit(node);
    }

    /**
     * The relational operators, from table, subquery and join through set operation, table
     * constructor, dummy table and procedure, all share the default. A subclass that works on
     * relations overrides the ones it needs.
     */
    @Override
    public T visit(AETable node) throws ErrorException
    {
        return defaultVisit(node);
    }

    /**
     * This is the relational AESubQuery. Its value form, AEValueSubQuery, has its own visit
     * further down, so overriding one leaves the other on the default path.
     */
    @Override
    public T visit(AESubQuery node) throws ErrorException
    {
        return defaultVisit(node);
    }

    @Override
    public T visit(AEJoin node) throws ErrorException
    {
        return defaultVisit(node);
    }

    @Override
    public T visit(AESelect node) throws ErrorException
    {
        return defaultVisit(node);
    }

    @Override
    public T visit(AEAggregate node) throws ErrorException
    {
        return defaultVisit(node);
    }

    @Override
    public T visit(AEProject node) throws ErrorException
    {
        return defaultVisit(node);
    }

    @Override
    public T visit(AEDistinct node) throws ErrorException
    {
        return defaultVisit(node);
    }

    @Override
    public T visit(AESort node) throws ErrorException
    {
        return defaultVisit(node);
    }

    @Override
    public T visit(AETop node) throws ErrorException
    {
        return defaultVisit(node);
    }

    @Override
    public T visit(AESetOperation node) throws ErrorException
    {
        return defaultVisit(node);
    }

    @Override
    public T visit(AETableConstructor node) throws ErrorException
    {
        return defaultVisit(node);
    }

    @Override
    public T visit(AEDummyTable node) throws ErrorException
    {
        return defaultVisit(node);
    }

    @Override
    public T visit(AEProcedure node) throws ErrorException
    {
        return defaultVisit(node);
    }

    /**
     * Boolean expressions, meaning And, Or, Not, comparisons and the IN, LIKE, NULL, quantified
     * and EXISTS predicates, also default. A search condition that stands as a value reaches a
     * visitor first as an AEBooleanValueExpr, not here.
     */
    @Override
    public T visit(AEAnd node) throws ErrorException
    {
        return defaultVisit(node);
    }

    @Override
    public T visit(AEOr node) throws ErrorException
    {
        return defaultVisit(node);
    }

    @Override
    public T visit(AENot node) throws ErrorException
    {
        return defaultVisit(node);
    }

    @Override
    public T visit(AEComparison node) throws ErrorException
    {
        return defaultVisit(node);
    }

    @Override
    public T visit(AEInPredicate node) throws ErrorException
    {
        return defaultVisit(node);
    }

    @Override
    public T visit(AELikePredicate node) throws ErrorException
    {
        return defaultVisit(node);
    }

    @Override
    public T visit(AENullPredicate node) throws ErrorException
    {
        return defaultVisit(node);
    }

    @Override
    public T visit(AEQuantifiedComparison node) throws ErrorException
    {
        return defaultVisit(node);
    }

    @Override
    public T visit(AEExistsPredicate node) throws ErrorException
    {
        return defaultVisit(node);
    }

    /**
     * Leaf values: a column reference, a literal, an AENull (the builder's form of the NULL
     * literal) and a dynamic parameter, which has no type of its own.
     */
    @Override
    public T visit(AEColumnReference node) throws ErrorException
    {
        return defaultVisit(node);
    }

    @Override
    public T visit(AELiteral node) throws ErrorException
    {
        return defaultVisit(node);
    }

    @Override
    public T visit(AENull node) throws ErrorException
    {
        return defaultVisit(node);
    }

    @Override
    public T visit(AEParameter node) throws ErrorException
    {
        return defaultVisit(node);
    }

    @Override
    public T visit(AERename node) throws ErrorException
    {
        return defaultVisit(node);
    }

    /**
     * Calls arrive as three node kinds: AEScalarFn for engine-known and passed-through names,
     * AECastFn for CAST and two-argument CONVERT, and AECustomScalarFn for data-engine functions.
     * A subclass must override all three to see every call.
     */
    @Override
    public T visit(AEScalarFn node) throws ErrorException
    {
        return defaultVisit(node);
    }

    @Override
    public T visit(AECastFn node) throws ErrorException
    {
        return defaultVisit(node);
    }

    @Override
    public T visit(AECustomScalarFn node) throws ErrorException
    {
        return defaultVisit(node);
    }

    /**
     * An aggregate call. Its argument list is empty when it was written with a star, as in
     * COUNT(*).
     */
    @Override
    public T visit(AEAggrFn node) throws ErrorException
    {
        return defaultVisit(node);
    }

    /**
     * Negation, the four arithmetic operators and concatenation follow. The builder gave each
     * binary node a coercion handler and a left and a right operand.
     */
    @Override
    public T visit(AENegate node) throws ErrorException
    {
        return defaultVisit(node);
    }

    @Override
    public T visit(AEAdd node) throws ErrorException
    {
        return defaultVisit(node);
    }

    @Override
    public T visit(AESubtract node) throws ErrorException
    {
        return defaultVisit(node);
    }

    @Override
    public T visit(AEMultiply node) throws ErrorException
    {
        return defaultVisit(node);
    }

    @Override
    public T visit(AEDivide node) throws ErrorException
    {
        return defaultVisit(node);
    }

    @Override
    public T visit(AEConcat node) throws ErrorException
    {
        return defaultVisit(node);
    }

    /**
     * A searched CASE holds boolean conditions, and a simple CASE holds an operand with WHEN
     * values. In both, the results are in the same order as their WHENs.
     */
    @Override
    public T visit(AESearchedCase node) throws ErrorException
    {
        return defaultVisit(node);
    }

    @Override
    public T visit(AESimpleCase node) throws ErrorException
    {
        return defaultVisit(node);
    }

    /**
     * A scalar subquery as a value, wrapping a relational AESubQuery. A walk that must reach the
     * inner query has to go through it itself, since this visit does not.
     */
    @Override
    public T visit(AEValueSubQuery node) throws ErrorException
    {
        return defaultVisit(node);
    }

    /**
     * Wraps a boolean expression where a value is expected. The boolean node inside is reached
     * only if defaultVisit or an override goes into it.
     */
    @Override
    public T visit(AEBooleanValueExpr node) throws ErrorException
    {
        return defaultVisit(node);
    }

    @Override
    public T visit(AEProxyColumn node) throws ErrorException
    {
        return defaultVisit(node);
    }

    /**
     * A list of values, such as a row, a function's arguments or a select list. Overriding only
     * this visit reaches the elements only if the override walks them.
     */
    @Override
    public T visit(AEValueExprList node) throws ErrorException
    {
        return defaultVisit(node);
    }
}
