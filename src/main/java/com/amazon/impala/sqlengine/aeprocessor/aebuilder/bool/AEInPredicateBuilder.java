/*
 * Turns an IN parse-tree node into a boolean expression node. The left-hand row value is built
 * first. The PREDICATE_VALUE child then picks the form: a value list becomes an IN predicate over
 * built value expressions, and a SUBQUERY nonterminal becomes an IN predicate over a subquery
 * wrapper. Last, the IS_OR_IS_NOT flag decides whether the result is wrapped in a negation. Any
 * other node shape raises an invalid parse tree exception.
 */
package com.amazon.impala.sqlengine.aeprocessor.aebuilder.bool;

import com.amazon.impala.sqlengine.aeprocessor.aebuilder.AEBuilderBase;
import com.amazon.impala.sqlengine.aeprocessor.aebuilder.AEQueryScope;
import com.amazon.impala.sqlengine.aeprocessor.aebuilder.relation.AERelationalExprBuilder;
import com.amazon.impala.sqlengine.aeprocessor.aebuilder.value.AERowValueListBuilder;
import com.amazon.impala.sqlengine.aeprocessor.aebuilder.value.AEValueExprBuilder;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AEBooleanExpr;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AEInPredicate;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AENot;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AERelationalExpr;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AESubQuery;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueExprList;
import com.amazon.impala.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.amazon.impala.sqlengine.parser.parsetree.IPTNode;
import com.amazon.impala.sqlengine.parser.parsetree.PTFlagNode;
import com.amazon.impala.sqlengine.parser.parsetree.PTListNode;
import com.amazon.impala.sqlengine.parser.parsetree.PTNonterminalNode;
import com.amazon.impala.sqlengine.parser.type.PTFlagType;
import com.amazon.impala.sqlengine.parser.type.PTListType;
import com.amazon.impala.sqlengine.parser.type.PTNonterminalType;
import com.amazon.impala.sqlengine.parser.type.PTPositionalType;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.Iterator;

/**
 * The AEInPredicateBuilder class construct a new postnormal tree node
 * from a parse tree node of type Nonterminal and NonterminalType IN.<br>
 *
 * Grammar:  InPredicate ->
 *                       [ Not? Is ] RowValueConstructor Not? In LeftParen Literal ( Comma Literal )* RightParen
 *                .Or    [ Not? Is ] RowValueConstructor Not? In SubQuery
 */
public class AEInPredicateBuilder extends AEBuilderBase <AEBooleanExpr> {

  ///////////////////////////////////////////////////////////////////////////
  // Constructor
  ///////////////////////////////////////////////////////////////////////////
  protected AEInPredicateBuilder(AEQueryScope queryScope) {
    super(queryScope);
  }

  ///////////////////////////////////////////////////////////////////////////
  // Visitor Implementations
  ///////////////////////////////////////////////////////////////////////////
  @Override
  public AEBooleanExpr visit(PTNonterminalNode ptNode) throws ErrorException {
    // A null node or any nonterminal other than IN is rejected before any child is read, so the
    // getChild calls below can rely on an IN node.
    if ( (ptNode == null) ||
       (ptNode.getNonterminalType() != PTNonterminalType.IN) ) {
      throw SQLEngineExceptionFactory.invalidParseTreeException();
    }

    // The left-hand row value is built once, before branching, and both IN forms share it.
    AEValueExprList rowValueCtor = new AERowValueListBuilder(getQueryScope()).build(
        ptNode.getChild(PTPositionalType.ROW_VALUE_CONSTRUCTOR));

    AEBooleanExpr inPredicate;
    // The runtime kind of this child chooses between the literal-list form and the subquery form;
    // any third kind falls through to the final else and is rejected.
    IPTNode predicate = ptNode.getChild(PTPositionalType.PREDICATE_VALUE);
    if (predicate instanceof PTListNode) {
      PTListNode valueList = (PTListNode) predicate;
      // Only a VALUE_LIST is accepted here; a list node of any other list type is an invalid tree.
      if (valueList.getListType() != PTListType.VALUE_LIST) {
        throw SQLEngineExceptionFactory.invalidParseTreeException();
      }

      AEValueExprList listValues = new AEValueExprList();
      Iterator<IPTNode> childItr = valueList.getChildItr();
      // Each list element is built in the same query scope and added in iteration order, so "x IN
      // (1, 2, 3)" yields a three-entry list in that order. No size check is made here.
      while (childItr.hasNext()) {
        IPTNode valueNode = childItr.next();
        listValues.addNode(new AEValueExprBuilder(getQueryScope()).build(valueNode));
      }
      inPredicate = new AEInPredicate(getQueryScope().getDataEngine().getContext(),
          rowValueCtor, listValues);
    } else if (predicate instanceof PTNonterminalNode) {
      PTNonterminalNode nonTerm = (PTNonterminalNode) predicate;
      if (nonTerm.getNonterminalType() != PTNonterminalType.SUBQUERY) {
        throw SQLEngineExceptionFactory.invalidParseTreeException();
      }

      // The true argument is the same flag the quantified comparison builder labels
      // inExpressionScope, marking the subquery as built inside an expression.
      AERelationalExprBuilder query = new AERelationalExprBuilder(getQueryScope(), true);
      AERelationalExpr subQuery = query.build(
          nonTerm.getChild(PTPositionalType.SINGLE_CHILD));
      // isQueryCorrelated is read only after build, so the build call must come first. The false
      // argument matches the flag labelled isCardinalityReduced elsewhere.
      AESubQuery subQueryNode = new AESubQuery(subQuery, query.isQueryCorrelated(),
          false);

      inPredicate = new AEInPredicate(getQueryScope().getDataEngine().getContext(),
          rowValueCtor, subQueryNode);

    } else {
      throw SQLEngineExceptionFactory.invalidParseTreeException();
    }

    // Negation is applied only after either form is built. For "x NOT IN (1, 2)" the NOT flag
    // yields AENot(AEInPredicate(x, [1, 2])); other flag types leave the predicate unwrapped, and
    // a child that is not a flag node is rejected.
    IPTNode isOrNotNode = ptNode.getChild(PTPositionalType.IS_OR_IS_NOT);
    if (!(isOrNotNode instanceof PTFlagNode)) {
      throw SQLEngineExceptionFactory.invalidParseTreeException();
    } else if (PTFlagType.NOT == ((PTFlagNode) isOrNotNode).getFlagType()) {
      inPredicate = new AENot(inPredicate);
    }

    return inPredicate;
  }

}
