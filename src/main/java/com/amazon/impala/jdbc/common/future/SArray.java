package com.amazon.impala.jdbc.common.future;

import com.amazon.impala.dsi.dataengine.interfaces.IArray;
import com.amazon.impala.jdbc.common.BaseForwardResultSet;
import com.amazon.impala.jdbc.common.SConnection;
import com.amazon.impala.jdbc.interfaces.IJDBCObjectFactory;
import com.amazon.impala.jdbc.interfaces.IResultSetParent;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.IWarningListener;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Statement specific implementation of Java interface Sql Array.
 */
public class SArray extends com.amazon.impala.jdbc.common.SArray implements IResultSetParent
{
    private final SConnection m_parentConnection;

    public SArray(
        IArray sDSIArray,
        SConnection parentConnection,
        ILogger logger,
        IWarningListener warningListener)
    {
        super(sDSIArray, parentConnection.getDSIConnection(), logger, warningListener);

        m_parentConnection = parentConnection;
    }

    //--------------------------------------------------------------------------
    // Protected Methods

    /**
     * Create a new result set.
     *
     * @param index
     *        The index number.
     * @param size
     *        The size.
     *
     * @return The ResultSet.
     *
     * @throws SQLException
     *         Thrown if there is an error creating the result set.
     */
    @Override
    protected ResultSet createResultSet(
        long index,
        int size) throws SQLException
    {
        if (index <= 0) throw new IndexOutOfBoundsException(Long.toString(index));
        // Arrays have indexes starting from 1
        ResultSet ret = getObjectFactory().newResultSet(
            this, getDSIArray().createResultSet(index - 1, size), false, getLogger());
        if (ret instanceof BaseForwardResultSet)
            ((BaseForwardResultSet)ret).initializeColumnsIfNeeded();

        return ret;
    }

    @Override
    public void onResultSetClosed(ResultSet rs) throws SQLException {
        // do nothing
    }

    @Override
    public String getCursorName(ResultSet rs) throws SQLException {
        // cursor name not supported
        return null;
    }

    @Override
    public SConnection getJDBCConnection() {
       return m_parentConnection;
    }

    @Override
    public IJDBCObjectFactory getObjectFactory() {
        return m_parentConnection.getJDBCObjectFactory();
    }
}
