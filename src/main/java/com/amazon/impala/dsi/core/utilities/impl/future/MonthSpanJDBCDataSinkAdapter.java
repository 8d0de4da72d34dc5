/*
 * Forwards normalized month spans from MonthSpanJDBCDataSink to a wrapped ISqlDataSink. It passes
 * the target TypeMetadata up so the parent checks the type and precision before any value arrives.
 */
package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.dataengine.interfaces.future.ISqlDataSink;
import com.amazon.impala.dsi.dataengine.utilities.DSIMonthSpan;
import com.amazon.impala.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

public class MonthSpanJDBCDataSinkAdapter extends MonthSpanJDBCDataSink {

    private final ISqlDataSink m_wrapped;

    public MonthSpanJDBCDataSinkAdapter(ISqlDataSink wrapped, TypeMetadata targetType,
                                        IWarningListener listener) {
        // The parent constructor runs first, so an unsupported target type fails before wrapped is
        // checked for null.
        super(listener, targetType);
        if (wrapped == null) {
            throw new NullPointerException();
        }
        m_wrapped = wrapped;
    }

    protected final ISqlDataSink getWrapped() {
        return m_wrapped;
    }

    @Override
    protected void doSet(DSIMonthSpan value) throws ErrorException, ConversionFailed {
        // ConversionFailed from the wrapped sink propagates to the caller. Only
        // IncorrectTypeException is wrapped in RuntimeException, because doSet does not declare
        // it.
        try {
            m_wrapped.set(value);
        } catch (IncorrectTypeException e) {
            // Unreachable code!
            throw new RuntimeException("Should never happen!", e);
        }
    }
}
