package com.amazon.impala.sqlengine.executor.etree.value.functor.arithmetic;

import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.sqlengine.executor.etree.ETDataRequest;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * Arithmetic functor for a unary operation.
 * 
 */
public interface IUnaryArithmeticFunctor
{
    /**
     * Execute the operation. The request object value will have been set.
     * @param req Request object/column. Used to hold the dest data, dest type and dest accessor
     * @param paramVal Value to operate on.
     * @throws ErrorException
     */
    boolean execute(
        ETDataRequest req,
        ISqlDataWrapper paramVal) throws ErrorException;
}
