package com.amazon.impala.sqlengine.executor.etree.bool.functor.comp;

import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.sqlengine.executor.etree.ETBoolean;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * The abstract base class for comparisons of binary data.
 */
public abstract class BinaryBoolCompFunctor implements IBooleanCompFunctor
{
    /**
     * Implements the IBooleanCompFunctor interface method.
     */
    @Override
    public ETBoolean evaluate( ISqlDataWrapper sqlDataLHS, ISqlDataWrapper sqlDataRHS )
        throws ErrorException
    {
        if(sqlDataLHS.isNull() || sqlDataRHS.isNull())
            return ETBoolean.SQL_BOOLEAN_UNKNOWN;

        byte[] data_lhs = sqlDataLHS.getBinary(); 
        byte[] data_rhs = sqlDataRHS.getBinary();

        return doEvaluate(data_lhs, data_rhs) 
            ? ETBoolean.SQL_BOOLEAN_TRUE 
            : ETBoolean.SQL_BOOLEAN_FALSE;
    }

    protected abstract boolean doEvaluate( byte[] data_lhs, byte[] data_rhs );

    /**
     * Compares the arrays byte by byte as unsigned values; a common prefix
     * is ordered by length.
     */
    protected int memcmp( byte[] l, byte[] r ) {
        int min_len = Math.min(l.length, r.length);
        for(int i = 0; i < min_len; ++i) {
            if(l[i] != r[i]) 
                return (l[i] & 0xff) - (r[i] & 0xff);
        }
        return l.length - r.length;
    }
}
