package com.amazon.impala.sqlengine.executor.etree.value.functor.arithmetic;

import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.sqlengine.executor.etree.ETDataRequest;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * A "functor" for binary arithmetic operations.  The caller must resolve the dispatch on the
 * operation (via virtual dispatch on an interface typically) and provide the correct type.
 * <P>
 * Implementations expect compile time guarantees of typing of the input values and the expected
 * output type.
 * 
 */
public interface IBinaryArithmeticFunctor
{
    /**
     * Execute the operation. The request object value will have been set.
     * @param req Request object/column. Used to hold the dest data, dest type and dest accessor
     * @param lhsVal Left hand side operand.
     * @param rhsVal Right hand side operand.
     * @param warnListener Receives any warnings.
     * @throws ErrorException
     */
    public boolean execute(
        ETDataRequest req,
        ISqlDataWrapper lhsVal,
        ISqlDataWrapper rhsVal,
        IWarningListener warnListener) throws ErrorException;
}
