/*
 * Runs a subclass-defined binary operation on two exact decimal operands and stores the result,
 * passing in the target precision and scale taken from the request metadata. The subclass reports
 * how its result fit through a ConversionResult, and execute maps that state either to storing the
 * value or to throwing.
 */
package com.amazon.impala.sqlengine.executor.etree.value.functor.arithmetic;

import com.amazon.impala.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.impala.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.sqlengine.executor.etree.ETDataRequest;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.conv.ConversionResult;
import com.amazon.impala.support.exceptions.ErrorException;

import java.math.BigDecimal;

public abstract class AbstractDecimalBinArithFunctor implements IBinaryArithmeticFunctor {

  @Override
  public boolean execute(ETDataRequest request,
      ISqlDataWrapper inputOne,
      ISqlDataWrapper inputTwo,
      IWarningListener warningListener) throws ErrorException {
    BigDecimal first = inputOne.getExactNumber();
    BigDecimal second = inputTwo.getExactNumber();
    // Either null operand gives a null result without calling calculate.
    if (((first) == (null)) || ((second) == (null))) {
      request.getData().setExactNumber(null);
    } else {
      // A new instance is made on each call, so the state read below reflects only this operation.
      ConversionResult res = new ConversionResult();
      TypeMetadata metadata = request.getMetadata();
      BigDecimal result = calculate(first, second, metadata.getPrecision(), metadata.getScale(), res);
      // Rounded fractional truncation is accepted and the value stored. Out of range in either
      // direction becomes a numeric overflow error, and any other state is treated as a
      // programming error.
      switch (res.getState()) {
        case SUCCESS:
        case FRAC_TRUNCATION_ROUNDED_DOWN:
        case FRAC_TRUNCATION_ROUNDED_UP:
          request.getData().setExactNumber(result);
          break;
        case NUMERIC_OUT_OF_RANGE_TOO_LARGE:
        case NUMERIC_OUT_OF_RANGE_TOO_SMALL:
          throw SQLEngineExceptionFactory.numArithOverflowException();
        default:
          throw new IllegalStateException("Unexpected conversion result: " + res.getState());
      }
    }
    return false;
  }

  protected abstract BigDecimal calculate(BigDecimal first, BigDecimal second, short precision,
      short scale, ConversionResult res) throws ErrorException;
}
