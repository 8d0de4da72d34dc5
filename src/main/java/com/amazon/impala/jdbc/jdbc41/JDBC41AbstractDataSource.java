package com.amazon.impala.jdbc.jdbc41;

import com.amazon.impala.exceptions.JDBCMessageKey;
import com.amazon.impala.jdbc.common.AbstractDataSource;
import com.amazon.impala.jdbc.common.JDBCObjectFactory;

import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

/**
 * Abstract Data Source implementation
 */
public abstract class JDBC41AbstractDataSource extends AbstractDataSource
{
    /**
     * Every object created through this data source comes from the JDBC 4.1 factory.
     */
    @Override
    protected JDBCObjectFactory createJDBCObjectFactory()
    {
        return new JDBC41ObjectFactory();
    }

    /**
     * <p>
     * JDBC 4.1 declares java.util.logging.Logger as the return type for
     * CommonDataSource.getParentLogger. Since java.util.logging is not used,
     * this version of AbstractDataSource always throws a
     * SQLFeatureNotSupportedException when getParentLogger is invoked.
     * </p>
     */
    @SuppressWarnings("javadoc")
    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        // Always throws; SQLState comes from DRIVER_NOT_CAPABLE with vendor code 10220.
        throw new SQLFeatureNotSupportedException("Since java.util.logging is not used, " 
                                                  + "this method is not supported. Please refer to"
                                                  + "the javadoc of this method for more information. ",
                                                  JDBCMessageKey.DRIVER_NOT_CAPABLE.getSQLState(),10220);
    }
}
