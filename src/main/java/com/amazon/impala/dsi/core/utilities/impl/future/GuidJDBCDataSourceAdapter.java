/*
 * Reads a UUID from a wrapped ISqlDataSource and returns it through returnObject, supplying the
 * get that GuidJDBCDataSource leaves abstract.
 */
package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.dataengine.interfaces.future.ISqlDataSource;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.UUID;

public class GuidJDBCDataSourceAdapter extends GuidJDBCDataSource {

    private final ISqlDataSource m_wrapped;

    public GuidJDBCDataSourceAdapter(ISqlDataSource wrapped, IWarningListener listener) {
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
    public UUID get() throws ErrorException {
        // The wrapped source must return a UUID or null, or the cast fails with
        // ClassCastException; callers receive whatever returnObject hands back.
        UUID result = (UUID)m_wrapped.get();
        result = returnObject(result);
        return result;
    }
}
