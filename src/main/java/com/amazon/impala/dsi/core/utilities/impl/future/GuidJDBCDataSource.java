/*
 * Provides a UUID source whose get is left to subclasses. getString renders the UUID as text, and
 * supportsConversionToRegisteredType decides which registered output types the value can be read
 * as.
 */
package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.dataengine.interfaces.future.IJDBCExecution;
import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.SQLException;
import java.util.UUID;

public abstract class GuidJDBCDataSource extends ConvertingJDBCDataSource {

    public GuidJDBCDataSource(IWarningListener listener) {
        super(listener);
    }

    @Override
    public abstract UUID get() throws ErrorException;

    @Override
    public String getString()
            throws ErrorException, IncorrectTypeException, ConversionFailed,
                SQLException {
        UUID value = get();
        if (value == null) {
            return null;
        }
        // UUID.toString gives the 36-character hyphenated form, such as
        // 123e4567-e89b-12d3-a456-426614174000.
        return value.toString();
    }

    @Override
    protected boolean supportsConversionToRegisteredType(
            IJDBCExecution.OutputParameterRegistration registration) {
        int type = getSqlTypeFromRegistration(registration);
        // Two listed codes are accepted outright; any other code is accepted only when isCharType
        // reports a character type.
        switch (type) {
        case -11:
        case 2000:
            return true;
        default:
            return isCharType(type);
        }
    }
}
