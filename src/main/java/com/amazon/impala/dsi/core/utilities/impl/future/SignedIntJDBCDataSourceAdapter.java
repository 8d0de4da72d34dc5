/*
 * Reads a signed 32-bit value from a wrapped ISqlDataSource, recording NULL in the wasNull flag
 * and returning 0 for it.
 */
package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.dataengine.interfaces.future.ISqlDataSource;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.SQLException;

public class SignedIntJDBCDataSourceAdapter extends SignedIntJDBCDataSource {

	private final ISqlDataSource m_wrapped;

	public SignedIntJDBCDataSourceAdapter(final ISqlDataSource wrapped, final IWarningListener listener) {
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
	public int getInt() throws ErrorException, SQLException {
		final Object value = m_wrapped.get();
		if (value == null) {
			setWasNull(true);
			return 0;
		}
		setWasNull(false);
		// A non-Integer value is cast to Long and narrowed by a plain cast, which keeps the low 32
		// bits, so 4294967297 becomes 1 with no status.
		return (value instanceof Integer) ? (Integer) value : (int) ((Long) value).longValue();
	}
}
