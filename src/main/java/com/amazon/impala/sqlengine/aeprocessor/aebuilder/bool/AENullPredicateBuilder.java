package com.amazon.impala.sqlengine.aeprocessor.aebuilder.bool;

import com.amazon.impala.sqlengine.aeprocessor.aebuilder.AEBuilderBase;
import com.amazon.impala.sqlengine.aeprocessor.aebuilder.AEQueryScope;
import com.amazon.impala.sqlengine.aeprocessor.aebuilder.value.AERowValueListBuilder;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AEBooleanExpr;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AENot;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AENullPredicate;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueExprList;
import com.amazon.impala.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.amazon.impala.sqlengine.parser.parsetree.IPTNode;
import com.amazon.impala.sqlengine.parser.parsetree.PTFlagNode;
import com.amazon.impala.sqlengine.parser.parsetree.PTNonterminalNode;
import com.amazon.impala.sqlengine.parser.type.PTPositionalType;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * The AENullPredicateBuilder class construct a new postnormal tree node
 * from a parse tree node of type nonterminal and NonterminalType IS_NULL.<br>
 *
 * Grammar:  NullPredicate -> RowValueConstructor Is Not? Null
 */
public class AENullPredicateBuilder extends AEBuilderBase <AEBooleanExpr>
{

  ///////////////////////////////////////////////////////////////////////////
  // Constructor
  ///////////////////////////////////////////////////////////////////////////
  protected AENullPredicateBuilder(AEQueryScope queryScope) {
    super(queryScope);
  }

  ///////////////////////////////////////////////////////////////////////////
  // Visitor Implementations
  ///////////////////////////////////////////////////////////////////////////
  @Override
  public AEBooleanExpr visit(PTNonterminalNode ptNode) throws ErrorException {
    IPTNode isOrIsNot = ptNode.getChild(PTPositionalType.IS_OR_IS_NOT);
    IPTNode rowValueCtor = ptNode.getChild(PTPositionalType.ROW_VALUE_CONSTRUCTOR);

    // if either isOrIsNot is null, or if it's not a Flag node, then
    // fail hard.
    if ((2 != ptNode.numChildren()) ||
        (null == isOrIsNot) ||
        !(isOrIsNot instanceof PTFlagNode) ||
        (null == rowValueCtor)  ) {
      throw SQLEngineExceptionFactory.invalidParseTreeException();
    }

    AEValueExprList rowValue = new AERowValueListBuilder(getQueryScope()).build(rowValueCtor);
    AENullPredicate nullPredicate = new AENullPredicate(rowValue);

    switch (((PTFlagNode) isOrIsNot).getFlagType()) {
      case IS:
        return nullPredicate;

      case NOT:
        // "IS NOT NULL" is the same as "NOT IS NULL".   We express it that way.
        return new AENot(nullPredicate);

      default:
        break;
    }
    throw SQLEngineExceptionFactory.invalidParseTreeException();
  }

}
