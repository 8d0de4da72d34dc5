/*
 * Subtracts an integer offset, held as a long, from a timestamp by negating the offset and adding
 * it with DateTimeFunctorUtil.timestampPlusNum. The operands may come in either order, and a null
 * in either one stores null. DateTimeConverter.toTimestamp then refits the result to the result
 * column's precision, and ConversionUtil reports the conversion outcome to the warning listener
 * before the value is stored.
 */
package com.amazon.impala.sqlengine.executor.etree.value.functor.arithmetic;

import com.amazon.impala.sqlengine.executor.conversions.ConversionUtil;
import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.sqlengine.executor.etree.ETDataRequest;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.conv.ConversionResult;
import com.amazon.impala.support.conv.DateTimeConverter;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.Timestamp;
import java.sql.Types;

public class TimestampMinusIntFunctor
    implements IBinaryArithmeticFunctor
{
    @Override
    public boolean execute(ETDataRequest req, ISqlDataWrapper lhsVal, ISqlDataWrapper rhsVal, IWarningListener warnListener)
        throws ErrorException
    {
        if(lhsVal.isNull() || rhsVal.isNull())
        {
            req.getData().setNull();
            return false;
        }

        Timestamp ts = null;
        long val = 0;
        // The left operand's type alone decides which side holds the timestamp; the other side is
        // read as the integer offset.
        if(lhsVal.getType() == Types.TIMESTAMP)
        {
            ts = lhsVal.getTimestamp();
            val = rhsVal.getInteger();
        }
        else
        {
            ts = rhsVal.getTimestamp();
            val = lhsVal.getInteger();
        }

        // Negate the offset so that adding it subtracts.
        val = -val;
        // The offset was negated as a long, so an int-range value such as -2147483648 becomes
        // 2147483648 without overflow.
        Timestamp newTS = DateTimeFunctorUtil.timestampPlusNum(ts,val);
        
        // Conversion check / truncation of seconds.
        ConversionResult result = new ConversionResult();
        newTS = DateTimeConverter.toTimestamp(newTS, result, req.getColumn().getTypeMetadata().getPrecision());
        ConversionUtil.checkResult(result, warnListener, -1, -1);
        req.getData().setTimestamp(newTS);
        return false;
    }

}
