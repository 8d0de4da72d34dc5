package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.dataengine.interfaces.future.ISqlDataSink;
import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * Default adapter from <code>ISqlDataSink&lt;Short/></code> to
 * <code>UnsignedTinyIntJDBCDataSink</code>. <br>
 * Note: The wrapped <code>ISqlDataSink</code> should conform to the Data Engine
 * specification for this type, such as accepting a particular range and
 * particular objects for certain SQL types.
 * <p>
 * This adapter class bypasses unnecessary conversions that are normally
 * associated with ISqlDataSink.
 */
public class UnsignedTinyIntJDBCDataSinkAdapter extends UnsignedTinyIntJDBCDataSink {
    private final ISqlDataSink m_wrapped;
    private static final short s_maxUnsignedTinyIntValue = (1 << 8) - 1;

    public UnsignedTinyIntJDBCDataSinkAdapter(final ISqlDataSink wrapped, IWarningListener warningListener) {
        super(warningListener);
        if (null == (m_wrapped = wrapped)) {
            throw null;
        }
    }

    protected final ISqlDataSink getWrapped() {
        return m_wrapped;
    }

    @Override
    protected void doSet(Short val) throws ErrorException {
        assert (val == null || (val >= 0 && val <= s_maxUnsignedTinyIntValue));
        try {
            m_wrapped.set(val);
        } catch (IncorrectTypeException e) {
            throw new RuntimeException("Should never happen!", e);
        } catch (ConversionFailed e) {
            throw new RuntimeException("Should never happen!", e);
        }
    }
}
