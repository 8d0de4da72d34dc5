/*
 * Supplies int division to the small-int binary arithmetic base and rejects a zero divisor first.
 */
package com.amazon.impala.sqlengine.executor.etree.value.functor.arithmetic;

import com.amazon.impala.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.amazon.impala.support.exceptions.ErrorException;

public class SmallIntDivideFunctor
    extends AbstractSmallIntBinArithFunctor
{
    public SmallIntDivideFunctor(boolean isChecked)
    {
        super(isChecked);
    }

    @Override
    protected int calculate(int lhs, int rhs) throws ErrorException
    {
        // This avoids the ArithmeticException that int division by zero would throw and raises the
        // engine's division error instead.
        if(rhs == 0)
            throw SQLEngineExceptionFactory.divByZeroException();

        // Truncates toward zero; -32768 / -1 gives 32768.
        return lhs / rhs;
    }
}
