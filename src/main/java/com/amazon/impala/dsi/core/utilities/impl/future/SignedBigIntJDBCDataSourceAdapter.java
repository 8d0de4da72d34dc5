/*
 * Reads a signed 64-bit value from a wrapped ISqlDataSource and records whether it was NULL.
 */
package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.dataengine.interfaces.future.ISqlDataSource;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.math.BigInteger;
import java.sql.SQLException;

public class SignedBigIntJDBCDataSourceAdapter extends SignedBigIntJDBCDataSource {

	private final ISqlDataSource m_wrapped;
	
	public SignedBigIntJDBCDataSourceAdapter(final ISqlDataSource wrapped, final IWarningListener listener) {
		super(listener);
		if (wrapped == null) {
			throw new NullPointerException();
		}
		m_wrapped = wrapped;
	}

	protected final ISqlDataSource getWrapped() {
		return m_wrapped;
	}

	@Override
	public long getLong() throws ErrorException, SQLException {
		final Object value = m_wrapped.get();
		if (value == null) {
			// wasNull is updated on every read, so callers must check it after the read it
			// describes; NULL reads back as 0.
			setWasNull(true);
			return 0;
		}
		setWasNull(false);
		// A non-Long value is cast to BigInteger and narrowed with longValue, which keeps only its
		// low-order 64 bits.
		return (value instanceof Long) ? (Long) value : ((BigInteger) value).longValue();
	}
}
