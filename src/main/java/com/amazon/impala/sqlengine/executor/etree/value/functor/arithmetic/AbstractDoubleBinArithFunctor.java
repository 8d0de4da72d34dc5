/*
 * Applies a subclass-defined binary operation to two double operands and stores the double result,
 * passing SQL NULL through when either operand is null.
 */
package com.amazon.impala.sqlengine.executor.etree.value.functor.arithmetic;

import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.sqlengine.executor.etree.ETDataRequest;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

public abstract class AbstractDoubleBinArithFunctor implements IBinaryArithmeticFunctor {

  @Override
  public boolean execute(ETDataRequest request,
      ISqlDataWrapper inputOne,
      ISqlDataWrapper inputTwo,
      IWarningListener warningListener) throws ErrorException {
    // Nullness is checked before the doubles are read, so calculate runs only on two non-null
    // values. No range check follows, so the result is stored as calculate returns it.
    if (inputOne.isNull() || inputTwo.isNull()) {
      request.getData().setNull();
    } else {
      double first = inputOne.getDouble();
      double second = inputTwo.getDouble();
      double result = calculate(first, second);
      request.getData().setDouble(result);
    }
    return false;
  }

  protected abstract double calculate(double first, double second) throws ErrorException;
}
