/*
 * Converts each supported input into a long and hands it to doSet. Narrower integers widen
 * directly, while floating, decimal, string and object inputs pass through the conversion helpers,
 * whose listener status is then reported. Null decimals and strings go through setNull with a
 * supported SQL type, and set(null) passes null straight to doSet.
 */
package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.core.utilities.future.NonTrivialJDBCConversions;
import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

public abstract class SignedBigIntJDBCDataSink extends NumberJDBCDataSink<Long> {

	public SignedBigIntJDBCDataSink(IWarningListener listener) {
		super(listener);
	}

	@Override
	public void set(final Object value) throws IncorrectTypeException, ConversionFailed, ErrorException {
		// Null and Long values need no conversion and skip the listener entirely.
		if (value == null || value instanceof Long) {
			doSet((Long) value);
		} else {
			final long longValue = NonTrivialJDBCConversions.objectToLong(value, getAndClearListener());
			// Runs after objectToLong and before doSet, so an overflow or truncation it reports is
			// handled before the value is stored; if the handler throws, nothing is stored.
			handleConversionResult(value, "set");
			doSet(longValue);
		}
	}
	
	@Override
	public void setByte(final byte value) throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException {
		setLong(value);
	}

	@Override
	public void setShort(final short value) throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException {
		setLong(value);
	}
	
	@Override
	public void setInt(final int value) throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException {
		setLong(value);
	}
	
	@Override
	public void setLong(final long value) throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException {
		doSet(value);
	}
	
	@Override
	public void setFloat(final float value) throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException {
		final long longValue = NonTrivialJDBCConversions.DoubleConverter.toLong(value, getAndClearListener());
		// The status check only guards the call, since handleConversionResult also does nothing on
		// success.
		if (!conversionSuccessful()) {
			handleConversionResult(value, "setFloat");
		}
		setLong(longValue);
	}

	@Override
	public void setDouble(final double value) throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException {
		final long longValue = NonTrivialJDBCConversions.DoubleConverter.toLong(value, getAndClearListener());
		if (!conversionSuccessful()) {
			handleConversionResult(value, "setDouble");
		}
		setLong(longValue);
	}
	
	@Override
	public void setBigDecimal(final BigDecimal value) throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException {
		if(value == null) {
			// A null decimal is stored as NULL via setNull with DECIMAL, a type
			// isSupportedSourceType accepts.
			setNull(Types.DECIMAL);
		} else {
			final long longValue = NonTrivialJDBCConversions.DecimalConverter.toLong(value, getAndClearListener());
			handleConversionResult(value, "setBigDecimal");
			setLong(longValue);
		}
	}
	
	@Override
	public void setString(final String value) throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException {
		if(value == null) {
			setNull(Types.CHAR);
		} else {
			// Surrounding whitespace is removed first, so " 42 " stores 42.
			final String trimmedValue = value.trim();
			try {
				// Text outside the long range, such as 9223372036854775808, or with a fraction,
				// such as 4.7, fails parseLong and takes the decimal path below, where the
				// conversion status is reported.
				setLong(Long.parseLong(trimmedValue));
			} catch (NumberFormatException e) {
				// Not a plain integer, so fall back to a decimal conversion.
				final long longValue = NonTrivialJDBCConversions.DecimalConverter.toLong(
						NonTrivialJDBCConversions.stringToBigDecimal(trimmedValue), getAndClearListener());
				handleConversionResult(trimmedValue, "setString");
				setLong(longValue);
			}
		}
	}
}
