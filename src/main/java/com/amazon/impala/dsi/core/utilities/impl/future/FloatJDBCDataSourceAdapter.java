/*
 * Reads a Float from a wrapped ISqlDataSource and exposes it as the primitive float behind
 * FloatJDBCDataSource. It turns null into 0 plus the null flag that the parent's getters test.
 */
package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.dataengine.interfaces.future.ISqlDataSource;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.SQLException;

public class FloatJDBCDataSourceAdapter extends FloatJDBCDataSource {

    private final ISqlDataSource m_wrapped;

    public FloatJDBCDataSourceAdapter(ISqlDataSource wrapped,
                                      IWarningListener listener) {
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
    public float getFloat() throws ErrorException, SQLException {
        // The wrapped source must return a Float or null; any other type fails the cast.
        Float value = (Float)m_wrapped.get();
        if (value == null) {
            // The flag is set on every call, so it always describes the most recent read.
            setWasNull(true);
            return 0;
        } else {
            setWasNull(false);
            return value;
        }
    }

}
