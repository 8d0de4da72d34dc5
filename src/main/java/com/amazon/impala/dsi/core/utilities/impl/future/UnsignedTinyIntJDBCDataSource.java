/*
 * Exposes an unsigned 8-bit column value through the JDBC getters: the subclass supplies it in
 * getShort, and the other getters read it through getAndCheck and then widen or box it. A 0 result
 * with wasNull() set means SQL null, which the object-returning getters map to null while the
 * primitive getters give 0 or false.
 */
package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.sql.SQLException;

public abstract class UnsignedTinyIntJDBCDataSource extends NumericJDBCDataSource {
    private static final short TWO_TO_8 = 1 << 8;

    public UnsignedTinyIntJDBCDataSource(IWarningListener warningListener) {
        super(warningListener);
    }

    @Override
    public Short get() throws ErrorException {
        try {
            // Checked exceptions other than ErrorException cannot leave get(), so they are
            // rethrown wrapped in a RuntimeException.
            final short val = getAndCheck();
            return val == 0 && wasNull() ? null : val;
        } catch (ErrorException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public String getString() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException {
        short err = getAndCheck();
        return err == 0 && wasNull() ? null : Short.toString(err);
    }

    @Override
    public boolean getBoolean() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException {
        return getAndCheck() != 0;
    }

    @Override
    public byte getByte() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException {
        final short result = getAndCheck();
        // Values from 128 upward exceed Byte.MAX_VALUE and go to onOverflow; the cast alone would
        // turn 200 into -56.
        if (result > Byte.MAX_VALUE) {
            onOverflow(result, "getByte");
        }
        return (byte) result;
    }

    @Override
    public abstract short getShort() throws ErrorException, SQLException;

    protected final short getAndCheck() throws ErrorException, SQLException {
        short err = getShort();
        // With assertions enabled, this checks that the subclass value is non-negative and no
        // larger than TWO_TO_8.
        assert err >= 0 && err <= TWO_TO_8;
        return err;
    }

    @Override
    public int getInt() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException {
        return getAndCheck();
    }

    @Override
    public long getLong() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException {
        return getAndCheck();
    }

    @Override
    public float getFloat() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException {
        return getAndCheck();
    }

    @Override
    public BigDecimal getBigDecimal() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException {
        short err = getAndCheck();
        return err == 0 && wasNull() ? null : BigDecimal.valueOf(err);
    }

    @Override
    public Object getObject() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException {
        short err = getAndCheck();
        // Boxes as Integer, while get() returns Short, so the two calls give different wrapper
        // types for the same value.
        return err == 0 && wasNull() ? null : Integer.valueOf(err);
    }
}
