/*
 * Builds JDBC 4.1 prepared statements on top of the common prepared statement base. The
 * constructor tags the version, createResultSet wraps DSI results in S41 result set classes, and
 * the metadata getters build S41 metadata objects lazily and cache them. Result set metadata is
 * read from the first execution result held by the query executor, so it is only available when
 * that first result is a result set. Every public method logs its entry, checks that the statement
 * is open and turns any exception into a SQLException through ExceptionConverter.
 */
package com.amazon.impala.jdbc.jdbc41;

import com.amazon.impala.dsi.core.interfaces.IStatement;
import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.dataengine.interfaces.IResultSet;
import com.amazon.impala.dsi.dataengine.utilities.ExecutionResult;
import com.amazon.impala.dsi.dataengine.utilities.ExecutionResultType;
import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.jdbc.common.SConnection;
import com.amazon.impala.jdbc.common.SPreparedStatement;
import com.amazon.impala.jdbc.common.SResultSetMetaData;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.utilities.JDBCVersion;

import java.sql.ParameterMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * JDBC 4.1 specific implementation of PreparedStatement.
 */
@SuppressWarnings("unused")
public class S41PreparedStatement extends SPreparedStatement {
    /**
     * Constructs an S41PreparedStatement.
     *
     * @param prepareStmtSQL
     *        the statement to be sent to the server for preparing.
     * @param statement
     *        the underlying DSI statement.
     * @param connection
     *        the connection from which the result set originates.
     * @param fetchSize
     *        default result set fetch size.
     * @throws SQLException
     *         if an error occurs in the constructor of base class.
     */
    public S41PreparedStatement(
        final String prepareStmtSQL,
        final IStatement statement,
        final SConnection connection,
        final int fetchSize) throws SQLException {
        // The base constructor runs first with the SQL, DSI statement, connection and default
        // fetch size; only afterwards is the version field overwritten to mark this object as JDBC
        // 4.1.
        super(prepareStmtSQL, statement, connection, fetchSize);
        m_jdbcVersion = JDBCVersion.JDBC41;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Overriding public methods.
    // /////////////////////////////////////////////////////////////////////////

    @Override
    protected ResultSet createResultSet(
        final IResultSet dsiResultSet,
        final boolean updatable,
        final int fetchSize) throws SQLException {
        ResultSet rs;
        // Updatable requests get the updatable forward-only class and all others get
        // S41ForwardResultSet, with this statement as parent in both cases.
        if (updatable) {
            rs = new S41UpdatableForwardResultSet(this, dsiResultSet, getLogger());
        } else {
            rs = new S41ForwardResultSet(this, dsiResultSet, getLogger());
        }
        // The fetch size is applied after construction, so both branches share the caller's value.
        rs.setFetchSize(fetchSize);
        return rs;
    }

    @Override
    public synchronized ResultSetMetaData getMetaData() throws SQLException {
        try {
            LogUtilities.logFunctionEntrance(getLogger());

            //check if the statement is open.
            checkIfOpen();

            // Metadata is built once and then cached. A null cache makes the next call try again,
            // as happens when the first result is not a result set or has no columns.
            if (null == getResultSetMetaData()) {
                Iterator resultItr = getQueryExecutor().getResults().getResultItr();
                if (resultItr.hasNext()) {
                    ExecutionResult curResult = (ExecutionResult) resultItr.next();
                    // Only a RESULT_SET result yields metadata; for any other type nothing is
                    // cached and the method returns the still-null cached value.
                    if (ExecutionResultType.RESULT_SET == curResult.getType()) {
                        setResultSetMetadata(createResultSetMetaData((IResultSet) curResult.getResult()));
                    }
                } else {
                    // Having no execution results at all also yields null rather than an error.
                    return null;
                }
            }
            return getResultSetMetaData();
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, getWarningListener(), getLogger());
        }
    }

    @Override
    protected SResultSetMetaData createResultSetMetaData(final IResultSet resultSet) throws SQLException {
        try {
            ArrayList<? extends IColumn> columns = resultSet.getSelectColumns();
            // A result set that reports no select columns produces null metadata instead of an
            // empty object.
            if (null == columns) {
                return null;
            }

            S41ResultSetMetaData rsMetaData = new S41ResultSetMetaData(columns, getLogger(), getWarningListener());
            return rsMetaData;
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, getWarningListener(), getLogger());
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see java.sql.PreparedStatement#getParameterMetaData()
     */
    @Override
    public synchronized ParameterMetaData getParameterMetaData() throws SQLException {
        try {
            LogUtilities.logFunctionEntrance(getLogger());

            //check if the statement is open.
            checkIfOpen();

            // Parameter metadata is created from the base class's parameter list on the first
            // request and reused afterwards.
            if (null == getOpenParamMetaData()) {
                Object meta = null;
                setOpenParamMetaData(
                    new S41ParameterMetaData(getParameterMetadataList(), getLogger(), getWarningListener()));
            }

            return getOpenParamMetaData();
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, getWarningListener(), getLogger());
        }
    }

    @Override
    public void closeOnCompletion() throws SQLException {
        try {
            LogUtilities.logFunctionEntrance(getLogger());

            // Checks if this Statement is open.
            checkIfOpen();

            // Setting the flag is all this method does, so calling it twice leaves it true.
            m_closeOnCompletion = true;
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, getWarningListener(), getLogger());
        }
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException {
        try {
            LogUtilities.logFunctionEntrance(getLogger());

            // Checks if this Statement is open.
            checkIfOpen();

            return m_closeOnCompletion;
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, getWarningListener(), getLogger());
        }
    }

}
