/*
 * Applies a subclass-defined binary operation to 32-bit integer operands that may be signed or
 * unsigned, widening them to long. Any result outside the 32-bit range chosen by the signedness
 * flag is rejected. Null operands give a null result without calling calculate.
 */
package com.amazon.impala.sqlengine.executor.etree.value.functor.arithmetic;

import com.amazon.impala.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.sqlengine.executor.etree.ETDataRequest;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

public abstract class AbstractIntBinArithFunctor implements IBinaryArithmeticFunctor {

  /**
   * Selects the valid range: signed is Integer.MIN_VALUE to Integer.MAX_VALUE, and unsigned is 0
   * to 4294967295.
   */
  protected boolean m_isSigned;

  protected AbstractIntBinArithFunctor(boolean isSigned) {
    m_isSigned = isSigned;
  }

  @Override
  public boolean execute(ETDataRequest request,
      ISqlDataWrapper inputOne,
      ISqlDataWrapper inputTwo,
      IWarningListener warningListener) throws ErrorException {
    if (inputOne.isNull() || inputTwo.isNull()) {
      request.getData().setNull();
    } else {
      long first = inputOne.getInteger();
      long second = inputTwo.getInteger();
      // These assertions, checked only when enabled, state that callers already supply values
      // within the chosen range.
      assert ((m_isSigned && (first <= Integer.MAX_VALUE) && (first >= Integer.MIN_VALUE)) ||
          (!m_isSigned && (first >= 0) && (first <= 4294967295L)));
      assert ((m_isSigned && (second <= Integer.MAX_VALUE) && (second >= Integer.MIN_VALUE)) ||
          (!m_isSigned && (second >= 0) && (second <= 4294967295L)));
      long result = calculate(first, second);
      // numeric overflow check
      if (!((m_isSigned && (result <= Integer.MAX_VALUE) && (result >= Integer.MIN_VALUE)) ||
          (!m_isSigned && (result >= 0) && (result <= 4294967295L)))) {
        throw SQLEngineExceptionFactory.numArithOverflowException();
      }
      request.getData().setInteger(result);
    }
    return false;
  }

  protected abstract long calculate(long first, long second) throws ErrorException;
}
