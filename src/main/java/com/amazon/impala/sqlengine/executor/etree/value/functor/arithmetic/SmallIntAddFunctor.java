/*
 * Supplies int addition to the small-int binary arithmetic base and forwards its isChecked flag to
 * that base.
 */
package com.amazon.impala.sqlengine.executor.etree.value.functor.arithmetic;

import com.amazon.impala.support.exceptions.ErrorException;

public class SmallIntAddFunctor
    extends AbstractSmallIntBinArithFunctor
{
    public SmallIntAddFunctor(boolean isChecked)
    {
        super(isChecked);
    }

    @Override
    protected int calculate(int lhs, int rhs) throws ErrorException
    {
        // Small-int operands sum exactly in int, e.g. 32767 + 1 = 32768.
        return lhs + rhs;
    }

}
