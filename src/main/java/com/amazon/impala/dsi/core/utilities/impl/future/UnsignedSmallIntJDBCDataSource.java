/*
 * Exposes an unsigned 16-bit column value through the JDBC getters: a subclass supplies the raw
 * number in getInt, and every other getter reads it through getAndCheck and then widens, narrows
 * or boxes it. A null is signalled by getInt returning 0 while wasNull() is true, so the
 * object-returning getters turn that pair into null, while the primitive getters return 0 or
 * false.
 */
package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.sql.SQLException;

public abstract class UnsignedSmallIntJDBCDataSource extends NumericJDBCDataSource {
    private static final int TWO_TO_16 = 1 << 16;

    public UnsignedSmallIntJDBCDataSource(IWarningListener warningListener) {
        super(warningListener);
    }

    @Override
    public Integer get() throws ErrorException {
        // get() declares only ErrorException, so ErrorException passes through unchanged and any
        // other checked failure from getAndCheck, such as SQLException, is wrapped in a
        // RuntimeException.
        try {
            final int val = getAndCheck();
            return val == 0 && wasNull() ? null : val;
        } catch (ErrorException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public String getString() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException {
        int err = getAndCheck();
        return err == 0 && wasNull() ? null : Integer.toString(err);
    }

    @Override
    public boolean getBoolean() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException {
        return getAndCheck() != 0;
    }

    @Override
    public byte getByte() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException {
        final int result = getAndCheck();
        // Values above 127 go to onOverflow; the range has no negatives, so there is no lower
        // check. The narrowing cast keeps the low 8 bits, so 200 would become -56.
        if (result > Byte.MAX_VALUE) {
            onOverflow(result, "getByte");
        }
        return (byte) result;
    }

    @Override
    public short getShort() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException {
        final int result = getAndCheck();
        // Same pattern for short: 40000 exceeds 32767 and goes to onOverflow, and the cast alone
        // would give -25536.
        if (result > Short.MAX_VALUE) {
            onOverflow(result, "getShort");
        }
        return (short) result;
    }

    @Override
    public abstract int getInt() throws ErrorException, SQLException;

    protected final int getAndCheck() throws ErrorException, SQLException {
        // Single point where the value is fetched; with assertions enabled, it checks that the
        // subclass kept to the non-negative bounded range.
        int err = getInt();
        assert err >= 0 && err <= TWO_TO_16;
        return err;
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
    public double getDouble() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException {
        return getAndCheck();
    }

    @Override
    public BigDecimal getBigDecimal() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException {
        int err = getAndCheck();
        return err == 0 && wasNull() ? null : new BigDecimal(err);
    }

    @Override
    public Object getObject() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException {
        int err = getAndCheck();
        return err == 0 && wasNull() ? null : err;
    }
}
