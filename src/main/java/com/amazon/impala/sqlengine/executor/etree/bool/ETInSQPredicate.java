/*
 * Evaluates value IN (subquery) by comparing the left value with each row of the subquery's single
 * column through the given functor, returning TRUE at the first match. The base class holds the
 * operands and reused data requests, and the constructor adds a null check for the functor.
 */
package com.amazon.impala.sqlengine.executor.etree.bool;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.sqlengine.executor.etree.ETBoolean;
import com.amazon.impala.sqlengine.executor.etree.IETNodeVisitor;
import com.amazon.impala.sqlengine.executor.etree.bool.functor.comp.IBooleanCompFunctor;
import com.amazon.impala.sqlengine.executor.etree.relation.ETRelationalExpr;
import com.amazon.impala.sqlengine.executor.etree.value.ETValueExpr;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * Represents a predicate with an IN relationship in which
 * the right side is a subquery.
 */
public class ETInSQPredicate extends ETComplexBooleanExpr {

  private IBooleanCompFunctor m_functor;
  
  public ETInSQPredicate( 
      IColumn columnInfo, 
      ETValueExpr leftOperand,
      ETRelationalExpr rightOperand,
      IBooleanCompFunctor functor) {
    super( columnInfo, leftOperand, rightOperand);
    if (functor == null ) {
      throw new NullPointerException("ETInSQPredicate does not take null functor.");
    }
    this.m_functor = functor;
  }
  
  @Override
  public <T> T acceptVisitor(IETNodeVisitor<T> visitor) throws ErrorException
  {
    return visitor.visit(this);
  }

  
  public ETBoolean evaluate() throws ErrorException {
    
    boolean unknown = false;
    // Retrieve the value of the outer reference column
    fillLeftData();
    
    ETBoolean etb;
    
      // Reset so every evaluation rescans the subquery from its first row.
      getRightOperand().reset();
      // Retrieve the values from the subquery
      while( getRightOperand().move() ) {
        fillRightData();
        // call the functor to compare the values
        etb = m_functor.evaluate(
            getLeftData().getData(), 
            getRightData().getData());
        if( ETBoolean.SQL_BOOLEAN_TRUE == etb ) {
          return etb;
        } 
        
        // An UNKNOWN comparison is remembered but does not stop the scan, since a later TRUE still
        // wins.
        if( ETBoolean.SQL_BOOLEAN_UNKNOWN == etb ) {
          unknown = true;
        }
      }
    // Example: comparisons FALSE, UNKNOWN, FALSE give UNKNOWN; a subquery with no rows gives
    // FALSE.
    return unknown ? ETBoolean.SQL_BOOLEAN_UNKNOWN : ETBoolean.SQL_BOOLEAN_FALSE;
  }
}
