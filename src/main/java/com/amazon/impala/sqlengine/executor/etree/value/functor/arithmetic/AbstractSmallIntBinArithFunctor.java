/*
 * Applies a subclass-defined binary operation to 16-bit integer operands that may be signed or
 * unsigned. The values are carried in int so results beyond 16 bits stay visible, and any result
 * outside the range chosen by the signedness flag is rejected. Null operands give a null result
 * without calling calculate.
 */
package com.amazon.impala.sqlengine.executor.etree.value.functor.arithmetic;

import com.amazon.impala.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.sqlengine.executor.etree.ETDataRequest;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

public abstract class AbstractSmallIntBinArithFunctor implements IBinaryArithmeticFunctor {

  /**
   * True gives the range -32768 to 32767, and false gives 0 to 65535, which is why values are held
   * in int rather than short.
   */
  protected boolean m_isSigned;

  protected AbstractSmallIntBinArithFunctor(boolean isSigned) {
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
      int first = inputOne.getSmallInt();
      assert ((m_isSigned && (first <= Short.MAX_VALUE) && (first >= Short.MIN_VALUE)) ||
          (!m_isSigned && (first >= 0) && (first <= 65535)));
      int second = inputTwo.getSmallInt();
      assert ((m_isSigned && (second <= Short.MAX_VALUE) && (second >= Short.MIN_VALUE)) ||
          (!m_isSigned && (second >= 0) && (second <= 65535)));
      int result = calculate(first, second);
      // numeric overflow check
      if (!((m_isSigned && (result <= Short.MAX_VALUE) && (result >= Short.MIN_VALUE)) ||
          (!m_isSigned && (result >= 0) && (result <= 65535)))) {
        throw SQLEngineExceptionFactory.numArithOverflowException();
      }
      request.getData().setSmallInt(result);
    }
    return false;
  }

  protected abstract int calculate(int first, int second) throws ErrorException;
}
