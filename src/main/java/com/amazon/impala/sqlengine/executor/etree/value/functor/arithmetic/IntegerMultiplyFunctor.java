/*
 * Supplies multiplication to the integer binary arithmetic base and forwards its isChecked flag to
 * that base.
 */
package com.amazon.impala.sqlengine.executor.etree.value.functor.arithmetic;

import com.amazon.impala.support.exceptions.ErrorException;

public class IntegerMultiplyFunctor
    extends AbstractIntBinArithFunctor
{
    public IntegerMultiplyFunctor(boolean isChecked)
    {
        super(isChecked);
    }

    @Override
    protected long calculate(long lhs, long rhs) throws ErrorException
    {
        // With int-range operands the long product is exact, since 2^31 squared is 2^62, which is
        // below the long limit.
        return lhs * rhs;
    }
}
