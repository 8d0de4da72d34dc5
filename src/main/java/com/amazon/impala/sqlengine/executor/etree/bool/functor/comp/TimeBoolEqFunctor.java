/*
 * Evaluates SQL equality of two time operands through compareTo, giving UNKNOWN if either is null,
 * otherwise TRUE or FALSE.
 */
package com.amazon.impala.sqlengine.executor.etree.bool.functor.comp;

import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.sqlengine.executor.etree.ETBoolean;
import com.amazon.impala.support.exceptions.ErrorException;

public class TimeBoolEqFunctor implements IBooleanCompFunctor {
	@Override
	public ETBoolean evaluate(final ISqlDataWrapper operand0,
			final ISqlDataWrapper operand1)
			throws ErrorException {
		final ETBoolean ret;
		if (operand0.isNull() || operand1.isNull()) {
			ret = ETBoolean.SQL_BOOLEAN_UNKNOWN;
		} else if (0 == operand0.getTime().compareTo(operand1.getTime())) {
			ret = ETBoolean.SQL_BOOLEAN_TRUE;
		} else {
			ret = ETBoolean.SQL_BOOLEAN_FALSE;
		}
		return ret;
	}
}
