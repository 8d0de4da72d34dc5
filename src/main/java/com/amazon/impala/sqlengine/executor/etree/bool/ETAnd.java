package com.amazon.impala.sqlengine.executor.etree.bool;

import com.amazon.impala.sqlengine.executor.etree.ETBoolean;
import com.amazon.impala.sqlengine.executor.etree.IETNodeVisitor;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * And represents an ANDing of two boolean expressions.
 */
public class ETAnd extends ETBinaryBoolExpr {


    /**
     * Constructs the ANDing of two operand expressions.
     *
     * @param leftOperand left boolean expression.
     * @param rightOperand right boolean expression.
     */
    public ETAnd(ETBooleanExpr leftOperand, ETBooleanExpr rightOperand) {
        super(leftOperand, rightOperand);
    }

    
    @Override
    public ETBoolean evaluate() throws ErrorException {
    	ETBoolean etb = m_leftOperand.evaluate();
    	
    	if(etb == ETBoolean.SQL_BOOLEAN_FALSE) {
    		return etb;
    	}
        return etb.and(m_rightOperand.evaluate());
    }

    @Override
    public <T> T acceptVisitor(IETNodeVisitor<T> visitor) throws ErrorException {
      return visitor.visit(this);
    }
}
