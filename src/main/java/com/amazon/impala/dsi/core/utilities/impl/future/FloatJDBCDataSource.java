/*
 * Supplies every JDBC getter for a float value read through the abstract getFloat. Subclasses
 * provide getFloat and its null flag, and the other getters derive from it. The integer getters
 * pass the value and a freshly cleared listener to NonTrivialJDBCConversions.DoubleConverter, and
 * handleConversionResult then reads the listener status that conversion left. NULL arrives as a 0
 * from getFloat together with wasNull, and get, getString and getBigDecimal turn that back into
 * null.
 */
package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.core.utilities.future.NonTrivialJDBCConversions;
import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.sql.SQLException;

public abstract class FloatJDBCDataSource extends NumericJDBCDataSource {

    public FloatJDBCDataSource(IWarningListener listener) {
        super(listener);
    }

    /**
     * Acts only on the FRACTIONAL_TRUNCATION and OVERFLOW statuses; any other status falls through
     * with no action. It must run after the converter call that received getAndClearListener,
     * because it reads the status that call produced.
     */
    protected final void handleConversionResult(float value, String operation)
            throws ConversionFailed {
        switch (getListener().getStatus()) {
        case FRACTIONAL_TRUNCATION:
            onFractionalTruncation(value, 0, operation);
            break;

        case OVERFLOW:
            onOverflow(value, operation);
            break;
        }
    }

    @Override
    public Float get() throws ErrorException {
        try {
            float value = getFloat();
            // wasNull is checked only for a 0, because getFloat returns 0 for NULL; a non-zero
            // value is never null.
            if (value == 0 && wasNull()) {
                return null;
            }
            return value;
        } catch (ErrorException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getString()
            throws ErrorException, IncorrectTypeException, ConversionFailed,
                   SQLException {
        float value = getFloat();
        if (value == 0 && wasNull()) {
            return null;
        }
        // Float.toString yields text such as "1.5", or "1.0E10" for large values.
        return Float.toString(value);
    }

    @Override
    public boolean getBoolean()
            throws ErrorException, IncorrectTypeException, ConversionFailed,
                SQLException {
        // Any non-zero value, NaN included, gives true; NULL reads as 0 and gives false.
        return getFloat() != 0;
    }

    @Override
    public byte getByte()
            throws ErrorException, IncorrectTypeException, ConversionFailed,
                SQLException {
        float value = getFloat();
        // The converter receives the value widened to double, along with the cleared listener.
        byte result = NonTrivialJDBCConversions.DoubleConverter.toByte(value, getAndClearListener());
        handleConversionResult(value, "getByte");
        return result;
    }

    @Override
    public short getShort()
            throws ErrorException, IncorrectTypeException, ConversionFailed,
                  SQLException {
        float value = getFloat();
        short result = NonTrivialJDBCConversions.DoubleConverter.toShort(value, getAndClearListener());
        handleConversionResult(value, "getShort");
        return result;
    }

    @Override
    public int getInt()
            throws ErrorException, IncorrectTypeException, ConversionFailed,
                SQLException {
        float value = getFloat();
        int result = NonTrivialJDBCConversions.DoubleConverter.toInt(value, getAndClearListener());
        handleConversionResult(value, "getInt");
        return result;
    }

    @Override
    public long getLong()
            throws ErrorException, IncorrectTypeException, ConversionFailed,
                SQLException {
        float value = getFloat();
        long result = NonTrivialJDBCConversions.DoubleConverter.toLong(value, getAndClearListener());
        handleConversionResult(value, "getLong");
        return result;
    }

    @Override
    public abstract float getFloat()
            throws ErrorException, SQLException;

    @Override
    public double getDouble()
            throws ErrorException, IncorrectTypeException, ConversionFailed,
                SQLException {
        // The widening is exact but exposes the binary value: 0.1f is returned as
        // 0.10000000149011612.
        return getFloat();
    }

    @Override
    public BigDecimal getBigDecimal()
            throws ErrorException, IncorrectTypeException, ConversionFailed,
                   SQLException {
        float value = getFloat();
        if (value == 0 && wasNull()) {
            return null;
        }
        // Building from Float.toString keeps the short decimal form, so 0.1f gives BigDecimal 0.1
        // rather than its exact binary expansion. NaN or infinity makes the BigDecimal constructor
        // throw NumberFormatException.
        return new BigDecimal(Float.toString(value));
    }
}
