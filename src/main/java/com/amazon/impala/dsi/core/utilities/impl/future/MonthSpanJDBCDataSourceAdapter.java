/*
 * Reads a DSIMonthSpan from a wrapped ISqlDataSource and returns it through returnObject,
 * supplying the get that MonthSpanJDBCDataSource leaves abstract. The source TypeMetadata goes to
 * the parent, which validates the type and precision.
 */
package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.dataengine.interfaces.future.ISqlDataSource;
import com.amazon.impala.dsi.dataengine.utilities.DSIMonthSpan;
import com.amazon.impala.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

public class MonthSpanJDBCDataSourceAdapter extends MonthSpanJDBCDataSource {
    private final ISqlDataSource m_wrapped;

    public MonthSpanJDBCDataSourceAdapter(ISqlDataSource wrapped, TypeMetadata sourceType,
                                          IWarningListener listener) {
        // The parent validates the source type first, so an unsupported type fails before wrapped
        // is checked for null.
        super(listener, sourceType);
        if (wrapped == null) {
            throw new NullPointerException();
        }
        m_wrapped = wrapped;
    }

    protected final ISqlDataSource getWrapped() {
        return m_wrapped;
    }

    @Override
    public DSIMonthSpan get() throws ErrorException {
        // The wrapped source must return a DSIMonthSpan or null, or the cast throws
        // ClassCastException.
        final DSIMonthSpan result = returnObject((DSIMonthSpan)m_wrapped.get());
        return result;
    }
}
