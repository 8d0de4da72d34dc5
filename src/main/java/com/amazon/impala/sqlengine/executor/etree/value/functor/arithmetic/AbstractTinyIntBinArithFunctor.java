/*
 * Applies a subclass-defined binary operation to 8-bit integer operands that may be signed or
 * unsigned. The values are carried in short so the unsigned range fits and wider results stay
 * visible, and any result outside the range chosen by the signedness flag is rejected. A null
 * operand gives a null result.
 */
package com.amazon.impala.sqlengine.executor.etree.value.functor.arithmetic;

import com.amazon.impala.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.sqlengine.executor.etree.ETDataRequest;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

public abstract class AbstractTinyIntBinArithFunctor implements IBinaryArithmeticFunctor {

  /**
   * True gives the range -128 to 127, and false gives 0 to 255.
   */
  protected boolean m_isSigned;

  protected AbstractTinyIntBinArithFunctor(boolean isSigned) {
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
      short first = inputOne.getTinyInt();
      assert ((m_isSigned && (first <= Byte.MAX_VALUE) && (first >= Byte.MIN_VALUE)) ||
          (!m_isSigned && (first >= 0) && (first <= 255)));
      short second = inputTwo.getTinyInt();
      assert ((m_isSigned && (second <= Byte.MAX_VALUE) && (second >= Byte.MIN_VALUE)) ||
          (!m_isSigned && (second >= 0) && (second <= 255)));

      short result = calculate(first, second);
      // numeric overflow check
      if (!((m_isSigned && (result <= Byte.MAX_VALUE) && (result >= Byte.MIN_VALUE)) ||
          (!m_isSigned && (result >= 0) && (result <= 255)))) {
        throw SQLEngineExceptionFactory.numArithOverflowException();
      }
      request.getData().setTinyInt(result);
    }
    return false;
  }

  protected abstract short calculate(short first, short second) throws ErrorException;
}
