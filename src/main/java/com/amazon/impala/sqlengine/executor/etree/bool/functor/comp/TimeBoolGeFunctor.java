/*
 * Evaluates operand0 >= operand1 on time values using the sign of compareTo, giving UNKNOWN
 * whenever either operand is null.
 */
package com.amazon.impala.sqlengine.executor.etree.bool.functor.comp;

import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.sqlengine.executor.etree.ETBoolean;
import com.amazon.impala.support.exceptions.ErrorException;

public class TimeBoolGeFunctor implements IBooleanCompFunctor {
	@Override
	public ETBoolean evaluate(final ISqlDataWrapper operand0,
			final ISqlDataWrapper operand1)
			throws ErrorException {
		final ETBoolean ret;
		if (operand0.isNull() || operand1.isNull()) {
			ret = ETBoolean.SQL_BOOLEAN_UNKNOWN;
		} else if (0 <= operand0.getTime().compareTo(operand1.getTime())) {
			ret = ETBoolean.SQL_BOOLEAN_TRUE;
		} else {
			ret = ETBoolean.SQL_BOOLEAN_FALSE;
		}
		
		return ret;
	}
}
