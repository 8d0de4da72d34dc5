/*
 * Specializes the callable statement for JDBC 4.1. It builds S41 result sets, result-set metadata
 * and parameter metadata, and adds getObject by class, closeOnCompletion and reading output
 * parameters as arrays. Both metadata getters build their object on the first request and store it
 * through the superclass setters, so later calls reuse it. Most public methods log entry, reject a
 * closed statement via checkIfOpen, and route any exception through ExceptionConverter into a
 * SQLException.
 */
package com.amazon.impala.jdbc.jdbc41;

import com.amazon.impala.dsi.core.interfaces.IConnection;
import com.amazon.impala.dsi.core.interfaces.IStatement;
import com.amazon.impala.dsi.dataengine.interfaces.IArray;
import com.amazon.impala.dsi.dataengine.interfaces.IResultSet;
import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.dataengine.utilities.ExecutionResult;
import com.amazon.impala.dsi.dataengine.utilities.ExecutionResultType;
import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.exceptions.JDBCMessageKey;
import com.amazon.impala.jdbc.common.SCallableStatement;
import com.amazon.impala.jdbc.common.SConnection;
import com.amazon.impala.jdbc.common.SResultSetMetaData;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ExceptionType;
import com.amazon.impala.utilities.JDBCVersion;

import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Implementation of functions implemented by JDBC interfaces and override 
 * the JDBC 4.1 specific callableStatement implementation. 
 */
public class S41CallableStatement extends SCallableStatement 
{
    /**
     * Creates an instance of S41CallableStatement.
     *
     * @param caller The SQL of the call.
     * @param statement The DSI statement wrapped by this.
     * @param parent The parent connection.
     * @param resultSetHoldability holdability of the result sets.
     * @throws SQLException if the construction of the callable statement fails.
     */
    public S41CallableStatement(
            String caller,
            IStatement statement,
            SConnection parent,
            int resultSetHoldability)
        throws SQLException  
    {
        // m_jdbcVersion is set only after the superclass constructor returns, so code running
        // inside that constructor sees the value the superclass left.
        super(caller, statement, parent, resultSetHoldability);
        // Custom initialization for JDBC 4.1
        m_jdbcVersion = JDBCVersion.JDBC41;
    }

    @Override
    protected ResultSet createResultSet(IResultSet dsiResultSet, boolean enableHoldability,int fetchDirection) throws SQLException    {
        ResultSet resultSet;
        // true yields the updatable forward class and false the plain forward class; both are
        // owned by this statement.
        if(enableHoldability){
            resultSet =  new S41UpdatableForwardResultSet(this, dsiResultSet, getLogger());
        }else{
            resultSet = new S41ForwardResultSet(this, dsiResultSet, getLogger());
        }
        resultSet.setFetchSize(fetchDirection);
        return resultSet;
    }

    @Override
    protected SResultSetMetaData createResultSetMetaData(IResultSet rs)
            throws SQLException {
        try {
            // Get the SELECT columns
            ArrayList selectColumns = rs.getSelectColumns();
            // A result with no select columns yields null metadata rather than an error.
            if (null == selectColumns) {
                return null;
            }

            // Create the use the metadata
            return new S41ResultSetMetaData(
                    selectColumns,
                    getLogger(),
                    getWarningListener());
        }
        catch (Exception e) {
            // Any failure, including one raised while building S41ResultSetMetaData, is converted
            // using this statement's warning listener and logger.
            throw ExceptionConverter.getInstance().toSQLException(
                    e, 
                    getWarningListener(), 
                    getLogger());
        }
    }

    // ///////////////////////////////////////////////////////////////////////////
    // public java.sql.PreparedStatement interface
    // ///////////////////////////////////////////////////////////////////////////

    /**
     * @see java.sql.CallableStatement#getMetaData()
     */
    @Override
    public synchronized ResultSetMetaData getMetaData() throws SQLException 
    {
        try {
            LogUtilities.logFunctionEntrance(getLogger());

            // Is the statement closed?
            checkIfOpen();

            // Do we already have the metadata?
            if (null == getResultSetMetaData()) {
                // Fetch the result.
                Iterator iterator = getQueryExecutor().getResults().getResultItr();

                // If metadata is not available.
                if (!iterator.hasNext()) {
                    // No results means no metadata. Null is returned and nothing is cached, so the
                    // next call looks again.
                    return null;
                }

                // Get a result.
                ExecutionResult result = (ExecutionResult) iterator.next();

                // Is there more than one result?
                if (iterator.hasNext()) {
                    // Metadata is defined for exactly one result; two or more raise
                    // INVALID_NUMBER_METADATA.
                    throw ExceptionConverter.getInstance().toSQLException(
                            JDBCMessageKey.INVALID_NUMBER_METADATA, 
                            getWarningListener(),
                            ExceptionType.DEFAULT);
                }

                // Metadata exists only for result sets.
                if (ExecutionResultType.RESULT_SET == result.getType()) {
                    // Any other result type skips this block and leaves the cache empty, so the
                    // method returns null.
                    IResultSet rs = (IResultSet) result.getResult();
                    SResultSetMetaData metadata = createResultSetMetaData(rs);
                    // Caching lets later calls skip the result lookup. A null from
                    // createResultSetMetaData is stored as well, so it is attempted again next
                    // time.
                    setResultSetMetadata(metadata);
                }
            }

            // Return the metadata.
            return getResultSetMetaData();
        }
        catch (Exception e) {
            // SQLException is caught here too, so the INVALID_NUMBER_METADATA error thrown above
            // also passes through the converter.
            throw ExceptionConverter.getInstance().toSQLException(
                e,
                getWarningListener(),
                getLogger());
        }
    }

    /**
     * @see java.sql.PreparedStatement#getParameterMetaData()
     */
    @Override
    public synchronized ParameterMetaData getParameterMetaData() throws SQLException 
    {
        try {
            LogUtilities.logFunctionEntrance(getLogger());
            checkIfOpen();

            // Create the parameter metadata on first use.
            if (null == getOpenParamMetaData()) {
                // Built from the superclass's parameter metadata list on the first call only;
                // later calls return the same object.
                setOpenParamMetaData(new S41ParameterMetaData(
                    getParameterMetadataList(), 
                    getLogger(), 
                    getWarningListener()));
            }
            return getOpenParamMetaData();
        }
        catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(
                e,
                getWarningListener(),
                getLogger());
        }
    }

    
    @Override
    public synchronized <T> T getObject(int columnIndex, Class<T> type) throws SQLException
    {
        try
        {
            LogUtilities.logFunctionEntrance(m_logger, columnIndex, type);
            checkIfOpen();

            // Class checks use exact equality, so a supertype such as java.util.Date or Number
            // matches nothing and ends in the INVALID_PARAM_TYPE branch. A null type makes
            // type.equals throw NullPointerException, which the catch converts.
            if (type.equals(BigDecimal.class))
            {
                // Reference-typed getters like this one need no wasNull check, since they return
                // null for SQL NULL themselves.
                return (T) getBigDecimal(columnIndex);
            }
            else if (type.equals(Boolean.class) || type.equals(boolean.class))
            {
                boolean returnValue = getBoolean(columnIndex);
                // wasNull must be read right after the getter. For SQL NULL the primitive false is
                // discarded and null returned, even when boolean.class was requested; for example,
                // a NULL BOOLEAN parameter gives null, not Boolean.FALSE.
                return wasNull() ? null : (T) Boolean.valueOf(returnValue);
            }
            else if (type.equals(Byte.class) || type.equals(byte.class))
            {
                byte returnValue = getByte(columnIndex);
                return wasNull() ? null : (T) Byte.valueOf(returnValue);
            }
            else if (type.equals(byte[].class))
            {
                return (T) getBytes(columnIndex);
            }
            else if (type.equals(Date.class))
            {
                return (T) getDate(columnIndex);
            }
            else if (type.equals(Double.class) || type.equals(double.class))
            {
                double returnValue = getDouble(columnIndex);
                return wasNull() ? null : (T) Double.valueOf(returnValue);
            }
            else if (type.equals(Float.class) || type.equals(float.class))
            {
                float returnValue = getFloat(columnIndex);
                return wasNull() ? null : (T) Float.valueOf(returnValue);
            }
            else if (type.equals(Integer.class) || type.equals(int.class))
            {
                int returnValue = getInt(columnIndex);
                // Same pattern as above: an INTEGER of 42 returns Integer 42, and a NULL one
                // returns null.
                return wasNull() ? null : (T) Integer.valueOf(returnValue);
            }
            else if (type.equals(Long.class) || type.equals(long.class))
            {
                long returnValue = getLong(columnIndex);
                return wasNull() ? null : (T) Long.valueOf(returnValue);
            }
            else if (type.equals(Object.class))
            {
                // Object.class falls back to the untyped getter, which chooses the Java type
                // itself.
                return (T) getObject(columnIndex);
            }
            else if (type.equals(Short.class) || type.equals(short.class))
            {
                short returnValue = getShort(columnIndex);
                return wasNull() ? null : (T) Short.valueOf(returnValue);
            }
            else if (type.equals(String.class))
            {
                return (T) getString(columnIndex);
            }
            else if (type.equals(Time.class))
            {
                return (T) getTime(columnIndex);
            }
            else if (type.equals(Timestamp.class))
            {
                return (T) getTimestamp(columnIndex);
            }
            else if (type.equals(Blob.class))
            {
                return (T) getBlob(columnIndex);
            }
            else if (type.equals(Clob.class))
            {
                return (T) getClob(columnIndex);
            }
            else if (type.equals(Array.class) ||
                     type.equals(URL.class) ||
                     type.equals(NClob.class) ||
                     type.equals(Ref.class) ||
                     type.equals(RowId.class) ||
                     type.equals(SQLXML.class))
            {
                // These six types are recognised but not supported here, and are reported as a
                // feature-not-implemented error.
                throw ExceptionConverter.getInstance().toSQLException(
                    JDBCMessageKey.DRIVER_NOT_CAPABLE,
                    m_warningListener,
                    ExceptionType.FEATURE_NOT_IMPLEMENTED);
            }
            else
            {
                // Any other class is a non-transient error that carries the column index and the
                // class name.
                throw ExceptionConverter.getInstance().toSQLException(
                          JDBCMessageKey.INVALID_PARAM_TYPE,
                          m_warningListener,
                          ExceptionType.NON_TRANSIENT,
                          String.valueOf(columnIndex),
                          type.getName());
            }
        }
        catch (Exception exception)
        {
            throw ExceptionConverter.getInstance().toSQLException(
                exception,
                getWarningListener(),
                getLogger());
        }
    }
    
    /**
     * @see java.sql.CallableStatement#getObject( java.lang.String,
     *      java.lang.Class)
     */
    @SuppressWarnings("javadoc")
    @Override
    public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger, parameterName, type);
        // Resolves the name to an index and delegates, so the open check, the lock and error
        // conversion happen in the indexed overload. getParameterIndex itself runs outside that
        // lock and that conversion.
        return getObject(getParameterIndex(parameterName), type);
    }

    // ///////////////////////////////////////////////////////////////////////////
    // public java.sql.Statement interface
    // ///////////////////////////////////////////////////////////////////////////

    /**
     * @see java.sql.Statement#closeOnCompletion()
     */
    @SuppressWarnings("javadoc")
    @Override
    public void closeOnCompletion() throws SQLException {
        try {
            LogUtilities.logFunctionEntrance(getLogger());
            checkIfOpen();
            // This only records the request. The closed-statement check comes first, so a closed
            // statement raises an error instead of silently setting the flag.
            m_closeOnCompletion = true;
        } catch (Exception ex) {
            throw ExceptionConverter.getInstance().toSQLException(
                ex, 
                getWarningListener(),
                getLogger());
        }
    }

    /**
     * @see java.sql.Statement#isCloseOnCompletion()
     */
    @SuppressWarnings("javadoc")
    @Override
    public boolean isCloseOnCompletion() throws SQLException {
        try {
            LogUtilities.logFunctionEntrance(getLogger());
            checkIfOpen();
            // Reports the flag set by closeOnCompletion, still failing on a closed statement.
            return m_closeOnCompletion;
        } catch (Exception ex) {
            throw ExceptionConverter.getInstance().toSQLException(
                ex,
                getWarningListener(),
                getLogger());
        }
    }
    
    @Override
	public Array getArray(int parameterIndex) throws SQLException
    {
        try
        {
            LogUtilities.logFunctionEntrance(m_logger, parameterIndex);
            checkIfOpen();
            // Reads the output value stored for this parameter.
            DataWrapper dataWrapper = getOutputParameterValue(parameterIndex);
            if (dataWrapper.isNull())
            {
                // SQL NULL yields null without creating an array.
                return null;
            }
            IConnection connection = getParentConnection().getConnection();
            IArray array = dataWrapper.getArray();
            // Built directly rather than through the factory's newArray, using the DSI connection
            // held by the parent SConnection.
            return new S41Array(array, connection, m_logger, m_warningListener);
        }
        catch (Exception exception)
        {
            throw ExceptionConverter.getInstance().toSQLException(
                exception, 
                m_warningListener,
                m_logger);
        }
    }
}
