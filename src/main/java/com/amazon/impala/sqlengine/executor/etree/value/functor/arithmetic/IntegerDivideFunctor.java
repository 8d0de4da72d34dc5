/*
 * Supplies division to the integer binary arithmetic base and rejects a zero divisor before
 * dividing.
 */
package com.amazon.impala.sqlengine.executor.etree.value.functor.arithmetic;

import com.amazon.impala.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.amazon.impala.support.exceptions.ErrorException;

public class IntegerDivideFunctor
    extends AbstractIntBinArithFunctor
{
    protected IntegerDivideFunctor(boolean isChecked)
    {
        super(isChecked);
    }

    @Override
    protected long calculate(long lhs, long rhs) throws ErrorException
    {
        // This avoids the ArithmeticException that long division by zero would throw and raises
        // the engine's division error instead.
        if(rhs == 0)
            throw SQLEngineExceptionFactory.divByZeroException();

        // Truncates toward zero, so -7 / 2 gives -3.
        return lhs / rhs;
    }
}
