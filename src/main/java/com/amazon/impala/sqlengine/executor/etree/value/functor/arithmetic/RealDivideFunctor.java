/*
 * Supplies float division to the real binary arithmetic base and refuses a zero divisor.
 */
package com.amazon.impala.sqlengine.executor.etree.value.functor.arithmetic;

import com.amazon.impala.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.amazon.impala.support.exceptions.ErrorException;

public class RealDivideFunctor
    extends AbstractRealBinArithFunctor
{
    @Override
    protected float calculate(float lhs, float rhs) throws ErrorException
    {
        // This check also matches -0.0f, because -0.0f == 0 is true in Java float comparison.
        if(rhs == 0)
            throw SQLEngineExceptionFactory.divByZeroException();

        // A nonzero divisor never throws here.
        return lhs / rhs;
    }

}
