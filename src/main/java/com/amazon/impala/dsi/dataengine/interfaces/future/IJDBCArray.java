/*
 * Extends a JDBC Array so it also exposes its DSI IArray.
 */
package com.amazon.impala.dsi.dataengine.interfaces.future;

import com.amazon.impala.dsi.dataengine.interfaces.IArray;

import java.sql.Array;

public interface IJDBCArray extends Array {
    public IArray getDSIArray();
}
