/*
 * Accepts values from many JDBC setter types and funnels each one into doSet as a Float. The
 * integer setters and setDouble go through setFloat, setBigDecimal goes through setDouble, and
 * setString parses text. setBigDecimal and setString route a null to setNull with a type code,
 * while set(Object) passes null straight to doSet.
 */
package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

public abstract class FloatJDBCDataSink extends NumberJDBCDataSink<Float> {

    public FloatJDBCDataSink(IWarningListener listener) {
        super(listener);
    }

    @Override
    public void set(Object value)
            throws IncorrectTypeException, ErrorException {
        // ConversionFailed from doSet becomes an unchecked RuntimeException here because
        // set(Object) does not declare it.
        try {
            if (value == null || value instanceof Float) {
                doSet((Float)value);
            } else if (value instanceof Number) {
                doSet(((Number)value).floatValue());
            } else {
                throw new IncorrectTypeException();
            }
        } catch (ConversionFailed e) {
            // Should never happen
            throw new RuntimeException("Should never happen!", e);
        }
    }

    @Override
    public void setByte(byte value)
            throws IncorrectTypeException, ConversionFailed, SQLException,
                ErrorException {
        // A byte or a short widens to float exactly.
        setFloat(value);
    }

    @Override
    public void setShort(short value)
            throws IncorrectTypeException, ConversionFailed, SQLException,
                ErrorException {
        setFloat(value);
    }

    @Override
    public void setInt(int value)
            throws IncorrectTypeException, ConversionFailed, SQLException,
                ErrorException {
        // An int wider than 24 significant bits is rounded, so 16777217 is stored as 16777216.0f.
        setFloat(value);
    }

    @Override
    public void setLong(long value)
            throws IncorrectTypeException, ConversionFailed, SQLException,
                ErrorException {
        setFloat(value);
    }

    @Override
    public void setFloat(float value)
            throws IncorrectTypeException, ConversionFailed, SQLException,
                 ErrorException {
        doSet(value);
    }

    @Override
    public void setDouble(double value)
            throws IncorrectTypeException, ConversionFailed, SQLException,
                 ErrorException {
        // The cast rounds to the nearest float, and values beyond the float range become infinity:
        // 1e40 gives Float.POSITIVE_INFINITY.
        setFloat((float)value);
    }

    @Override
    public void setBigDecimal(BigDecimal value)
            throws IncorrectTypeException, ConversionFailed, SQLException,
                ErrorException {
        if (value == null) {
            setNull(Types.DECIMAL);
        } else {
            // floatValue already narrows to float; setDouble then widens that value and casts it
            // back, which leaves the float unchanged.
            setDouble(value.floatValue());
        }
    }

    @Override
    public void setString(String value)
            throws IncorrectTypeException, ConversionFailed, SQLException,
                ErrorException {
        if (value == null) {
            // Types.CHAR is passed as the type of the null.
            setNull(Types.CHAR);
        } else {
            try {
                // Surrounding whitespace is trimmed first, so " 2.5 " stores 2.5f. Text that does
                // not parse, such as "abc", raises ConversionFailed rather than
                // NumberFormatException.
                setFloat(Float.parseFloat(value.trim()));
            } catch (NumberFormatException e) {
                throw new ConversionFailed(e);
            }
        }
    }
}
