/*
 * Builds every getter of a signed 64-bit source on the abstract getLong: values are read as a long
 * and narrowed or converted from there, and the wasNull flag set by that read separates a stored
 * NULL from a real zero.
 */
package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.core.utilities.future.NonTrivialJDBCConversions;
import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.sql.SQLException;

public abstract class SignedBigIntJDBCDataSource extends NumericJDBCDataSource {

	public SignedBigIntJDBCDataSource(IWarningListener listener) {
		super(listener);
	}

	protected final void handleConversionResult(final long value, final String funcName) throws ConversionFailed {
		switch (getListener().getStatus()) {

		case SUCCESS:
			break;

		// Narrowing one integer type to another can overflow but cannot drop a fraction, so this
		// status is treated as impossible and raises RuntimeException.
		case FRACTIONAL_TRUNCATION:
			// No fractional truncation is possible from an integer value.
			throw new RuntimeException("Unexpected fractional truncation!");

		case OVERFLOW: onOverflow(value, funcName); break;
		}
	}
	
	@Override
	public Long get() throws ErrorException {
		try {
			final long value = getLong();
			// A 0 with wasNull false is a real zero and is returned as 0L; only a 0 read from NULL
			// becomes null.
			return (value == 0 && wasNull()) ? null : value; 
		} catch (ErrorException e) {
			// ErrorException passes through unchanged; SQLException or any unchecked exception
			// from getLong is wrapped in RuntimeException by the next clause.
			throw e;
		} catch (Exception e) {
			// Should never happen
			throw new RuntimeException(e);
		} 
	}
	
	@Override
	public String getString() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException {
		final long value = getLong();
		return (value == 0 && wasNull()) ? null : Long.toString(value);
	}
	
	@Override
	public boolean getBoolean() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException {
		// Any non-zero value, negative included, reads as true.
		return getLong() != 0;
	}

	@Override
	public byte getByte() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException {
		final long value = getLong();
		// A value outside the byte range, such as 300, makes toByte report overflow, which
		// handleConversionResult routes to onOverflow before the result is returned.
		final byte result = NonTrivialJDBCConversions.LongConverter.toByte(value, getAndClearListener());
		handleConversionResult(value, "getByte");
		return result;
	}

	@Override
	public short getShort() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException {
		final long value = getLong();
		final short result = NonTrivialJDBCConversions.LongConverter.toShort(value, getAndClearListener());
		handleConversionResult(value, "getShort");
		return result;
	}

	@Override
	public int getInt() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException {
		final long value = getLong();
		final int result = NonTrivialJDBCConversions.LongConverter.toInt(value, getAndClearListener());
		handleConversionResult(value, "getInt");
		return result;
	}

	@Override
	public abstract long getLong() throws ErrorException, SQLException;

	@Override
	public float getFloat() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException {
		// Widening long to float or double is implicit but can round large values, for example
		// 2^53 + 1 becomes 2^53 as a double, and no status is reported.
		return getLong();
	}

	@Override
	public double getDouble() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException {
		return getLong();
	}
	
	@Override
	public BigDecimal getBigDecimal() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException {
		final long value = getLong();
		return (value == 0 && wasNull()) ? null : BigDecimal.valueOf(value);
	}
}
