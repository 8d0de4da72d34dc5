/*
 * Applies a subclass-defined binary operation to two float operands and stores the float result. A
 * null on either side makes the result null without calling calculate.
 */
package com.amazon.impala.sqlengine.executor.etree.value.functor.arithmetic;

import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.sqlengine.executor.etree.ETDataRequest;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

public abstract class AbstractRealBinArithFunctor implements IBinaryArithmeticFunctor {

  @Override
  public boolean execute(ETDataRequest request,
      ISqlDataWrapper inputOne,
      ISqlDataWrapper inputTwo,
      IWarningListener warningListener) throws ErrorException {
    if (inputOne.isNull() || inputTwo.isNull()) {
      request.getData().setNull();
    } else {
      float first = inputOne.getReal();
      float second = inputTwo.getReal();
      // No range check follows, so whatever float calculate returns, including infinities or NaN,
      // is stored unchanged.
      float result = calculate(first, second);
      request.getData().setReal(result);
    }
    return false;
  }

  protected abstract float calculate(float first, float second) throws ErrorException;
}
