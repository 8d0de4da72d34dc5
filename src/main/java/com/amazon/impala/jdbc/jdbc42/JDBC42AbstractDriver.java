package com.amazon.impala.jdbc.jdbc42;

import com.amazon.impala.jdbc.common.JDBCObjectFactory;
import com.amazon.impala.jdbc.jdbc41.JDBC41AbstractDriver;

public abstract class JDBC42AbstractDriver extends JDBC41AbstractDriver {
    /**
     * Create a JDBCObjectFactory instance for creating JDBC objects.
     *
     * @return JDBCObjectFactory A new factory instance
     */
    @Override
    protected JDBCObjectFactory createJDBCObjectFactory() {
        return new JDBC42ObjectFactory();
    }
}
