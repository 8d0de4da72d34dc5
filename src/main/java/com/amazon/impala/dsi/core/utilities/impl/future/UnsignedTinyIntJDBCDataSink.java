/*
 * Accepts a value from any JDBC setter, converts it to an unsigned 8-bit number held in a Short,
 * and hands it to the subclass through doSet. Each numeric setter follows one pattern: convert
 * with a NonTrivialJDBCConversions helper that reports to the listener from getAndClearListener(),
 * consult conversionSuccessful(), pass a failure to handleConversionResult, then call doSet with
 * the converted value. Nulls go either to doSet(null) or, for the reference-typed setters, to
 * setNull with a matching SQL type code.
 */
package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.core.utilities.future.NonTrivialJDBCConversions;
import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

public abstract class UnsignedTinyIntJDBCDataSink extends NumberJDBCDataSink<Short> {
    public UnsignedTinyIntJDBCDataSink(IWarningListener warningListener) {
        super(warningListener);
    }

    @Override
    protected abstract void doSet(Short val) throws ErrorException;

    @Override
    public void set(Object val) throws IncorrectTypeException, ErrorException, ConversionFailed {
        // A null object is passed on as null without any conversion.
        if (val == null) {
            doSet(null);
        } else {
            // Any object is first normalised to BigDecimal and then narrowed by toUInt8; unlike
            // the typed setters, this path calls handleConversionResult whether or not the
            // conversion succeeded.
            final BigDecimal bd = NonTrivialJDBCConversions.objectToBigDecimal(val,
                    null, getAndClearListener());
            short s = NonTrivialJDBCConversions.DecimalConverter.toUInt8(bd, getAndClearListener());
            handleConversionResult(val, "set");
            doSet(Short.valueOf(s));
        }
    }

    @Override
    public void setByte(byte val) throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException {
        short err = NonTrivialJDBCConversions.LongConverter.toUInt8(val, getAndClearListener());
        // handleConversionResult runs only after a failed conversion; if it returns, doSet still
        // receives whatever value the converter produced.
        if (!conversionSuccessful()) {
            handleConversionResult(val, "setByte");
        }
        doSet(err);
    }

    @Override
    public void setShort(short val) throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException {
        short err = NonTrivialJDBCConversions.LongConverter.toUInt8(val, getAndClearListener());
        if (!conversionSuccessful()) {
            handleConversionResult(val, "setShort");
        }
        doSet(err);
    }

    @Override
    public void setInt(int val) throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException {
        short err = NonTrivialJDBCConversions.LongConverter.toUInt8(val, getAndClearListener());
        if (!conversionSuccessful()) {
            handleConversionResult(val, "setInt");
        }
        doSet(err);
    }

    @Override
    public void setLong(long val) throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException {
        short err = NonTrivialJDBCConversions.LongConverter.toUInt8(val, getAndClearListener());
        if (!conversionSuccessful()) {
            handleConversionResult(val, "setLong");
        }
        doSet(err);
    }

    @Override
    public void setFloat(float val) throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException {
        // Floating inputs use the double converter, so fractional values such as 3.7 are left to
        // that converter's handling and reporting.
        short err = NonTrivialJDBCConversions.DoubleConverter.toUInt8(val, getAndClearListener());
        if (!conversionSuccessful()) {
            handleConversionResult(val, "setFloat");
        }
        doSet(err);
    }

    @Override
    public void setDouble(double val) throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException {
        short err = NonTrivialJDBCConversions.DoubleConverter.toUInt8(val, getAndClearListener());
        if (!conversionSuccessful()) {
            handleConversionResult(val, "setDouble");
        }
        doSet(err);
    }

    @Override
    public void setBigDecimal(BigDecimal val) throws IncorrectTypeException, ConversionFailed, SQLException,
            ErrorException {
        if (val == null) {
            // A null reference carries no number, so it becomes a SQL null tagged with the type
            // code of the argument's JDBC type.
            setNull(Types.DECIMAL);
        } else {
            short err = NonTrivialJDBCConversions.DecimalConverter.toUInt8(val, getAndClearListener());
            if (!conversionSuccessful()) {
                handleConversionResult(val, "setBigDecimal");
            }

            doSet(err);
        }
    }

    @Override
    public void setString(String val) throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException {
        if (val == null) {
            setNull(Types.CHAR);
        } else {
            final String v = val.trim();
            // An integer in short range, such as " 42 " after trimming, takes the setShort path.
            // Text like "4.2" or "70000" makes parseShort throw and is parsed as a BigDecimal
            // instead, with any failure reported against the trimmed string.
            try {
                setShort(Short.parseShort(v));
            } catch (final NumberFormatException ex) {
                final BigDecimal bd = NonTrivialJDBCConversions.stringToBigDecimal(v);
                short err = NonTrivialJDBCConversions.DecimalConverter.toUInt8(bd, getAndClearListener());
                if (!conversionSuccessful()) {
                    handleConversionResult(v, "setString");
                }

                doSet(err);
            }
        }
    }
}
