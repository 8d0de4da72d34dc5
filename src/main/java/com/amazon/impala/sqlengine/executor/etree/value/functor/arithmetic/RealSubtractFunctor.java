/*
 * Supplies float subtraction to the real binary arithmetic base.
 */
package com.amazon.impala.sqlengine.executor.etree.value.functor.arithmetic;

import com.amazon.impala.support.exceptions.ErrorException;

public class RealSubtractFunctor
    extends AbstractRealBinArithFunctor
{
    @Override
    protected float calculate(float lhs, float rhs) throws ErrorException
    {
        // Never throws; -3e38f - 3e38f gives negative infinity.
        return lhs - rhs;
    }
}
