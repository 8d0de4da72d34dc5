/*
 * Subtracts a BigInteger offset from a timestamp by negating the offset and adding it with
 * DateTimeFunctorUtil.timestampPlusBigint. The operands may come in either order, and a null in
 * either one stores null. DateTimeConverter.toTimestamp then refits the result to the result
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

import java.math.BigInteger;
import java.sql.Timestamp;
import java.sql.Types;

public class TimestampMinusBigIntFunctor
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
        BigInteger bi = null;
        // The left operand's type alone decides which side holds the timestamp; the other side is
        // read as the BigInteger offset.
        if(lhsVal.getType() == Types.TIMESTAMP)
        {
            ts = lhsVal.getTimestamp();
            bi = rhsVal.getBigInt();
        }
        else
        {
            ts = rhsVal.getTimestamp();
            bi = lhsVal.getBigInt();
        }

        // Negate the offset so that adding it subtracts.
        bi = bi.negate();
        // Adding the negated offset, e.g. -3 for 3, moves the timestamp the other way; BigInteger
        // negation never overflows, whatever the magnitude.
        Timestamp newTS = DateTimeFunctorUtil.timestampPlusBigint(ts,bi);
        
        // Conversion check / truncation of seconds.
        ConversionResult result = new ConversionResult();
        newTS = DateTimeConverter.toTimestamp(newTS, result, req.getColumn().getTypeMetadata().getPrecision());
        ConversionUtil.checkResult(result, warnListener, -1, -1);
        
        req.getData().setTimestamp(newTS);
        return false;
    }
}
