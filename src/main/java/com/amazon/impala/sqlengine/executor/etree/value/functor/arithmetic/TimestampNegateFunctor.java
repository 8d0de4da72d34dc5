/*
 * Negates a nullable timestamp through DateTimeFunctorUtil.negateTimestamp and stores it, writing
 * null for a null input.
 */
package com.amazon.impala.sqlengine.executor.etree.value.functor.arithmetic;

import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.sqlengine.executor.etree.ETDataRequest;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.Timestamp;

public class TimestampNegateFunctor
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

        Timestamp origTS = paramVal.getTimestamp();
        // Unlike the timestamp add and subtract functors here, the result is stored without a
        // precision conversion or a warning check.
        Timestamp ts = DateTimeFunctorUtil.negateTimestamp(origTS);
        req.getData().setTimestamp(ts);
        return false;
    }

}
