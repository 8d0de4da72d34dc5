/*
 * Turns a LIKE parse-tree node into a like predicate. It validates the node, builds the left
 * operand, the pattern operand and the optional escape operand as value expressions, and combines
 * them into an AELikePredicate. Last, it wraps the result in AENot when the IS_OR_IS_NOT flag is
 * NOT.
 */
package com.amazon.impala.sqlengine.aeprocessor.aebuilder.bool;

import com.amazon.impala.sqlengine.aeprocessor.aebuilder.AEBuilderBase;
import com.amazon.impala.sqlengine.aeprocessor.aebuilder.AEQueryScope;
import com.amazon.impala.sqlengine.aeprocessor.aebuilder.value.AEValueExprBuilder;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AEBooleanExpr;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AELikePredicate;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AENot;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueExpr;
import com.amazon.impala.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.amazon.impala.sqlengine.parser.parsetree.IPTNode;
import com.amazon.impala.sqlengine.parser.parsetree.PTFlagNode;
import com.amazon.impala.sqlengine.parser.parsetree.PTNonterminalNode;
import com.amazon.impala.sqlengine.parser.type.PTFlagType;
import com.amazon.impala.sqlengine.parser.type.PTNonterminalType;
import com.amazon.impala.sqlengine.parser.type.PTPositionalType;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * The AELikePredicateBuilder class construct a new postnormal tree
 * node from a parse tree node of type nonterminal and NonterminalType LIKE.
 */
public class AELikePredicateBuilder extends AEBuilderBase <AEBooleanExpr> {

  ///////////////////////////////////////////////////////////////////////////
  // Constructor
  ///////////////////////////////////////////////////////////////////////////
  protected AELikePredicateBuilder(AEQueryScope queryScope) {
    super(queryScope);
  }

  ///////////////////////////////////////////////////////////////////////////
  // Visitor Implementations
  ///////////////////////////////////////////////////////////////////////////
  @Override
  public AEBooleanExpr visit(PTNonterminalNode ptNode) throws ErrorException {

    // Null or non-LIKE nodes are rejected before any child is looked up.
    if ((null == ptNode) ||
        (PTNonterminalType.LIKE != ptNode.getNonterminalType())) {
      throw SQLEngineExceptionFactory.invalidParseTreeException();
    }

    IPTNode leftNode = ptNode.getChild(PTPositionalType.BINARY_LEFT);
    IPTNode rightNode = ptNode.getChild(PTPositionalType.BINARY_RIGHT);

    // the left and right nodes are mandatory.  Escaped clause is not necessary.
    if ((null == leftNode) ||
        (null == rightNode) ||
        leftNode.isEmptyNode() ||
        rightNode.isEmptyNode()) {
      throw SQLEngineExceptionFactory.invalidParseTreeException();
    }

    // Each operand gets its own value builder in the shared query scope. The left side is built
    // before the right, and the pattern before the escape.
    AEValueExpr leftOp = new AEValueExprBuilder(getQueryScope()).build(leftNode);
    AEValueExpr rightOp = new AEValueExprBuilder(getQueryScope()).build(rightNode);

    // An empty escape child means the ESCAPE clause was absent, and null is passed to the
    // predicate as the escape operand.
    IPTNode escapeNode = ptNode.getChild(PTPositionalType.ESCAPE_CHAR);
    AEValueExpr escapeOp = (escapeNode.isEmptyNode()) ? null :
        new AEValueExprBuilder(getQueryScope()).build(escapeNode);

    // create the like predicate
    AEBooleanExpr likePredicate = new AELikePredicate(
        getQueryScope().getDataEngine().getContext(),
        leftOp,
        rightOp,
        escapeOp);

    // lastly check if it's negated.
    IPTNode notNode = ptNode.getChild(PTPositionalType.IS_OR_IS_NOT);
    // The flag is read only after the predicate exists, so negation always wraps the finished
    // node. For "a NOT LIKE 'x%'" the result is AENot(AELikePredicate(a, 'x%', null)).
    if (!(notNode instanceof PTFlagNode)) {
      throw SQLEngineExceptionFactory.invalidParseTreeException();
    } else if (PTFlagType.NOT == ((PTFlagNode) notNode).getFlagType()) {
      likePredicate = new AENot(likePredicate);
    }

    return likePredicate;
  }

}
