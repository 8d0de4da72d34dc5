/*
 * Evaluates SQL strictly-less-than between two timestamps, returning true, false, or unknown when
 * an operand is null.
 */
package com.amazon.impala.sqlengine.executor.etree.bool.functor.comp;

import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.sqlengine.executor.etree.ETBoolean;
import com.amazon.impala.support.exceptions.ErrorException;

public class TimestampBoolLtFunctor implements IBooleanCompFunctor {
    @Override
    public ETBoolean evaluate(ISqlDataWrapper leftWrapper, ISqlDataWrapper rightWrapper) throws ErrorException {
        // Null on either side yields unknown, not false, before either timestamp is read.
        if (leftWrapper.isNull() || rightWrapper.isNull()) {
            return ETBoolean.SQL_BOOLEAN_UNKNOWN;
        }

        // Only a negative compareTo gives true; equal timestamps give zero and yield false.
        if (leftWrapper.getTimestamp().compareTo(rightWrapper.getTimestamp()) < 0) {
            return ETBoolean.SQL_BOOLEAN_TRUE;
        } else {
            return ETBoolean.SQL_BOOLEAN_FALSE;
        }
    }
}
