package com.amazon.impala.sqlengine.executor.etree.bool.functor.comp;

import java.util.Arrays;

/**
 * Evaluates to true if left and right sides are equal.
 */
public class BinaryBoolEqFunctor extends BinaryBoolCompFunctor
{
    @Override
    protected boolean doEvaluate(byte[] lhs, byte[] rhs)
    {
        return Arrays.equals(lhs, rhs);
    }
}
