package com.amazon.impala.impala.common;

import com.amazon.impala.impala.core.ImpalaJDBCDriver;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * The data layer driver of the JDBC 4.2 entry points (jdbc.Driver and jdbc.DataSource), loaded by class name.
 */
public class ImpalaJDBC42Driver extends ImpalaJDBCDriver
{
    /**
     * Constructor.
     *
     * @throws ErrorException if the driver's default properties or messages cannot be set.
     */
    public ImpalaJDBC42Driver() throws ErrorException
    {
        super();
    }
}
