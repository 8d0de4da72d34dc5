package com.amazon.impala.sqlengine.aeprocessor.aebuilder.bool;

import com.amazon.impala.sqlengine.aeprocessor.aebuilder.AEBuilderBase;
import com.amazon.impala.sqlengine.aeprocessor.aebuilder.AEQueryScope;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AEBooleanExpr;
import com.amazon.impala.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.amazon.impala.sqlengine.parser.parsetree.PTNonterminalNode;
import com.amazon.impala.sqlengine.parser.type.PTNonterminalType;
import com.amazon.impala.sqlengine.parser.type.PTPositionalType;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * The AEWhereConditionBuilder builds the boolean expression of a WHERE clause.
 * A WhereCondition consists of a search condition.
 *
 * Grammar: WhereClause -> Where SearchCondition?
 */
public class AEWhereConditionBuilder extends AEBuilderBase<AEBooleanExpr> {

  ///////////////////////////////////////////////////////////////////////////
  // Constructor
  ///////////////////////////////////////////////////////////////////////////
  public AEWhereConditionBuilder(AEQueryScope queryScope) {
    super(queryScope);
  }

  ///////////////////////////////////////////////////////////////////////////
  // Visitor Implementations
  ///////////////////////////////////////////////////////////////////////////
  @Override
  public AEBooleanExpr visit(PTNonterminalNode ptNode) throws ErrorException {

    // fail hard if we don't have a where condition.
    if (PTNonterminalType.WHERE_CLAUSE != ptNode.getNonterminalType()) {
      throw SQLEngineExceptionFactory.invalidParseTreeException();
    }

    // we expect exactly 1 child under WhereClause, a non-empty SearchCondition.
    if ((1 != ptNode.numChildren()) ||
      (ptNode.getChild(PTPositionalType.SEARCH_COND).isEmptyNode())) {
      throw SQLEngineExceptionFactory.invalidParseTreeException();
    }

    // Now we build the SEARCH_COND.
    AEBooleanExpr whereClause = new AEBooleanExprBuilder(getQueryScope()).
        build(ptNode.getChild(PTPositionalType.SEARCH_COND));

    return whereClause;
  }

}
