package com.amazon.impala.sqlengine.executor.etree.bool.functor.comp;

/**
 * Evaluates to true if left is greater than right.
 */
public class BinaryBoolGtFunctor extends BinaryBoolCompFunctor
{
    @Override
    protected boolean doEvaluate(byte[] lhs, byte[] rhs)
    {
        return super.memcmp(lhs, rhs) > 0;
    }
}
