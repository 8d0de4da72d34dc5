package com.amazon.impala.jdbc.jdbc41.future;

import com.amazon.impala.dsi.dataengine.interfaces.future.IResultSet;
import com.amazon.impala.jdbc.common.SResultSetMetaData;
import com.amazon.impala.jdbc.common.future.SUpdatableForwardResultSet;
import com.amazon.impala.jdbc.interfaces.IResultSetParent;
import com.amazon.impala.jdbc.jdbc41.S41ResultSetMetaData;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.utilities.JDBCVersion;

import java.sql.SQLException;

/**
 * JDBC 4.1 implementation of the SUpdatableForwardResultSet interface.
 */
public class S41UpdatableForwardResultSet extends SUpdatableForwardResultSet
{
    /**
     * Creates a new S41UpdatableForwardResultSet object.
     * @param parentStatement - The parent JDBC statement.
     * @param resultSet - The corresponding DSI result set.
     */
    public S41UpdatableForwardResultSet(IResultSetParent parentStatement, IResultSet resultSet, ILogger logger)
    throws SQLException
    {
        // The public constructor fixes the version at JDBC41. Later JDBC levels pass their own
        // version through the protected constructor.
        this(parentStatement, resultSet, logger, JDBCVersion.JDBC41);
    }

    /**
     * Creates a new S41UpdatableForwardResultSet object.
     * @param parentStatement - The parent JDBC statement.
     * @param resultSet - The corresponding DSI result set.
     * @param jdbcVersion - The version of JDBC supported.
     */
    protected S41UpdatableForwardResultSet(IResultSetParent parentStatement, IResultSet resultSet,
                                           ILogger logger, JDBCVersion jdbcVersion) throws SQLException
    {
        super(parentStatement, resultSet, logger);
        // This is set only after the base constructor has finished, so the base constructor cannot
        // observe this version.
        m_jdbcVersion = jdbcVersion;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected SResultSetMetaData createResultSetMetadata()
    {
        // The metadata object is the JDBC 4.1 class, built from this result set's own columns.
        return new S41ResultSetMetaData(getResultSetColumns(), getLogger(), getWarningListener());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException
    {
        LogUtilities.logFunctionEntranceOneLongOneObj(m_logger, columnIndex, type);
        // Typed retrieval goes to the static helper on S41ForwardResultSet. Forward-only and
        // updatable result sets therefore share one conversion path.
        return S41ForwardResultSet.getObject(this, columnIndex, type);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException
    {
        LogUtilities.logFunctionEntranceTwoObj(m_logger, columnLabel, type);
        // This is the label-based counterpart of the index overload and uses the same shared
        // helper.
        return S41ForwardResultSet.getObject(this, columnLabel, type);
    }

}
