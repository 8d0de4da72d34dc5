/*
 * Negates a nullable tiny-int value into the request's data. A null input gives a null result, and
 * the call fails with an overflow error when the result leaves the signed byte range.
 */
package com.amazon.impala.sqlengine.executor.etree.value.functor.arithmetic;

import com.amazon.impala.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.sqlengine.executor.etree.ETDataRequest;
import com.amazon.impala.support.exceptions.ErrorException;

public class TinyIntNegateFunctor
    implements IUnaryArithmeticFunctor
{

    @Override
    public boolean execute(ETDataRequest req, ISqlDataWrapper paramVal) throws ErrorException
    {
        if(paramVal.isNull())
        {
            req.getData().setNull();
            return false;
        }

        int val = paramVal.getTinyInt();

        // Negating in int lets -128 become 128, so the check below can catch it.
        val = -val;

        // 128 is above Byte.MAX_VALUE, so negating -128 raises the overflow error.
        if(val > Byte.MAX_VALUE || val < Byte.MIN_VALUE)
        {
            throw SQLEngineExceptionFactory.numArithOverflowException();
        }
        // An in-range value is narrowed to short for setTinyInt.
        req.getData().setTinyInt((short)val);
        return false;
    }

}
