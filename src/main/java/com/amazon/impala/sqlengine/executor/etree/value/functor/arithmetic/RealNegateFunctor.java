/*
 * Negates a nullable real value into the request's data and writes null for a null input; it
 * returns false on both paths.
 */
package com.amazon.impala.sqlengine.executor.etree.value.functor.arithmetic;

import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.sqlengine.executor.etree.ETDataRequest;
import com.amazon.impala.support.exceptions.ErrorException;

public class RealNegateFunctor
    implements IUnaryArithmeticFunctor
{
    @Override
    public boolean execute(ETDataRequest req, ISqlDataWrapper paramVal) throws ErrorException
    {
        if(paramVal.isNull())
        {
            req.getData().setNull();
        }
        else
        {
            // Negation only flips the sign, so the result cannot leave the float range, and NaN
            // stays NaN.
            req.getData().setReal(-paramVal.getReal());
        }
        return false;
    }
}
