package com.amazon.impala.sqlengine.parser;

import com.amazon.impala.dsi.core.interfaces.IConnection;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * The limit checker that data engines extend: it accepts the generic parameter list style for
 * every function.
 */
public class DefaultLimitChecker implements IExtendedPTLimitChecker
{
    /**
     * Reads the limits that the connection sets. The default checker takes none from it.
     *
     * @param connection    The connection that the statement runs on.
     * @throws ErrorException If a limit can't be read.
     */
    public void initLimitCheckValues(IConnection connection) throws ErrorException
    {
        // No limit of this checker depends on the connection.
    }

    @Override
    public boolean checkScalarFnParamListStyle(
        SpecialCaseScalarFnParamList function,
        ScalarFnParamListStyle paramListStyle)
    {
        return ScalarFnParamListStyle.Generic == paramListStyle;
    }
}
