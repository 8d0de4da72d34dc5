/*
 * Derives every getter of a signed 32-bit source from the abstract getInt, widening for long,
 * float, double and decimal results and narrowing through the long converters for byte and short.
 * The wasNull flag left by getInt tells a NULL apart from a stored zero in the object-returning
 * getters.
 */
package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.core.utilities.future.NonTrivialJDBCConversions;
import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.sql.SQLException;

public abstract class SignedIntJDBCDataSource extends NumericJDBCDataSource {
	
	public SignedIntJDBCDataSource(IWarningListener listener) {
		super(listener);
	}

	protected final void handleConversionResult(final int value, final String funcName) throws ConversionFailed {
		switch (getListener().getStatus()) {

		case SUCCESS:
			break;

		// An int narrowed to byte or short can overflow but never loses a fraction, so this status
		// raises RuntimeException.
		case FRACTIONAL_TRUNCATION:
			// No fractional truncation is possible from an integer value.
			throw new RuntimeException("Unexpected fractional truncation!");

		case OVERFLOW: onOverflow(value, funcName); break;
		}
	}
	
	@Override
	public Integer get() throws ErrorException {
		try {
			final int value = getInt();
			// Only a 0 read from NULL becomes null; a genuine 0 is returned boxed.
			return (value == 0 && wasNull()) ? null : value; 
		} catch (ErrorException e) {
			throw e;
		} catch (Exception e) {
			// Should never happen
			throw new RuntimeException(e);
		} 
	}
	
	@Override
	public String getString() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException {
		final int value = getInt();
		return (value == 0 && wasNull()) ? null : Integer.toString(value);
	}
	
	@Override
	public boolean getBoolean() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException {
		return getInt() != 0;
	}

	@Override
	public byte getByte() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException {
		final int value = getInt();
		// The int widens to long for LongConverter.toByte; a value such as 200 exceeds the byte
		// range, so overflow is reported and routed to onOverflow.
		final byte result = NonTrivialJDBCConversions.LongConverter.toByte(value, getAndClearListener());
		handleConversionResult(value, "getByte");
		return result;
	}

	@Override
	public short getShort() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException {
		final int value = getInt();
		final short result = NonTrivialJDBCConversions.LongConverter.toShort(value, getAndClearListener());
		handleConversionResult(value, "getShort");
		return result;
	}

	@Override
	public abstract int getInt() throws ErrorException, SQLException;

	@Override
	public long getLong() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException {
		return getInt();
	}

	@Override
	public float getFloat() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException {
		// Int to float can round values above 2^24, for example 16777217 reads back as 16777216,
		// without any status.
		return getInt();
	}

	@Override
	public double getDouble() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException {
		return getInt();
	}
	
	@Override
	public BigDecimal getBigDecimal() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException {
		final int value = getInt();
		// new BigDecimal(int) is exact, with scale 0.
		return (value == 0 && wasNull()) ? null : new BigDecimal(value);
	}
}
