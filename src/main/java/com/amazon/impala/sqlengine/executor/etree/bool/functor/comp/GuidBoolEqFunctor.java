/*
 * Tests two guid operands for equality by comparing both 64-bit halves of each UUID, and yields
 * the SQL three-valued result TRUE, FALSE or UNKNOWN.
 */
package com.amazon.impala.sqlengine.executor.etree.bool.functor.comp;

import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.sqlengine.executor.etree.ETBoolean;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.UUID;

/** Evaluates the left = right comparison on guid operands. */
public class GuidBoolEqFunctor implements IBooleanCompFunctor
{
    @Override
    public ETBoolean evaluate(ISqlDataWrapper left, ISqlDataWrapper right) throws ErrorException {
        // NULL on either side gives UNKNOWN, and getGuid is only called once both operands are
        // known to be non-null.
        if (left.isNull() || right.isNull()) {
            return ETBoolean.SQL_BOOLEAN_UNKNOWN;
        }

        // Each UUID is read once and reused for both half comparisons below.
        UUID leftGuid = left.getGuid();
        UUID rightGuid = right.getGuid();
        // The values are equal only when the low and high 64-bit halves both match; fromBoolean
        // maps that Java result to TRUE or FALSE.
        return ETBoolean.fromBoolean(
                (leftGuid.getLeastSignificantBits() == rightGuid.getLeastSignificantBits()) &&
                    (leftGuid.getMostSignificantBits() == rightGuid.getMostSignificantBits()));
    }
}
