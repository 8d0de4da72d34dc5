package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.dataengine.interfaces.future.ISqlDataSource;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.SQLException;

/**
 * Default adapter from <code>ISqlDataSource&lt;Short/></code> to
 * <code>UnsignedTinyIntJDBCDataSource</code>. <br>
 * Note: The wrapped <code>ISqlDataSource</code> should conform to the Data
 * Engine specification for this type, such as expecting a particular range and
 * returning particular objects for certain SQL types.
 * <p>
 * This adapter class bypasses unnecessary conversions that are normally
 * associated with ISqlDataSource.
 */
public class UnsignedTinyIntJDBCDataSourceAdapter extends UnsignedTinyIntJDBCDataSource {
    private static final short TWO_TO_8 = 1 << 8;
    private final ISqlDataSource m_wrapped;

    public UnsignedTinyIntJDBCDataSourceAdapter(final ISqlDataSource wrapped, IWarningListener warningListener) {
        super(warningListener);
        if (null == (m_wrapped = wrapped)) {
            throw null;
        }
    }

    protected final ISqlDataSource getWrapped() {
        return m_wrapped;
    }

    @Override
    public short getShort() throws ErrorException, SQLException {
        final Short val = (Short) m_wrapped.get();
        if (val == null) {
            setWasNull(true);
            return 0;
        } else {
            assert val >= 0;
            assert val <= TWO_TO_8;
            setWasNull(false);
            return val;
        }
    }
}
