package com.amazon.impala.jdbc.jdbc42;

import com.amazon.impala.dsi.core.impl.DSIDriverSingleton;
import com.amazon.impala.dsi.core.interfaces.IDriver;
import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.support.exceptions.ExceptionType;

import java.sql.DriverAction;

/**
 * Class to perform driver cleanup operations such as de-registering the driver for JDBC 4.2.
 */
public class S42DriverAction implements DriverAction {
    /**
     * Creates a new DriverAction to de-register the <code>Driver</code>.
     */
    public S42DriverAction() {}

    /**
     * De-registers the <code>Driver</code>.
     */
    @Override
    public void deregister() {
        // When no singleton instance exists, there is nothing to deregister.
        IDriver driverInstance = DSIDriverSingleton.getInstance();
        if (null != driverInstance) {
            try {
                driverInstance.deregister();
            } catch(Exception ex) {
                // DriverAction.deregister declares no checked exceptions, so a failure is not
                // propagated to the caller.
                ExceptionConverter.getInstance().toSQLException("HY000",
                        "An error occurred while de-registering the driver",
                        0,
                        ExceptionType.DEFAULT);
            }
        }
    }
}
