/*
 * Abstract data source for the JDBC 4.1 driver; its only addition to the common base is supplying
 * a fresh JDBC41ObjectFactory.
 */
package com.amazon.impala.jdbc.jdbc41.future;

import com.amazon.impala.jdbc.common.AbstractDataSource;
import com.amazon.impala.jdbc.interfaces.IJDBCObjectFactory;

/**
 * Base DataSource class for Impala JDBC 4.1.
 */
@SuppressWarnings("WeakerAccess, unused")
public abstract class JDBC41AbstractDataSource extends AbstractDataSource {
    @Override
    protected IJDBCObjectFactory createIJDBCObjectFactory() {
        return new JDBC41ObjectFactory();
    }
}
