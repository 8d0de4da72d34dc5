/*
 * Supplies addition to the integer binary arithmetic base and forwards its isChecked flag to that
 * base.
 */
package com.amazon.impala.sqlengine.executor.etree.value.functor.arithmetic;

import com.amazon.impala.support.exceptions.ErrorException;

public class IntegerAddFunctor
    extends AbstractIntBinArithFunctor
{
    protected IntegerAddFunctor(boolean isChecked)
    {
        super(isChecked);
    }

    @Override
    protected long calculate(long lhs, long rhs) throws ErrorException
    {
        // With int-range inputs the long sum is exact, e.g. 2147483647 + 1 gives 2147483648.
        return lhs + rhs;
    }
}
