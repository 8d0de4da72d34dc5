/*
 * Forwards each Float that FloatJDBCDataSink produces to a wrapped ISqlDataSink, so every type
 * conversion happens in the parent before the wrapped sink sees the value.
 */
package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.dataengine.interfaces.future.ISqlDataSink;
import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

public class FloatJDBCDataSinkAdapter extends FloatJDBCDataSink {

    private final ISqlDataSink m_wrapped;

    public FloatJDBCDataSinkAdapter(ISqlDataSink wrapped,
                                    IWarningListener listener) {
        super(listener);
        // The wrapped sink is required; a null is rejected at construction so that doSet never has
        // to check it.
        if (wrapped == null) {
            throw new NullPointerException();
        }
        m_wrapped = wrapped;
    }

    protected final ISqlDataSink getWrapped() {
        return m_wrapped;
    }

    @Override
    protected void doSet(Float value) throws ErrorException {
        // The wrapped sink receives a Float or null. Its IncorrectTypeException and
        // ConversionFailed are wrapped in RuntimeException because doSet declares only
        // ErrorException.
        try {
            m_wrapped.set(value);
        } catch (IncorrectTypeException e) {
            // Should never get here
            throw new RuntimeException("Should never happen!", e);
        } catch (ConversionFailed e) {
            // Should never get here
            throw new RuntimeException("Should never happen!", e);
        }
    }
}
