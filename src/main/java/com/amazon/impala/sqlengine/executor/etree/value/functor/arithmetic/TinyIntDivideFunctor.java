/*
 * Supplies short division to the tiny-int binary arithmetic base and rejects a zero divisor first.
 */
package com.amazon.impala.sqlengine.executor.etree.value.functor.arithmetic;

import com.amazon.impala.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.amazon.impala.support.exceptions.ErrorException;

public class TinyIntDivideFunctor
    extends AbstractTinyIntBinArithFunctor
{
    protected TinyIntDivideFunctor(boolean isChecked)
    {
        super(isChecked);
    }

    @Override
    protected short calculate(short lhs, short rhs) throws ErrorException
    {
        // This avoids the ArithmeticException that int division by zero would throw.
        if(rhs == 0)
            throw SQLEngineExceptionFactory.divByZeroException();

        // Truncates toward zero; -128 / -1 gives 128, which fits in a short.
        return (short)(lhs / rhs);
    }
}
