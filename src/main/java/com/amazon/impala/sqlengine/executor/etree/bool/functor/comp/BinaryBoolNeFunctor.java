package com.amazon.impala.sqlengine.executor.etree.bool.functor.comp;

import java.util.Arrays;

/**
 * Evaluates to true if left and right sides are not equal.
 */
public class BinaryBoolNeFunctor extends BinaryBoolCompFunctor
{
    @Override
    protected boolean doEvaluate(byte[] lhs, byte[] rhs)
    {
        return !Arrays.equals(lhs, rhs);
    }
}
