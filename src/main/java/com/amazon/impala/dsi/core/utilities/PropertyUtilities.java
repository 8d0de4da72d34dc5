package com.amazon.impala.dsi.core.utilities;

import com.amazon.impala.dsi.core.impl.DSIConnection;
import com.amazon.impala.dsi.core.interfaces.IConnection;

/**
 * Questions about the properties a connection has.
 */
public final class PropertyUtilities
{
    private PropertyUtilities()
    {
    }

    /**
     * Tells whether the connection has schemas: it does when it holds a current schema
     * (property DSIConnection.CONN_CURRENT_SCHEMA).
     *
     * @param connection The connection.
     * @return True if the connection supports schemas.
     */
    public static boolean hasSchemaSupport(IConnection connection)
    {
        return null != connection.getProperty(DSIConnection.CONN_CURRENT_SCHEMA);
    }
}
