package com.amazon.impala.jdbc.jdbc42.future;

import com.amazon.impala.dsi.dataengine.interfaces.future.IJDBCDataSink;
import com.amazon.impala.dsi.dataengine.interfaces.future.IResultSet;
import com.amazon.impala.dsi.dataengine.utilities.SqlTypeWrapper;
import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.dsi.exceptions.future.UnsupportedException;
import com.amazon.impala.jdbc.common.SResultSetMetaData;
import com.amazon.impala.jdbc.common.future.SUpdatableForwardResultSet;
import com.amazon.impala.jdbc.interfaces.IResultSetParent;
import com.amazon.impala.jdbc.jdbc41.future.S41UpdatableForwardResultSet;
import com.amazon.impala.jdbc.jdbc42.S42ResultSetMetaData;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;
import com.amazon.impala.utilities.JDBCVersion;

import java.sql.SQLException;
import java.sql.SQLType;

public class S42UpdatableForwardResultSet extends S41UpdatableForwardResultSet {

    public S42UpdatableForwardResultSet(IResultSetParent parent,
            IResultSet resultSet, ILogger logger) throws SQLException {
        this(parent, resultSet, logger, JDBCVersion.JDBC42);
    }

    public S42UpdatableForwardResultSet(IResultSetParent parent,
            IResultSet resultSet, ILogger logger, JDBCVersion jdbcVersion) throws SQLException {
        super(parent, resultSet, logger, jdbcVersion);
    }

    @Override
    protected SResultSetMetaData createResultSetMetadata()
    {
        return new S42ResultSetMetaData(getResultSetColumns(), getLogger(), getWarningListener());
    }

    /**
     * Updates the designated column with an <code>Object</code> value.
     * The updater methods are used to update column values in the
     * current row or the insert row.  The updater methods do not
     * update the underlying database; instead the <code>updateRow</code> or
     * <code>insertRow</code> methods are called to update the database.
     * @param columnIndex the first column is 1, the second 2, ...
     * @param x             the new column value
     * @param targetSqlType  the SQL type to be sent to the database
     */
    @Override
    public synchronized void updateObject(final int columnIndex, final Object x, final SQLType targetSqlType)
            throws SQLException
    {
        LogUtilities.logFunctionEntranceOneLong(m_logger, columnIndex);

        new Updater<Object>() {
            @Override
            protected void doUpdate(IJDBCDataSink iDataSink, SUpdatableForwardResultSet resultSet, Object x) throws ErrorException, IncorrectTypeException, SQLException, UnsupportedException, ConversionFailed {
                iDataSink.setObject(x, new SqlTypeWrapper(targetSqlType));
            }
        }.update(this, columnIndex, x);
    }

    /**
     * Updates the designated column with an <code>Object</code> value.
     * The updater methods are used to update column values in the
     * current row or the insert row.  The updater methods do not
     * update the underlying database; instead the <code>updateRow</code> or
     * <code>insertRow</code> methods are called to update the database.
     * @param columnIndex the first column is 1, the second 2, ...
     * @param x             the new column value
     * @param targetSqlType  the SQL type to be sent to the database
     * @param scale For <code>java.sql.Types.DECIMAL</code>
     * or <code>java.sql.Types.NUMERIC</code> types,
     * this is the number of digits after the decimal point.  For all other
     * types this value will be ignored. If scale is specified for <code>DOUBLE</code>,
     * <code>FLOAT</code> or <code>REAL</code>, the scale value will be ignored and
     * those values will round with an upper limit of 15 decimal digits of scale
     */
    @Override
    public synchronized void updateObject(final int columnIndex, final Object x, final SQLType targetSqlType, final int scale)
            throws SQLException
    {
        LogUtilities.logFunctionEntranceOneLong(m_logger, columnIndex);

        new Updater<Object>() {
            @Override
            protected void doUpdate(IJDBCDataSink iDataSink, SUpdatableForwardResultSet resultSet, Object x) throws ErrorException, IncorrectTypeException, SQLException, UnsupportedException, ConversionFailed {
                iDataSink.setObject(x, new SqlTypeWrapper(targetSqlType), scale);
            }
        }.update(this, columnIndex, x);
    }

    /**
     * Updates the designated column with an <code>Object</code> value.
     * The updater methods are used to update column values in the
     * current row or the insert row.  The updater methods do not
     * update the underlying database; instead the <code>updateRow</code> or
     * <code>insertRow</code> methods are called to update the database.
     *
     * @param columnLabel the name of the column
     * @param x the new column value
     * @param targetSqlType the SQL type to be sent to the database
     */
    @Override
    public synchronized void updateObject(final String columnLabel, final Object x, final SQLType targetSqlType)
            throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, columnLabel, x, targetSqlType);
        updateObject(findColumn(columnLabel), x, targetSqlType);
    }

    /**
     * Updates the designated column with an <code>Object</code> value.
     * The updater methods are used to update column values in the
     * current row or the insert row.  The updater methods do not
     * update the underlying database; instead the <code>updateRow</code> or
     * <code>insertRow</code> methods are called to update the database.
     *
     * @param columnLabel the name of the column
     * @param x the new column value
     * @param targetSqlType the SQL type to be sent to the database
     * @param scale For <code>java.sql.Types.DECIMAL</code>
     * or <code>java.sql.Types.NUMERIC</code> types,
     * this is the number of digits after the decimal point.  For all other
     * types this value will be ignored. If scale is specified for <code>DOUBLE</code>,
     * <code>FLOAT</code> or <code>REAL</code>, the scale value will be ignored and
     * those values will round with an upper limit of 15 decimal digits of scale
     */
    @Override
    public synchronized void updateObject(final String columnLabel, final Object x, final SQLType targetSqlType, final int scale)
            throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, columnLabel, x, targetSqlType, scale);
        updateObject(findColumn(columnLabel), x, targetSqlType, scale);
    }
}
