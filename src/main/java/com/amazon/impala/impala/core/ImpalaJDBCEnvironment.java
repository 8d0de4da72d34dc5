/*
 * Environment that ImpalaJDBCDriver.createEnvironment builds; it logs entry to its methods and
 * gives each createConnection call a new ImpalaJDBCDSIConnection bound to this environment.
 */
package com.amazon.impala.impala.core;

import com.amazon.impala.dsi.core.impl.DSIEnvironment;
import com.amazon.impala.dsi.core.interfaces.IConnection;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;

public class ImpalaJDBCEnvironment extends DSIEnvironment
{

    protected ImpalaJDBCEnvironment(HiveJDBCCommonDriver driver) throws ErrorException
    {
        super(driver);

        LogUtilities.logFunctionEntrance(driver.getDriverLog(), driver);
    }

    @Override
    public void close()
    {
        // Only logs; close releases nothing held by this class itself.
        LogUtilities.logFunctionEntrance(getLog());

    }

    @Override
    public IConnection createConnection() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(getLog());

        return new ImpalaJDBCDSIConnection(this);
    }

}
