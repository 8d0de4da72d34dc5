/*
 * Specializes the common driver for JDBC 4.1. It supplies a JDBC41ObjectFactory as its object
 * factory and refuses getParentLogger. In initializeDriver it registers itself with DriverManager
 * and records success in the shared s_isInitialized flag.
 */
package com.amazon.impala.jdbc.jdbc41;

import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.exceptions.JDBCMessageKey;
import com.amazon.impala.jdbc.common.AbstractDriver;
import com.amazon.impala.jdbc.common.JDBCObjectFactory;
import com.amazon.impala.support.exceptions.ExceptionType;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

/** Impala Driver implementation. */
abstract public class JDBC41AbstractDriver extends AbstractDriver
{
    @Override
    protected JDBCObjectFactory createJDBCObjectFactory()
    {
        // JDBC41ObjectFactory's constructor is protected; this call compiles because both classes
        // share a package.
        return new JDBC41ObjectFactory();
    }

    // ///////////////////////////////////////////////////////////////////////////
    // java.sql.Driver interface
    // ///////////////////////////////////////////////////////////////////////////

    /**
     * @see java.sql.Driver#getParentLogger()
     */
    @SuppressWarnings("javadoc")
    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {

        // Always throws. The SQLState comes from DRIVER_NOT_CAPABLE, and 10220 is passed as the
        // vendor error code.
        throw new SQLFeatureNotSupportedException("Since java.util.logging is not used," 
                                                  + " so this method is not supported. Please refer to"
                                                  + "the javadoc of this method for more information.",
                                                  JDBCMessageKey.DRIVER_NOT_CAPABLE.getSQLState(),10220);
    }

    // ///////////////////////////////////////////////////////////////////////////
    // com.amazon.impala.jdbc.common.AbstractDriver
    // ///////////////////////////////////////////////////////////////////////////

    /**
     * Registers this driver with the DriverManager.
     * 
     * @throws SQLException
     *             if unable to register the driver.
     */
    @Override
    public void initializeDriver() throws SQLException
    {
        try
        {
            // Once registered, this instance is among the drivers DriverManager consults for
            // connection requests.
            DriverManager.registerDriver(this);
            // This is set only after registration succeeds, so a failed registration leaves
            // s_isInitialized unchanged.
            s_isInitialized = true;
        }
        catch (SQLException ex)
        {
            // The caught exception is not passed on. Callers instead see a general HY000 error
            // with a fixed message, native code 0 and the default exception type.
            throw ExceptionConverter
                .getInstance()
                .toSQLException(
                                "HY000",
                                "A database access error occurred while registering the driver",
                                0,
                                ExceptionType.DEFAULT);
        }
    }
}
