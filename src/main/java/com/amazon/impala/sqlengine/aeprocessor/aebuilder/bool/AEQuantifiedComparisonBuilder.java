/*
 * Builds a quantified comparison such as "x > ALL (subquery)" from its parse-tree node. One
 * declarative shape check validates all four children. Code then rejects a left side with more
 * than one expression and a subquery returning more than one column. Next it builds the value list
 * and the subquery and maps the comparison operator nonterminal and the ANY/ALL flag onto the
 * node's comparison and quantifier types. The shape check runs first so that the later casts of
 * the children cannot fail.
 */
package com.amazon.impala.sqlengine.aeprocessor.aebuilder.bool;

import com.amazon.impala.sqlengine.aeprocessor.aebuilder.AEBuilderBase;
import com.amazon.impala.sqlengine.aeprocessor.aebuilder.AEBuilderCheck;
import com.amazon.impala.sqlengine.aeprocessor.aebuilder.AEQueryScope;
import com.amazon.impala.sqlengine.aeprocessor.aebuilder.relation.AERelationalExprBuilder;
import com.amazon.impala.sqlengine.aeprocessor.aebuilder.value.AEValueExprBuilder;
import com.amazon.impala.sqlengine.aeprocessor.aetree.AEComparisonType;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AEBooleanExpr;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AEQuantifiedComparison;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AERelationalExpr;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AESubQuery;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueExprList;
import com.amazon.impala.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.amazon.impala.sqlengine.parser.parsetree.IPTNode;
import com.amazon.impala.sqlengine.parser.parsetree.PTFlagNode;
import com.amazon.impala.sqlengine.parser.parsetree.PTListNode;
import com.amazon.impala.sqlengine.parser.parsetree.PTNonterminalNode;
import com.amazon.impala.sqlengine.parser.type.PTListType;
import com.amazon.impala.sqlengine.parser.type.PTNonterminalType;
import com.amazon.impala.sqlengine.parser.type.PTPositionalType;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.Iterator;

/**
 * The AEQuantifiedComparisonBuilder class construct a new treenode from
 * a parse tree node of type nonterminal and NonterminalType
 * QUANTIFIED_COMPARISON_PREDICATE
 *
 * Grammar:  QuantifiedComparisonPredicate -> RowValueConstructor ComparisonOp Any Subquery
 *   .OR                                    -> RowValueConstructor ComparisonOp All Subquery
 */
public class AEQuantifiedComparisonBuilder extends AEBuilderBase <AEBooleanExpr> {

  ///////////////////////////////////////////////////////////////////////////
  // Constructor
  ///////////////////////////////////////////////////////////////////////////
  protected AEQuantifiedComparisonBuilder(AEQueryScope queryScope) {
    super(queryScope);
  }

  ///////////////////////////////////////////////////////////////////////////
  // Visitor Implementations
  ///////////////////////////////////////////////////////////////////////////
  @Override
  public AEBooleanExpr visit(PTNonterminalNode ptNode) throws ErrorException {

    // The check requires exactly these four positional children: a ROW_VALUE_LIST list, a SUBQUERY
    // nonterminal, a flag node as quantifier and any nonterminal as comparison operator. A node
    // missing one, or with an extra child, fails here.
    AEBuilderCheck.checkThat(ptNode,
        AEBuilderCheck.nonTerminal(
            PTNonterminalType.QUANTIFIED_COMPARISON_PREDICATE).withExactChildren(
                PTPositionalType.ROW_VALUE_CONSTRUCTOR,
                AEBuilderCheck.list(PTListType.ROW_VALUE_LIST),
                PTPositionalType.SUBQUERY,
                AEBuilderCheck.nonTerminal(PTNonterminalType.SUBQUERY),
                PTPositionalType.QUANTIFIER,
                AEBuilderCheck.instanceOf(PTFlagNode.class),
                PTPositionalType.COMPARISON_OP,
                AEBuilderCheck.nonTerminal()
                ));

    PTListNode valueNode =
        (PTListNode) ptNode.getChild(PTPositionalType.ROW_VALUE_CONSTRUCTOR);
    // A row value such as "(a, b) > ANY (...)" has two children and is refused; only a single
    // left-hand expression passes.
    if (valueNode.numChildren() != 1) {
      // not supporting multiple expressions under quantified comparison yet.
      throw SQLEngineExceptionFactory.featureNotImplementedException(
          "Multiple expresions for quantified comparison is not supported.");
    }

    PTNonterminalNode subquery =
        (PTNonterminalNode) ptNode.getChild(PTPositionalType.SUBQUERY);
    PTFlagNode quantifier =
        (PTFlagNode) ptNode.getChild(PTPositionalType.QUANTIFIER);
    PTNonterminalNode comparisonOp =
        (PTNonterminalNode) ptNode.getChild(PTPositionalType.COMPARISON_OP);

    AEValueExprList values = new AEValueExprList();
    // One value builder is reused for every child. After the check above, the loop adds exactly
    // one expression.
    AEValueExprBuilder valueBuilder = new AEValueExprBuilder(getQueryScope());
    Iterator<IPTNode> iter = valueNode.getChildItr();
    while (iter.hasNext()) {
      values.addNode(valueBuilder.build(iter.next()));
    }

    // The true flag builds the subquery in expression scope, as the inline label says.
    AERelationalExprBuilder query =
        new AERelationalExprBuilder(getQueryScope(), true /* inExpressionScope */);
    AERelationalExpr queryExpr =
        query.build(subquery.getChild(PTPositionalType.SINGLE_CHILD));
    // The column count is only known once the subquery is built, so this check must follow build.
    // For example, "x = ANY (SELECT a, b FROM t)" has two columns and is refused.
    if (queryExpr.getColumnCount() != 1) {
      // not supporting multiple columns under quantified comparison yet.
      throw SQLEngineExceptionFactory.featureNotImplementedException(
          "Multiple expresions for quantified comparison is not supported.");
    }
    // Correlation is read from the builder after build has run.
    AESubQuery subQueryNode = new AESubQuery(
        queryExpr, query.isQueryCorrelated(), false /* isCardinalityReduced */);

    // The comparison type is derived from the nonterminal type of the COMPARISON_OP child, which
    // the shape check only requires to be some nonterminal.
    return new AEQuantifiedComparison(
        getQueryScope().getDataEngine().getContext(),
        values,
        subQueryNode,
        AEComparisonType.getComparisonType(comparisonOp.getNonterminalType()),
        getQuantifierType(quantifier));
  }

  /**
   * Maps the quantifier flag onto the node's quantifier type: ALL to ALL and ANY to ANY. Any other
   * flag type means the parser produced an invalid quantifier and raises an invalid parse tree
   * exception.
   */
  private static AEQuantifiedComparison.QuantifierType getQuantifierType(PTFlagNode node)
      throws ErrorException
  {
    switch (node.getFlagType()) {
      case ALL:
        return AEQuantifiedComparison.QuantifierType.ALL;
      case ANY:
        return AEQuantifiedComparison.QuantifierType.ANY;
      default:
        throw SQLEngineExceptionFactory.invalidParseTreeException();
    }
  }

}
