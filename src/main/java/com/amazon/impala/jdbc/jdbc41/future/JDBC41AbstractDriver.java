/*
 * Abstract JDBC 4.1 driver base; createIJDBCObjectFactory returns a new JDBC41ObjectFactory on
 * every call.
 */
package com.amazon.impala.jdbc.jdbc41.future;

import com.amazon.impala.jdbc.common.AbstractDriver;
import com.amazon.impala.jdbc.interfaces.IJDBCObjectFactory;

/**
 * Base Driver class for Impala JDBC 4.1.
 */
@SuppressWarnings("WeakerAccess, unused")
public abstract class JDBC41AbstractDriver extends AbstractDriver {

    @Override
    protected IJDBCObjectFactory createIJDBCObjectFactory() {
        return new JDBC41ObjectFactory();
    }

}
