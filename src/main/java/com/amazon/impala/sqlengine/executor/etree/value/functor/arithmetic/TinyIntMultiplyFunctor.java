/*
 * Supplies short multiplication to the tiny-int binary arithmetic base and forwards its isChecked
 * flag to that base.
 */
package com.amazon.impala.sqlengine.executor.etree.value.functor.arithmetic;

import com.amazon.impala.support.exceptions.ErrorException;

public class TinyIntMultiplyFunctor
    extends AbstractTinyIntBinArithFunctor
{
    protected TinyIntMultiplyFunctor(boolean isChecked)
    {
        super(isChecked);
    }

    @Override
    protected short calculate(short lhs, short rhs) throws ErrorException
    {
        // For byte-range inputs the product stays exact after the cast, e.g. -128 * -128 = 16384.
        return (short)(lhs * rhs);
    }
}
