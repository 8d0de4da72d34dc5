package com.amazon.impala.jdbc.jdbc41.future;

import com.amazon.impala.dsi.dataengine.interfaces.future.IResultSet;
import com.amazon.impala.jdbc.common.SResultSetMetaData;
import com.amazon.impala.jdbc.common.future.SForwardResultSet;
import com.amazon.impala.jdbc.interfaces.IResultSetParent;
import com.amazon.impala.jdbc.jdbc41.S41ResultSetMetaData;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.utilities.JDBCVersion;

import java.sql.SQLException;

/**
 * S41ForwardResultSet is the implementation of JDBC 4.1 ResultSet for forward-only cursors.
 * <p>
 * ResultSet is the result set of an executed query.
 * <p>
 * <ResultSet> <Statement> <Connection>
 */
public class S41ForwardResultSet extends SForwardResultSet {

    /**
     * Constructs an S41ForwardResultSet.
     *
     * @param parent
     *        the DatabaseMetadata or Statement that is the parent of the result set
     * @param dsiResultSet
     *        result set from DSI
     * @param logger
     *        logger supplied by the parent
     * @throws SQLException
     *         if an error occurs in the constructor of base class.
     */
    public S41ForwardResultSet(
        final IResultSetParent parent,
        final IResultSet dsiResultSet,
        final ILogger logger) throws SQLException {
        this(parent, dsiResultSet, logger, JDBCVersion.JDBC41);
    }

    /**
     * Constructs an S41ForwardResultSet.
     *
     * @param parent
     *        the DatabaseMetadata or Statement that is the parent of the result set
     * @param dsiResultSet
     *        result set from DSI
     * @param logger
     *        logger supplied by the parent
     * @param jdbcVersion
     *        JDBC version
     * @throws SQLException
     *         if an error occurs in the constructor of base class.
     */
    protected S41ForwardResultSet(
        final IResultSetParent parent,
        final IResultSet dsiResultSet,
        final ILogger logger,
        JDBCVersion jdbcVersion) throws SQLException {
        super(parent, dsiResultSet, logger);
        m_jdbcVersion = jdbcVersion;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Overriding public methods from SForwardResultSet.
    // /////////////////////////////////////////////////////////////////////////

    @Override
    protected SResultSetMetaData createResultSetMetadata() {
        return new S41ResultSetMetaData(getResultSetColumns(), getLogger(), getWarningListener());
    }

    @Override
    public <T> T getObject(
        int columnIndex,
        Class<T> type) throws SQLException {
        LogUtilities.logFunctionEntranceOneLongOneObj(m_logger, columnIndex, type);

        return getObject(this, columnIndex, type);
    }

    @Override
    public <T> T getObject(
        String columnLabel,
        Class<T> type) throws SQLException {
        LogUtilities.logFunctionEntranceTwoObj(m_logger, columnLabel, type);

        return getObject(this, columnLabel, type);
    }

    /**
     * Get an object in the requested type from the result set using the given string column label.
     *
     * @param resultSet
     *        the result set to extract the object from
     * @param columnLabel
     *        the column label
     * @param type
     *        the Java type of the object
     * @param <T>
     *        the type of the object
     * @return Returns the object in the given type.
     * @throws SQLException
     *         if conversion can't be made
     */
    static <T> T getObject(
        SForwardResultSet resultSet,
        String columnLabel,
        Class<T> type) throws SQLException {
        return getObject(resultSet, resultSet.findColumn(columnLabel), type);
    }

    /**
     * Get an object in the requested type from the result set using the given integer column label.
     *
     * @param resultSet
     *        the result set to extract the object from
     * @param columnIndex
     *        the index of the column
     * @param type
     *        the Java type of the object
     * @param <T>
     *        the type of the object
     * @return Returns the object in the given type.
     * @throws SQLException
     *         if conversion can't be made
     */
    static <T> T getObject(
        SForwardResultSet resultSet,
        int columnIndex,
        Class<T> type) throws SQLException {
        return (T) s_objectGetterWithClass.get(resultSet, columnIndex, type);
    }

}
