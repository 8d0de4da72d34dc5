/*
 * Negates a nullable small-int value into the request's data. A null input gives a null result,
 * and the call fails with an overflow error when the result leaves the 16-bit signed range.
 */
package com.amazon.impala.sqlengine.executor.etree.value.functor.arithmetic;

import com.amazon.impala.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.sqlengine.executor.etree.ETDataRequest;
import com.amazon.impala.support.exceptions.ErrorException;

public class SmallIntNegateFunctor
    implements IUnaryArithmeticFunctor
{

    @Override
    public boolean execute(ETDataRequest req, ISqlDataWrapper paramVal) throws ErrorException
    {
        // Null in gives null out, with no arithmetic.
        if(paramVal.isNull())
        {
            req.getData().setNull();
            return false;
        }

        int origVal = paramVal.getSmallInt();

        // Negating in int keeps the out-of-range case visible: -32768 becomes 32768.
        int val = -origVal;

        // 32768 exceeds Short.MAX_VALUE, so negating -32768 raises the overflow error.
        if(val > Short.MAX_VALUE || val < Short.MIN_VALUE)
        {
            throw SQLEngineExceptionFactory.numArithOverflowException();
        }

        req.getData().setSmallInt(val);
        return false;
    }

}
