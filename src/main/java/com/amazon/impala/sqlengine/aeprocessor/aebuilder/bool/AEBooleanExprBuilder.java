/*
 * Maps a search-condition parse node onto a boolean expression tree. AND, OR and NOT recurse
 * through build; the six comparison operators and BETWEEN go through comparison over operands made
 * by value. IN, IS NULL, LIKE and quantified comparisons go to their own builders in the same
 * scope, and EXISTS builds its subquery as a query inside an expression. Any other node, including
 * literals and dynamic parameters, is built as a value and turned into a condition by
 * valueAsCondition.
 */
package com.amazon.impala.sqlengine.aeprocessor.aebuilder.bool;

import com.amazon.impala.sqlengine.aeprocessor.aebuilder.AEBuilderBase;
import com.amazon.impala.sqlengine.aeprocessor.aebuilder.AEQueryScope;
import com.amazon.impala.sqlengine.aeprocessor.aebuilder.relation.AERelationalExprBuilder;
import com.amazon.impala.sqlengine.aeprocessor.aebuilder.value.AEValueExprBuilder;
import com.amazon.impala.sqlengine.aeprocessor.aetree.AEComparisonType;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AEAnd;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AEBooleanExpr;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AEComparison;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AEExistsPredicate;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AENot;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AEOr;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AESubQuery;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEBooleanValueExpr;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AELiteral;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueExpr;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueExprList;
import com.amazon.impala.sqlengine.parser.parsetree.IPTNode;
import com.amazon.impala.sqlengine.parser.parsetree.PTDynamicParameterNode;
import com.amazon.impala.sqlengine.parser.parsetree.PTFlagNode;
import com.amazon.impala.sqlengine.parser.parsetree.PTLiteralNode;
import com.amazon.impala.sqlengine.parser.parsetree.PTNonterminalNode;
import com.amazon.impala.sqlengine.parser.type.PTFlagType;
import com.amazon.impala.sqlengine.parser.type.PTLiteralType;
import com.amazon.impala.sqlengine.parser.type.PTNonterminalType;
import com.amazon.impala.sqlengine.parser.type.PTPositionalType;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * Builds search conditions. A value that stands as a condition is compared with TRUE; BETWEEN
 * becomes two comparisons.
 */
public class AEBooleanExprBuilder extends AEBuilderBase<AEBooleanExpr>
{
    /**
     * Constructor.
     *
     * @param queryScope    The scope that names resolve in.
     */
    public AEBooleanExprBuilder(AEQueryScope queryScope)
    {
        super(queryScope);
    }

    @Override
    public AEBooleanExpr visit(PTLiteralNode node) throws ErrorException
    {
        return valueAsCondition(node);
    }

    @Override
    public AEBooleanExpr visit(PTDynamicParameterNode node) throws ErrorException
    {
        return valueAsCondition(node);
    }

    @Override
    public AEBooleanExpr visit(PTNonterminalNode node) throws ErrorException
    {
        PTNonterminalType type = node.getNonterminalType();
        switch (type)
        {
            case AND:
                return new AEAnd(build(node.getChild(PTPositionalType.BINARY_LEFT)),
                    build(node.getChild(PTPositionalType.BINARY_RIGHT)));
            case OR:
                return new AEOr(build(node.getChild(PTPositionalType.BINARY_LEFT)),
                    build(node.getChild(PTPositionalType.BINARY_RIGHT)));
            case NOT:
                return new AENot(build(node.getChild(PTPositionalType.SINGLE_CHILD)));
            case EQUALS_OP:
            case NOT_EQUALS_OP:
            case GREATER_THAN_OP:
            case GREATER_THAN_OR_EQUALS_OP:
            case LESS_THAN_OP:
            case LESS_THAN_OR_EQUALS_OP:
                // Both operands are built as plain values, not conditions, and the nonterminal
                // type picks the comparison type through AEComparisonType.getComparisonType.
                return comparison(AEComparisonType.getComparisonType(type),
                    value(node.getChild(PTPositionalType.BINARY_LEFT)),
                    value(node.getChild(PTPositionalType.BINARY_RIGHT)));
            case IN:
                return new AEInPredicateBuilder(getQueryScope()).build(node);
            case IS_NULL:
                return new AENullPredicateBuilder(getQueryScope()).build(node);
            case LIKE:
                return new AELikePredicateBuilder(getQueryScope()).build(node);
            case QUANTIFIED_COMPARISON_PREDICATE:
                return new AEQuantifiedComparisonBuilder(getQueryScope()).build(node);
            case EXISTS:
                // The EXISTS child wraps the query one level deeper, so the query node is the
                // SINGLE_CHILD of the SINGLE_CHILD.
                PTNonterminalNode subQueryNode = (PTNonterminalNode) node.getChild(PTPositionalType.SINGLE_CHILD);
                // true lets the subquery resolve columns of this scope; Java evaluates the
                // arguments below left to right, so isQueryCorrelated is read only after build has
                // run.
                AERelationalExprBuilder query = new AERelationalExprBuilder(getQueryScope(), true);
                return new AEExistsPredicate(new AESubQuery(
                    query.build(subQueryNode.getChild(PTPositionalType.SINGLE_CHILD)), query.isQueryCorrelated(), false));
            case BETWEEN:
                // x BETWEEN 1 AND 5 becomes (x >= 1) AND (x <= 5); the second comparison gets
                // value.copy() so the two comparisons hold separate instances of x.
                AEValueExpr value = value(node.getChild(PTPositionalType.VALUE_EXPRESSION));
                AEBooleanExpr between = new AEAnd(
                    comparison(AEComparisonType.GREATER_THAN_OR_EQUAL, value,
                        value(node.getChild(PTPositionalType.LOWER_BOUND))),
                    comparison(AEComparisonType.LESS_THAN_OR_EQUAL, value.copy(),
                        value(node.getChild(PTPositionalType.UPPER_BOUND))));
                // Only a NOT flag in IS_OR_IS_NOT negates the whole pair, so x NOT BETWEEN 1 AND 5
                // becomes NOT((x >= 1) AND (x <= 5)); any other child leaves the pair as is.
                IPTNode not = node.getChild(PTPositionalType.IS_OR_IS_NOT);
                return (not instanceof PTFlagNode && PTFlagType.NOT == ((PTFlagNode) not).getFlagType())
                    ? new AENot(between) : between;
            default:
                // Anything else, such as a column or a function call, is taken as a value and made
                // into a condition.
                return valueAsCondition(node);
        }
    }

    /**
     * Each call makes a new value builder over this builder's scope.
     */
    private AEValueExpr value(IPTNode node) throws ErrorException
    {
        return new AEValueExprBuilder(getQueryScope()).build(node);
    }

    /**
     * AEComparison compares lists of values, so each single operand is wrapped in a one-element
     * list.
     */
    private static AEBooleanExpr comparison(AEComparisonType type, AEValueExpr left, AEValueExpr right)
    {
        AEValueExprList leftList = new AEValueExprList();
        leftList.addNode(left);
        AEValueExprList rightList = new AEValueExprList();
        rightList.addNode(right);
        return new AEComparison(type, leftList, rightList);
    }

    /**
     * A value that merely wraps a boolean expression is unwrapped to that expression; any other
     * value v becomes v = TRUE, so WHERE flag builds as flag = TRUE.
     */
    private AEBooleanExpr valueAsCondition(IPTNode node) throws ErrorException
    {
        AEValueExpr value = value(node);
        if (value instanceof AEBooleanValueExpr)
        {
            return ((AEBooleanValueExpr) value).getOperand();
        }
        return comparison(AEComparisonType.EQUAL, value, new AELiteral(PTLiteralType.BOOLEAN, "TRUE"));
    }
}
