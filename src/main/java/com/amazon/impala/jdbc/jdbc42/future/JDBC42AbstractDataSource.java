package com.amazon.impala.jdbc.jdbc42.future;

import com.amazon.impala.jdbc.interfaces.IJDBCObjectFactory;
import com.amazon.impala.jdbc.jdbc41.future.JDBC41AbstractDataSource;

public abstract class JDBC42AbstractDataSource extends JDBC41AbstractDataSource {
    /**
     * Create an IJDBCObjectFactory instance for creating JDBC objects.
     *
     * @return IJDBCObjectFactory A new factory instance
     */
    @Override
    protected IJDBCObjectFactory createIJDBCObjectFactory() {
        return new JDBC42ObjectFactory();
    }
}
