/*
 * Applies a subclass-defined binary operation to two BigInteger operands and writes the result
 * into the request's data. Subclasses supply only calculate, while execute handles null
 * propagation and storage.
 */
package com.amazon.impala.sqlengine.executor.etree.value.functor.arithmetic;

import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.sqlengine.executor.etree.ETDataRequest;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.math.BigInteger;

public abstract class AbstractBigIntBinArithFunctor implements IBinaryArithmeticFunctor {

  @Override
  public boolean execute(ETDataRequest request,
      ISqlDataWrapper inputOne,
      ISqlDataWrapper inputTwo,
      IWarningListener warningListener) throws ErrorException {
    BigInteger first = inputOne.getBigInt();
    BigInteger second = inputTwo.getBigInt();
    // A null from either getter gives a null result and skips calculate, so subclasses never see a
    // null operand.
    if (((first) == (null)) || ((second) == (null))) {
      request.getData().setBigInt(null);
    } else {
      BigInteger result = calculate(first, second);
      request.getData().setBigInt(result);
    }
    return false;
  }

  protected abstract BigInteger calculate(BigInteger first, BigInteger second) throws ErrorException;
}
