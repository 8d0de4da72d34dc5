package com.amazon.impala.sqlengine.executor.etree.bool.functor.comp;

/**
 * Evaluates to true if left is less than right.
 */
public class BinaryBoolLtFunctor extends BinaryBoolCompFunctor
{
    @Override
    protected boolean doEvaluate(byte[] lhs, byte[] rhs)
    {
        return super.memcmp(lhs, rhs) < 0;
    }
}
