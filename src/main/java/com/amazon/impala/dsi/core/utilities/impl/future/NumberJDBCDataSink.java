/*
 * Base for sinks that store a numeric value of one boxed type: subclasses convert each incoming
 * type to that type and call doSet, and this class supplies the shared status handling, null
 * routing and boolean mapping.
 */
package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.core.utilities.future.NonTrivialJDBCConversions;
import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.SQLException;
import java.sql.Types;

public abstract class NumberJDBCDataSink<T extends Number> extends ConvertingJDBCDataSink {
	
	/**
	 * Receives the converted value, or null when setNull accepts the SQL type.
	 */
	protected abstract void doSet(final T value) throws ErrorException, ConversionFailed;

	public NumberJDBCDataSink(IWarningListener listener) {
		super(listener);
	}

	/**
	 * Reads the status left on the listener by the latest conversion, so it must run after that
	 * conversion; success does nothing, and any status not listed here is also ignored.
	 */
	protected final void handleConversionResult(final Object value, final String funcName) throws ConversionFailed {
		switch (getListener().getStatus()) {

		case SUCCESS:
			break;

		case FRACTIONAL_TRUNCATION:
			onFractionalTruncation(value, 0, funcName);
			break;

		case OVERFLOW: onOverflow(value, funcName); break;
		}
	}
	
	protected final boolean conversionSuccessful() {
		return NonTrivialJDBCConversions.ConversionStatus.SUCCESS == getListener().getStatus();
	}

	protected boolean isSupportedSourceType(final int targetType) {
		switch (targetType) {

		case -10:
		case Types.NVARCHAR:
		case Types.ROWID:
		case Types.BIT:
		case Types.TINYINT:
		case Types.BIGINT:
		case Types.LONGVARCHAR:
		case Types.NULL:
		case Types.CHAR:
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
		case Types.VARCHAR:
		case Types.BOOLEAN:
		case Types.JAVA_OBJECT:
			return true;

		default:
			return false;

		}
	}
	
	@Override
	public void setNull(final int sqlType) throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException {
		// An unsupported type such as Types.DATE throws IncorrectTypeException instead of storing
		// null.
		if (isSupportedSourceType(sqlType)) {
			doSet(null);
		} else {
			throw new IncorrectTypeException();
		}
	}
	
	@Override
	public void setBoolean(final boolean value) throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException {
		// true is sent as byte 1 and false as 0 through setByte, which subclasses widen to their
		// own type.
		setByte((byte) (value ? 1 : 0));
	}
	
}
