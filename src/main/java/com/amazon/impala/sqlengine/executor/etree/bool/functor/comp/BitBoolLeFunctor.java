/*
 * Orders BIT operands with false below true and tests whether left is at most right; a null on
 * either side gives UNKNOWN, otherwise a boolean expression decides.
 */
package com.amazon.impala.sqlengine.executor.etree.bool.functor.comp;

import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.sqlengine.executor.etree.ETBoolean;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * Evaluates to true if left is less than or equal to right.
 */
public class BitBoolLeFunctor implements IBooleanCompFunctor {

    /**
     * Implements the IBooleanCompFunctor interface method.
     */
    @Override
    public ETBoolean evaluate(ISqlDataWrapper sqlDataLHS, ISqlDataWrapper sqlDataRHS)
            throws ErrorException {

        ETBoolean res;

        if (sqlDataLHS.isNull() || sqlDataRHS.isNull()) {
            res = ETBoolean.SQL_BOOLEAN_UNKNOWN;
        } 
        else {
            boolean lhsData = sqlDataLHS.getBoolean();
            boolean rhsData = sqlDataRHS.getBoolean();
            // Fails only when left is true and right false; false against true and any equal pair
            // give TRUE.
            res = ETBoolean.fromBoolean(rhsData || !lhsData);
        }

        return res;
    }
}
