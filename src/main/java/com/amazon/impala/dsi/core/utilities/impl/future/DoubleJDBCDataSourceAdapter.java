/*
 * Exposes a wrapped ISqlDataSource as a double-typed JDBC source. getDouble reads the wrapped
 * value, records through setWasNull whether it was null, and returns the primitive, while
 * DoubleJDBCDataSource handles the other conversions.
 */
package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.dataengine.interfaces.future.ISqlDataSource;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.SQLException;

public class DoubleJDBCDataSourceAdapter extends DoubleJDBCDataSource {

    private final ISqlDataSource m_wrapped;

    public DoubleJDBCDataSourceAdapter(ISqlDataSource wrapped, IWarningListener listener) {
        super(listener);
        // A null source is rejected at construction, so getDouble can use m_wrapped without
        // checking it.
        if (wrapped == null) {
            throw new NullPointerException();
        }
        m_wrapped = wrapped;
    }

    protected final ISqlDataSource getWrapped() {
        return m_wrapped;
    }

    @Override
    public double getDouble() throws ErrorException, SQLException {
        // The wrapped source must yield a Double or null; any other type fails the cast with
        // ClassCastException.
        Double value = (Double)m_wrapped.get();
        // NULL becomes 0 with the null flag set, so callers must check wasNull to tell a stored 0
        // from SQL NULL.
        if (value == null) {
            setWasNull(true);
            return 0;
        } else {
            setWasNull(false);
            return value;
        }
    }

}
