/*
 * Negates a nullable integer value into the request's data. A null input gives a null result, and
 * the call fails with an overflow error when the negation leaves the int range.
 */
package com.amazon.impala.sqlengine.executor.etree.value.functor.arithmetic;

import com.amazon.impala.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.sqlengine.executor.etree.ETDataRequest;
import com.amazon.impala.support.exceptions.ErrorException;

public class IntegerNegateFunctor
    implements IUnaryArithmeticFunctor
{

    @Override
    public boolean execute(ETDataRequest req, ISqlDataWrapper paramVal) throws ErrorException
    {
        // A null operand yields a null result with no arithmetic.
        if(paramVal.isNull())
        {
            req.getData().setNull();
            return false;
        }

        long val = paramVal.getInteger();

        // Negating in long keeps -(-2147483648) = 2147483648 representable, so the range check
        // below can see it.
        val = -val;

        // That one case, 2147483648, is above Integer.MAX_VALUE and raises the overflow error.
        if(val > Integer.MAX_VALUE || val < Integer.MIN_VALUE)
        {
            throw SQLEngineExceptionFactory.numArithOverflowException();
        }

        req.getData().setInteger(val);
        return false;
    }

}
