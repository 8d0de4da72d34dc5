/*
 * Stores UUID values into a target through the abstract doSet. set takes a UUID object, setString
 * parses text into a UUID, and setNull stores a null for a fixed set of type codes. Other inputs
 * raise IncorrectTypeException or ConversionFailed.
 */
package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.SQLException;
import java.sql.Types;
import java.util.UUID;

public abstract class GuidJDBCDataSink extends ConvertingJDBCDataSink {

    public GuidJDBCDataSink(IWarningListener listener) {
        super(listener);
    }

    protected abstract void doSet(UUID value) throws ErrorException;

    @Override
    public void set(Object value)
            throws IncorrectTypeException, ErrorException {
        if (value == null || value instanceof UUID) {
            doSet((UUID)value);
        } else {
            throw new IncorrectTypeException();
        }
    }

    @Override
    public void setNull(final int type)
            throws IncorrectTypeException, ConversionFailed, SQLException,
                ErrorException {
        // Only the listed type codes accept a null; any other code raises IncorrectTypeException.
        // Types.CHAR, which setString uses, is among them.
        switch (type) {
        case -11:
        case -10:
        case -9:
        case -8:
        case -1:
        case 0:
        case 1:
        case 12:
        case 2000:
            doSet((UUID)null);
            break;

        default:
            throw new IncorrectTypeException();
        }
    }

    @Override
    public void setString(String value)
            throws IncorrectTypeException, ConversionFailed, SQLException,
                ErrorException {
        if (value == null) {
            setNull(Types.CHAR);
        } else {
            try {
                // The text is not trimmed. A string that UUID.fromString rejects, such as "abc",
                // raises ConversionFailed.
                doSet(UUID.fromString(value));
            } catch (IllegalArgumentException e) {
                throw new ConversionFailed(e);
            }
        }
    }
}
