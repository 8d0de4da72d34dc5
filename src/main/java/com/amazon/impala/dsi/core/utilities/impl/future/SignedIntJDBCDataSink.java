/*
 * Converts each supported input into an int and hands it to doSet. Byte and short widen directly,
 * while long, floating, decimal, string and object inputs go through the conversion helpers and
 * have their listener status reported before storing. Null decimals and strings reach doSet
 * through setNull, and set(null) passes null straight to doSet.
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

public abstract class SignedIntJDBCDataSink extends NumberJDBCDataSink<Integer> {

	public SignedIntJDBCDataSink(IWarningListener listener) {
		super(listener);
	}

	@Override
	public void set(final Object value) throws IncorrectTypeException, ErrorException, ConversionFailed {
		// Null and Integer values are stored as they are, with no conversion status involved.
		if (value == null || value instanceof Integer) {
			doSet((Integer) value);
		} else {
			final int intValue = NonTrivialJDBCConversions.objectToInt(value, getAndClearListener());
			// Reports the status from objectToInt before doSet, so an overflow is handled before
			// anything is stored.
			handleConversionResult(value, "set");
			doSet(intValue);
		}
	}
	
	@Override
	public void setByte(final byte value) throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException {
		setInt(value);
	}

	@Override
	public void setShort(final short value) throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException {
		setInt(value);
	}
	
	@Override
	public void setInt(final int value) throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException {
		doSet(value);
	}
	
	@Override
	public void setLong(final long value) throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException {
		// A long outside the int range, such as 3000000000, makes toInt report overflow, and the
		// check below sends it to handleConversionResult before setInt stores the converted int.
		final int intValue = NonTrivialJDBCConversions.LongConverter.toInt(value, getAndClearListener());
		if (!conversionSuccessful()) {
			handleConversionResult(value, "setLong");
		}
		setInt(intValue);
	}
	
	@Override
	public void setFloat(final float value) throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException {
		final int intValue = NonTrivialJDBCConversions.DoubleConverter.toInt(value, getAndClearListener());
		if (!conversionSuccessful()) {
			handleConversionResult(value, "setFloat");
		}
		setInt(intValue);
	}

	@Override
	public void setDouble(final double value) throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException {
		final int intValue = NonTrivialJDBCConversions.DoubleConverter.toInt(value, getAndClearListener());
		if (!conversionSuccessful()) {
			handleConversionResult(value, "setDouble");
		}
		setInt(intValue);
	}
	
	@Override
	public void setBigDecimal(final BigDecimal value) throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException {
		if(value == null) {
			// Null becomes a NULL store through setNull with DECIMAL, which isSupportedSourceType
			// accepts.
			setNull(Types.DECIMAL);
		} else {
			final int intValue = NonTrivialJDBCConversions.DecimalConverter.toInt(value, getAndClearListener());
			handleConversionResult(value, "setBigDecimal");
			setInt(intValue);
		}
	}
	
	@Override
	public void setString(final String value) throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException {
		if(value == null) {
			setNull(Types.CHAR);
		} else {
			// Whitespace is trimmed first, so " 7 " stores 7.
			final String trimmedValue = value.trim();
			try {
				// Text such as 2147483648 or 2.5 fails parseInt and is converted through
				// stringToBigDecimal and DecimalConverter.toInt, whose status is then reported.
				setInt(Integer.parseInt(trimmedValue));
			} catch (NumberFormatException e) {
				// Not a plain integer, so fall back to a decimal conversion.
				final int intValue = NonTrivialJDBCConversions.DecimalConverter.toInt(
						NonTrivialJDBCConversions.stringToBigDecimal(trimmedValue), getAndClearListener());
				handleConversionResult(trimmedValue, "setString");
				setInt(intValue);
			}
		}
	}
}
