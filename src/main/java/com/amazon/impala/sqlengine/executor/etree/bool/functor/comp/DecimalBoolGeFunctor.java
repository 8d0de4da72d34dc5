/*
 * Tests whether the left exact numeric operand is greater than or equal to the right, yielding
 * TRUE, FALSE or UNKNOWN.
 */
package com.amazon.impala.sqlengine.executor.etree.bool.functor.comp;

import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.sqlengine.executor.etree.ETBoolean;
import com.amazon.impala.support.exceptions.ErrorException;

/** Evaluates the left >= right comparison on exact numeric operands. */
public class DecimalBoolGeFunctor implements IBooleanCompFunctor {
    @Override
    public ETBoolean evaluate(ISqlDataWrapper left, ISqlDataWrapper right) throws ErrorException {
        // NULL on either side yields UNKNOWN rather than FALSE, per SQL three-valued logic.
        if (left.isNull() || right.isNull()) {
            return ETBoolean.SQL_BOOLEAN_UNKNOWN;
        }

        // Only the sign of compareTo matters; for example, a result of zero or one gives TRUE and
        // minus one gives FALSE.
        return left.getExactNumber().compareTo(right.getExactNumber()) >= 0
                ? ETBoolean.SQL_BOOLEAN_TRUE
                : ETBoolean.SQL_BOOLEAN_FALSE;
    }
}
