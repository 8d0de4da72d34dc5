package com.amazon.impala.sqlengine.executor.etree.bool.functor.comp;

import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.sqlengine.executor.etree.ETBoolean;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * Evaluates to true if left and right sides are equal.
 */
public class CharBoolEqFunctor implements IBooleanCompFunctor
{
    /** Implements the IBooleanCompFunctor interface method. */
    @Override
    public ETBoolean evaluate( ISqlDataWrapper sqlDataLHS, ISqlDataWrapper sqlDataRHS )
        throws ErrorException 
    {
        ETBoolean res;

        if (sqlDataLHS.isNull() || sqlDataRHS.isNull()) {
            res = ETBoolean.SQL_BOOLEAN_UNKNOWN;
        }
        else {
            String data_lhs = sqlDataLHS.getChar();
            String data_rhs = sqlDataRHS.getChar();
            
            // Trailing spaces are ignored in the comparison
            if( StringUtil.rightTrim(data_lhs).compareTo(StringUtil.rightTrim(data_rhs)) == 0 )
                res = ETBoolean.SQL_BOOLEAN_TRUE;
            else
                res = ETBoolean.SQL_BOOLEAN_FALSE;
        }

        return res;
    }
}
