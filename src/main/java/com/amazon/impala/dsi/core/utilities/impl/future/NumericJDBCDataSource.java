/*
 * Decides which registered output parameter types a numeric source can be converted to: BIT,
 * BOOLEAN and JAVA_OBJECT always, and otherwise any type the inherited isCharType or isNumericType
 * check accepts.
 */
package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.dataengine.interfaces.future.IJDBCExecution;
import com.amazon.impala.support.IWarningListener;

import java.sql.Types;

public abstract class NumericJDBCDataSource extends ConvertingJDBCDataSource {

	public NumericJDBCDataSource(IWarningListener listener) {
		super(listener);
	}

	@Override
	protected boolean supportsConversionToRegisteredType(final IJDBCExecution.OutputParameterRegistration registration) {
		final int targetType = getSqlTypeFromRegistration(registration);
		switch(targetType) {

		case Types.BIT:
		case Types.BOOLEAN:
		case Types.JAVA_OBJECT:
			return true;

		default:
			return isCharType(targetType) || isNumericType(targetType);
		}
	}
}
