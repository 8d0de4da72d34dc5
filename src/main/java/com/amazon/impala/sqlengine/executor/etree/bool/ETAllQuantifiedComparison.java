/*
 * Evaluates a comparison against every row of a single-column subquery under SQL three-valued
 * logic, passing the ALL quantifier and comparison functor to the shared base, whose reused data
 * requests carry each left and right value.
 */
package com.amazon.impala.sqlengine.executor.etree.bool;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.sqlengine.executor.etree.ETBoolean;
import com.amazon.impala.sqlengine.executor.etree.ETDataRequest;
import com.amazon.impala.sqlengine.executor.etree.IETNodeVisitor;
import com.amazon.impala.sqlengine.executor.etree.bool.functor.comp.IBooleanCompFunctor;
import com.amazon.impala.sqlengine.executor.etree.relation.ETRelationalExpr;
import com.amazon.impala.sqlengine.executor.etree.value.ETValueExpr;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * ETAllQuantifiedComparison represents a quantified comparison predicate
 * (i.e. &lt;value expression&gt; &lt;comp op&gt; ALL &lt;SQ&gt;). Expression
 * evaluates to TRUE if all of the comparisons involved in the subquery evaluate
 * to TRUE. e.g. SELECT  1 &lt; all (values(2),(3),(4))
 * returns TRUE
 *
 */
public class ETAllQuantifiedComparison extends ETQuantifiedComparison {

	public ETAllQuantifiedComparison(
	    IColumn columnInfo, 
	    ETValueExpr leftOperand, 
	    ETRelationalExpr rightOperand,
	    IBooleanCompFunctor functor) {
	  super(QuantifierType.ALL, columnInfo, leftOperand, rightOperand, functor);
	}
	
  @Override
  public <T> T acceptVisitor(IETNodeVisitor<T> visitor)
      throws ErrorException {
    return visitor.visit(this);
  }

  @Override
  public ETBoolean evaluate() throws ErrorException {
    boolean unknown = false;
    
    ETRelationalExpr rightOperand = getRightOperand();
    ETDataRequest leftData =  getLeftData();
    ETDataRequest rightData =  getRightData();

    // Resetting first makes each evaluation scan the subquery from its first row.
    rightOperand.reset();
    fillLeftData();
    
    // With a NULL left value, any subquery row makes the result UNKNOWN, and an empty subquery
    // makes it TRUE.
    if (leftData.getData().isNull()) {
      return rightOperand.move() ? ETBoolean.SQL_BOOLEAN_UNKNOWN : ETBoolean.SQL_BOOLEAN_TRUE;
    }
    while (rightOperand.move()) {
      fillRightData();
      // A NULL row is noted rather than compared, because a later FALSE comparison still decides
      // the result.
      if (rightData.getData().isNull()) {
        unknown = true;
        continue;
      }
      if (ETBoolean.SQL_BOOLEAN_FALSE == m_functor.evaluate(leftData.getData(), rightData.getData())){
        return ETBoolean.SQL_BOOLEAN_FALSE;
      }
    }
    // Example: 1 < ALL (2, NULL, 3) gives TRUE, UNKNOWN, TRUE and so yields UNKNOWN; 1 < ALL (2,
    // 3) yields TRUE.
    return unknown ? ETBoolean.SQL_BOOLEAN_UNKNOWN : ETBoolean.SQL_BOOLEAN_TRUE;
  }
}
