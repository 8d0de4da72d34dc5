/*
 * Runs SQL that the DSI data engine prepares once in the constructor, with m_parameterValues sized
 * from the executor's parameter metadata. Each setter wraps its value in a DataWrapper, or a
 * stream wrapper for the stream setters, and stores it by 1-based index through setParameter. An
 * execution first pushes the types of the bound values to the query executor and refreshes the
 * parameter metadata. It then builds an ExecutionContext per parameter set, reading any stream in
 * full, and runs the contexts. addBatch snapshots the current values, and executePreparedAnyBatch
 * turns each snapshot into a context, recording a per-set error for any set it cannot build.
 */
package com.amazon.impala.jdbc.common;

import com.amazon.impala.dsi.core.interfaces.IStatement;
import com.amazon.impala.dsi.dataengine.interfaces.IResultSet;
import com.amazon.impala.dsi.dataengine.interfaces.future.IJDBCArray;
import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.dataengine.utilities.ExecutionContext;
import com.amazon.impala.dsi.dataengine.utilities.ExecutionContexts;
import com.amazon.impala.dsi.dataengine.utilities.ParameterInputValue;
import com.amazon.impala.dsi.dataengine.utilities.ParameterMetadata;
import com.amazon.impala.dsi.dataengine.utilities.ParameterType;
import com.amazon.impala.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.exceptions.JDBCMessageKey;
import com.amazon.impala.jdbc.interfaces.IJDBCPreparedStatement;
import com.amazon.impala.streams.parameters.AbstractParameterStream;
import com.amazon.impala.streams.parameters.AsciiParameterStream;
import com.amazon.impala.streams.parameters.BinaryParameterStream;
import com.amazon.impala.streams.parameters.CharacterParameterStream;
import com.amazon.impala.streams.parameters.UnicodeParameterStream;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;
import com.amazon.impala.support.exceptions.ExceptionType;
import com.amazon.impala.utilities.conversion.TypeConverter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * JDBC prepared statement: the SQL is prepared once by the DSI data engine; each execution hands
 * the bound parameter values to the query executor.
 */
public abstract class SPreparedStatement extends SStatement implements IJDBCPreparedStatement
{
    /**
     * The outcome of running a batch of parameter sets.
     */
    public enum BatchExecResult
    {
        /** No parameter sets were added. */
        BATCH_EXEC_NO_BATCHES,

        /** The parameter sets that could be built were run. */
        BATCH_EXEC_SUCCEEDED,

        /** No parameter set could be built, so nothing ran. */
        BATCH_EXEC_ALL_FAILED_INPUT_CONVERSION
    }

    /** The metadata of the parameters, as the query executor reports it. */
    protected ArrayList<ParameterMetadata> m_parameterMetadata;

    /** Bound values: a DataWrapper or an AbstractParameterStream per parameter, null if unset. */
    protected Object[] m_parameterValues;

    /**
     * Snapshots taken by addBatch. Each is a copy of the array, so later setter calls do not
     * change it, but the value objects inside are shared with m_parameterValues.
     */
    private final List<Object[]> m_batchParameterSets = new ArrayList<Object[]>();
    /**
     * One entry per parameter set of the last batch, in order: null if the set was built,
     * otherwise its error. It is cleared at the start of each batch run.
     */
    private final List<SQLException> m_batchConversionErrors = new ArrayList<SQLException>();
    private SResultSetMetaData m_resultSetMetaData = null;
    private ParameterMetaData m_openParamMetaData = null;

    /**
     * Prepares the SQL.
     *
     * @param sql          The SQL.
     * @param statement    The DSI statement.
     * @param connection   The connection that creates the statement.
     * @param holdability  Holdability of the statement's result sets.
     *
     * @throws SQLException if the SQL cannot be prepared.
     */
    public SPreparedStatement(String sql, IStatement statement, SConnection connection, int holdability)
        throws SQLException
    {
        super(statement, connection, holdability);
        try
        {
            // The executor is prepared once here and reused by every execution; the parameter
            // array gets one slot per parameter it reports.
            newDataEngine();
            m_queryExecutor = m_dataEngine.prepare(sql);
            m_parameterMetadata = m_queryExecutor.getMetadataForParameters();
            m_parameterValues = new Object[m_parameterMetadata.size()];
        }
        catch (Exception e)
        {
            // On any failure the partly built statement is closed before the error is rethrown as
            // a SQLException.
            close();
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    /**
     * Creates the result set metadata of a DSI result set.
     *
     * @param resultSet The DSI result set.
     *
     * @return the metadata, or null if the result set has no columns.
     *
     * @throws SQLException if it cannot be created.
     */
    protected abstract SResultSetMetaData createResultSetMetaData(IResultSet resultSet) throws SQLException;

    /**
     * @return the cached result set metadata, or null.
     */
    protected SResultSetMetaData getResultSetMetaData()
    {
        return m_resultSetMetaData;
    }

    /**
     * @param metadata The result set metadata to cache.
     */
    protected void setResultSetMetadata(SResultSetMetaData metadata)
    {
        m_resultSetMetaData = metadata;
    }

    /**
     * @return the cached parameter metadata, or null.
     */
    protected ParameterMetaData getOpenParamMetaData()
    {
        return m_openParamMetaData;
    }

    /**
     * @param metadata The parameter metadata to cache.
     */
    protected void setOpenParamMetaData(ParameterMetaData metadata)
    {
        m_openParamMetaData = metadata;
    }

    /**
     * @return the metadata of the parameters.
     */
    protected ArrayList<ParameterMetadata> getParameterMetadataList()
    {
        return m_parameterMetadata;
    }

    /**
     * Runs the statement with the bound parameters.
     *
     * @param moveToFirst Whether to make the first result current.
     *
     * @throws SQLException if a parameter is unset or the execution fails.
     */
    protected void executeWithParameters(boolean moveToFirst) throws SQLException
    {
        checkIfOpen();
        // Results of the previous run are dropped before anything new is bound or run.
        clearResultsFromPreviousExecution();
        try
        {
            m_warningListener.clear();
            // Types are pushed before the context is built, so createContext reads parameter
            // metadata that reflects these values.
            pushParameterTypes(m_parameterValues);
            ExecutionContexts contexts = new ExecutionContexts();
            // A single execution uses exactly one context, built from the live parameter array.
            contexts.addContext(createContext(m_parameterValues));
            runQueryExecutor(contexts, moveToFirst);
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    /**
     * Runs the statement and returns its update count.
     *
     * @return the update count, 0 when the statement reports none.
     *
     * @throws SQLException if the statement returns a result set or cannot be run.
     */
    protected long executeAnyUpdate() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        executeWithParameters(true);
        // Runs with the first result made current, so the update count can be checked right away.
        return checkUpdateResult();
    }

    /**
     * Runs the added parameter sets in one execution; a set with an unset parameter is left out
     * and its error recorded.
     *
     * @return the outcome.
     *
     * @throws SQLException if the execution fails.
     */
    protected BatchExecResult executePreparedAnyBatch() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        checkIfOpen();
        // Cleared even when there is nothing to run, so getBatchParamConversionErrors never
        // reports an earlier batch.
        m_batchConversionErrors.clear();
        if (m_batchParameterSets.isEmpty())
        {
            return BatchExecResult.BATCH_EXEC_NO_BATCHES;
        }
        // Earlier results are dropped only once there is a batch to run.
        clearResultsFromPreviousExecution();
        try
        {
            m_warningListener.clear();
            ExecutionContexts contexts = new ExecutionContexts();
            Object[] firstSet = null;
            for (Object[] parameterSet : m_batchParameterSets)
            {
                try
                {
                    // Types are pushed once, for the first set that builds; later sets reuse that
                    // metadata. If the first set fails, firstSet stays null, so the next set
                    // pushes its own types again.
                    if (null == firstSet)
                    {
                        pushParameterTypes(parameterSet);
                    }
                    ExecutionContext context = createContext(parameterSet);
                    firstSet = parameterSet;
                    contexts.addContext(context);
                    // Exactly one entry per set keeps error index k aligned with the k-th added
                    // set. For example, sets A, B (with an unset parameter) and C give [null,
                    // error, null] and two contexts.
                    m_batchConversionErrors.add(null);
                }
                catch (SQLException e)
                {
                    m_batchConversionErrors.add(e);
                }
            }
            // Every set failed to build, so the executor is not run at all.
            if (0 == contexts.getCount())
            {
                return BatchExecResult.BATCH_EXEC_ALL_FAILED_INPUT_CONVERSION;
            }
            // Batch results are not advanced to the first one; the caller reads them from the
            // executor.
            runQueryExecutor(contexts, false);
            return BatchExecResult.BATCH_EXEC_SUCCEEDED;
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
        finally
        {
            // The batch is dropped in finally, even when the run throws or nothing could be built,
            // so a failed batch is never retried by the next executeBatch.
            m_batchParameterSets.clear();
        }
    }

    /**
     * @return one entry per parameter set of the last batch: the error that kept it from running,
     *         or null.
     */
    protected List<SQLException> getBatchParamConversionErrors()
    {
        return m_batchConversionErrors;
    }

    /**
     * Describes an exact number for the data engine: DECIMAL or NUMERIC with the value's precision
     * and scale.
     *
     * @param value    The number.
     * @param sqlType  Types.DECIMAL or Types.NUMERIC.
     *
     * @return the type metadata.
     *
     * @throws ErrorException if the type is not known.
     */
    protected TypeMetadata createExactNumMetadata(BigDecimal value, int sqlType) throws ErrorException
    {
        // Scale is the value's scale, clamped at 0. Precision counts integer digits plus that
        // scale, and is never below the scale. For 123.45: scale 2, precision max(5-2+2, 2) = 5.
        // For 0.001: scale 3, precision max(1-3+3, 3) = 3. For 1.2E+3 (unscaled 12, scale -2):
        // scale 0, precision max(2+2+0, 0) = 4, the digits of 1200.
        TypeMetadata metadata = TypeMetadata.createTypeMetadata(sqlType);
        int scale = Math.max(0, value.scale());
        metadata.setScale((short) scale);
        metadata.setPrecision((short) Math.max(value.precision() - value.scale() + scale, scale));
        return metadata;
    }

    /**
     * Stores the value of a parameter.
     *
     * @param parameterIndex  1-based index of the parameter.
     * @param value           A DataWrapper or an AbstractParameterStream.
     *
     * @throws SQLException if the statement is closed or the index is out of range.
     */
    protected void setParameter(int parameterIndex, Object value) throws SQLException
    {
        checkIfOpen();
        checkParameterIndex(parameterIndex);
        // A stream being replaced is closed, unless a batch snapshot still holds the same object
        // and must read it when the batch runs.
        Object previous = m_parameterValues[parameterIndex - 1];
        if (previous instanceof AbstractParameterStream && !isInBatch(previous))
        {
            ((AbstractParameterStream) previous).close();
        }
        m_parameterValues[parameterIndex - 1] = value;
    }

    /**
     * @throws SQLException INVALID_INDEX if the index is out of range.
     */
    protected void checkParameterIndex(int parameterIndex) throws SQLException
    {
        // Valid indexes run from 1 to the number of parameters; for 3 parameters, 0 and 4 both
        // fail.
        if (parameterIndex < 1 || parameterIndex > m_parameterValues.length)
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.INVALID_INDEX, m_warningListener, ExceptionType.DEFAULT,
                "parameter", String.valueOf(parameterIndex));
        }
    }

    /**
     * Adds the outputs of a parameter set to its context; callable statements override.
     *
     * @param context The context of the parameter set.
     */
    protected void addOutputs(ExecutionContext context) throws ErrorException
    {
        // The default adds no outputs and only logs.
        LogUtilities.logFunctionEntrance(m_logger, context);
    }

    // /////////////////////////////////////////////////////////////////////////////////////////
    // java.sql.PreparedStatement
    // /////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public ResultSet executeQuery() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        executeWithParameters(true);
        return checkQueryResult();
    }

    @Override
    public int executeUpdate() throws SQLException
    {
        // The long count from executeAnyUpdate is narrowed to int by toInt.
        return toInt(executeAnyUpdate());
    }

    @Override
    public boolean execute() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        executeWithParameters(true);
        // True when the run produced a result set, false for an update count.
        return null != getResultSet();
    }

    @Override
    public void addBatch() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        checkIfOpen();
        // A shallow copy: later setter calls replace slots in m_parameterValues without touching
        // this snapshot.
        m_batchParameterSets.add(m_parameterValues.clone());
    }

    @Override
    public void clearBatch() throws SQLException
    {
        checkIfOpen();
        m_batchParameterSets.clear();
    }

    @Override
    public int[] executeBatch() throws SQLException, BatchUpdateException
    {
        try
        {
            BatchExecResult result = executePreparedAnyBatch();
            // With no sets added, an empty count array is returned and nothing runs.
            if (BatchExecResult.BATCH_EXEC_NO_BATCHES == result)
            {
                return new int[0];
            }
            // When every set failed conversion, no executor results are fetched and null is
            // passed, so the per-set errors are the only input.
            return toIntCounts(processLargeBatchResults(
                (BatchExecResult.BATCH_EXEC_SUCCEEDED == result) ? m_queryExecutor.getResults() : null,
                getBatchParamConversionErrors(),
                BatchType.MULTI_PARAM_SET));
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    @Override
    public void clearParameters() throws SQLException
    {
        checkIfOpen();
        // Each slot is reset through setParameter, so a stream held there is closed unless a batch
        // snapshot still uses it.
        for (int i = 1; i <= m_parameterValues.length; ++i)
        {
            setParameter(i, null);
        }
    }

    @Override
    public void setNull(int parameterIndex, int sqlType) throws SQLException
    {
        DataWrapper data = new DataWrapper();
        data.setNull(sqlType);
        setParameter(parameterIndex, data);
    }

    @Override
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException
    {
        // The type name is ignored; only the SQL type is kept.
        setNull(parameterIndex, sqlType);
    }

    @Override
    public void setBoolean(int parameterIndex, boolean x) throws SQLException
    {
        setValue(parameterIndex, Types.BOOLEAN, Boolean.valueOf(x));
    }

    @Override
    public void setByte(int parameterIndex, byte x) throws SQLException
    {
        setValue(parameterIndex, Types.TINYINT, Byte.valueOf(x));
    }

    @Override
    public void setShort(int parameterIndex, short x) throws SQLException
    {
        setValue(parameterIndex, Types.SMALLINT, Short.valueOf(x));
    }

    @Override
    public void setInt(int parameterIndex, int x) throws SQLException
    {
        setValue(parameterIndex, Types.INTEGER, Integer.valueOf(x));
    }

    @Override
    public void setLong(int parameterIndex, long x) throws SQLException
    {
        setValue(parameterIndex, Types.BIGINT, Long.valueOf(x));
    }

    @Override
    public void setFloat(int parameterIndex, float x) throws SQLException
    {
        // A Java float is bound as SQL REAL, not FLOAT.
        setValue(parameterIndex, Types.REAL, Float.valueOf(x));
    }

    @Override
    public void setDouble(int parameterIndex, double x) throws SQLException
    {
        setValue(parameterIndex, Types.DOUBLE, Double.valueOf(x));
    }

    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException
    {
        setValue(parameterIndex, Types.DECIMAL, x);
    }

    @Override
    public void setString(int parameterIndex, String x) throws SQLException
    {
        setValue(parameterIndex, Types.VARCHAR, x);
    }

    @Override
    public void setNString(int parameterIndex, String value) throws SQLException
    {
        // National strings are bound the same way as ordinary VARCHAR strings.
        setValue(parameterIndex, Types.VARCHAR, value);
    }

    @Override
    public void setBytes(int parameterIndex, byte[] x) throws SQLException
    {
        setValue(parameterIndex, Types.VARBINARY, x);
    }

    @Override
    public void setDate(int parameterIndex, Date x) throws SQLException
    {
        setValue(parameterIndex, Types.DATE, x);
    }

    @Override
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException
    {
        // With a calendar, a new Date is built from the milliseconds CommonUtils.moveToCalendar
        // returns. A null value or a null calendar passes x through unchanged.
        setValue(parameterIndex, Types.DATE,
            (null == x || null == cal) ? x : new Date(CommonUtils.moveToCalendar(x, cal, null)));
    }

    @Override
    public void setTime(int parameterIndex, Time x) throws SQLException
    {
        setValue(parameterIndex, Types.TIME, x);
    }

    @Override
    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException
    {
        setValue(parameterIndex, Types.TIME,
            (null == x || null == cal) ? x : new Time(CommonUtils.moveToCalendar(x, cal, null)));
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException
    {
        setValue(parameterIndex, Types.TIMESTAMP, x);
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException
    {
        Timestamp value = x;
        if (null != x && null != cal)
        {
            // A Timestamp built from milliseconds keeps only millisecond precision, so the
            // nanoseconds of x are copied back.
            value = new Timestamp(CommonUtils.moveToCalendar(x, cal, null));
            value.setNanos(x.getNanos());
        }
        setValue(parameterIndex, Types.TIMESTAMP, value);
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException
    {
        // The int length is widened and the long form does the work.
        setAsciiStream(parameterIndex, x, (long) length);
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException
    {
        // A null stream becomes SQL NULL of LONGVARCHAR through setStream; otherwise the wrapper
        // is stored and read only at execution.
        setStream(parameterIndex, Types.LONGVARCHAR, x, (null == x) ? null : new AsciiParameterStream(x, length));
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException
    {
        // The forms without a length pass -1L to the stream wrapper.
        setAsciiStream(parameterIndex, x, -1L);
    }

    @Override
    @Deprecated
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException
    {
        // Unicode streams are also bound as LONGVARCHAR, through their own wrapper.
        setStream(parameterIndex, Types.LONGVARCHAR, x, (null == x) ? null : new UnicodeParameterStream(x, length));
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException
    {
        setBinaryStream(parameterIndex, x, (long) length);
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException
    {
        setStream(parameterIndex, Types.LONGVARBINARY, x, (null == x) ? null : new BinaryParameterStream(x, length));
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException
    {
        setBinaryStream(parameterIndex, x, -1L);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException
    {
        setCharacterStream(parameterIndex, reader, (long) length);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException
    {
        setStream(parameterIndex, Types.LONGVARCHAR, reader,
            (null == reader) ? null : new CharacterParameterStream(reader, length));
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException
    {
        setCharacterStream(parameterIndex, reader, -1L);
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException
    {
        // National character streams use the ordinary character stream path.
        setCharacterStream(parameterIndex, value, length);
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException
    {
        setCharacterStream(parameterIndex, value, -1L);
    }

    @Override
    public void setObject(int parameterIndex, Object x) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, parameterIndex, x);
        // Arrays of this driver are bound by their DSI array, not through TypeConverter.
        if (x instanceof IJDBCArray)
        {
            setValue(parameterIndex, Types.ARRAY, ((IJDBCArray) x).getDSIArray());
            return;
        }
        int type = TypeConverter.getSqlType(x);
        // JAVA_OBJECT from TypeConverter.getSqlType means the class has no SQL mapping; it is
        // reported as INVALID_PARAM_TYPE with the class name.
        if (Types.JAVA_OBJECT == type)
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.INVALID_PARAM_TYPE, m_warningListener, ExceptionType.NON_TRANSIENT,
                String.valueOf(parameterIndex), x.getClass().getName());
        }
        setValue(parameterIndex, type, x);
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, parameterIndex, x, targetSqlType);
        // A null value becomes SQL NULL of the target type.
        if (null == x)
        {
            setNull(parameterIndex, targetSqlType);
            return;
        }
        try
        {
            // x is first wrapped under its own SQL type, then TypeConverter.toType converts it to
            // targetSqlType. Conversion warnings go to the warning listener.
            DataWrapper input = new DataWrapper();
            input.setData(TypeConverter.getSqlType(x), x);
            setParameter(parameterIndex, TypeConverter.toType(
                input, x, targetSqlType, m_warningListener, getParentConnection()));
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength)
        throws SQLException
    {
        // For DECIMAL or NUMERIC, the value is rounded to scaleOrLength with half-up rounding
        // before binding: 2.345 at scale 2 becomes 2.35, and 2.344 becomes 2.34. For other types
        // scaleOrLength is ignored.
        if (null != x && (Types.DECIMAL == targetSqlType || Types.NUMERIC == targetSqlType))
        {
            DataWrapper number = new DataWrapper();
            try
            {
                number.setData(TypeConverter.getSqlType(x), x);
                BigDecimal value = TypeConverter.toBigDecimal(number, null, m_warningListener);
                setObject(parameterIndex, value.setScale(scaleOrLength, BigDecimal.ROUND_HALF_UP), targetSqlType);
            }
            catch (Exception e)
            {
                throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
            }
            return;
        }
        setObject(parameterIndex, x, targetSqlType);
    }

    @Override
    public void setArray(int parameterIndex, Array x) throws SQLException
    {
        // Only arrays that implement IJDBCArray can supply a DSI array; any other Array is
        // rejected.
        if (null != x && !(x instanceof IJDBCArray))
        {
            throw notCapable();
        }
        setValue(parameterIndex, Types.ARRAY, (null == x) ? null : ((IJDBCArray) x).getDSIArray());
    }

    @Override
    public void setRef(int parameterIndex, Ref x) throws SQLException
    {
        // This and each following setter for these types throws DRIVER_NOT_CAPABLE whatever the
        // arguments.
        throw notCapable();
    }

    @Override
    public void setBlob(int parameterIndex, Blob x) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setClob(int parameterIndex, Clob x) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setClob(int parameterIndex, Reader reader) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setNClob(int parameterIndex, NClob value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setURL(int parameterIndex, URL x) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setRowId(int parameterIndex, RowId x) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException
    {
        throw notCapable();
    }

    // A prepared statement takes no SQL text at execution.

    @Override
    public ResultSet executeQuery(String sql) throws SQLException
    {
        throw invalidStatementAction();
    }

    @Override
    public int executeUpdate(String sql) throws SQLException
    {
        throw invalidStatementAction();
    }

    @Override
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException
    {
        throw invalidStatementAction();
    }

    @Override
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException
    {
        throw invalidStatementAction();
    }

    @Override
    public int executeUpdate(String sql, String[] columnNames) throws SQLException
    {
        throw invalidStatementAction();
    }

    @Override
    public boolean execute(String sql) throws SQLException
    {
        throw invalidStatementAction();
    }

    @Override
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException
    {
        throw invalidStatementAction();
    }

    @Override
    public boolean execute(String sql, int[] columnIndexes) throws SQLException
    {
        throw invalidStatementAction();
    }

    @Override
    public boolean execute(String sql, String[] columnNames) throws SQLException
    {
        throw invalidStatementAction();
    }

    @Override
    public void addBatch(String sql) throws SQLException
    {
        // Batching SQL text is refused like the other SQL-text methods; use addBatch() instead.
        throw invalidStatementAction();
    }

    // /////////////////////////////////////////////////////////////////////////////////////////
    // Helpers
    // /////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Stores a value of a SQL type; null stores SQL NULL of the type.
     */
    private void setValue(int parameterIndex, int sqlType, Object value) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, parameterIndex, value);
        // Filling the wrapper performs the conversion, so a value the type cannot take fails here,
        // before the parameter slot is changed.
        DataWrapper data = new DataWrapper();
        try
        {
            data.setData(sqlType, value);
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
        setParameter(parameterIndex, data);
    }

    private void setStream(int parameterIndex, int sqlType, Object source, AbstractParameterStream stream)
        throws SQLException
    {
        // A null source becomes typed SQL NULL; the caller passes a null stream in that case.
        if (null == source)
        {
            setNull(parameterIndex, sqlType);
        }
        else
        {
            setParameter(parameterIndex, stream);
        }
    }

    private boolean isInBatch(Object value)
    {
        for (Object[] parameterSet : m_batchParameterSets)
        {
            for (Object batchValue : parameterSet)
            {
                // Identity, not equals, because what matters is whether the same stream object is
                // shared with a snapshot.
                if (batchValue == value)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tells the query executor the types of the bound values, then reads its parameter metadata
     * again.
     */
    private void pushParameterTypes(Object[] values) throws ErrorException
    {
        Map<Integer, TypeMetadata> types = new HashMap<Integer, TypeMetadata>();
        for (int i = 0; i < values.length; ++i)
        {
            // Only DataWrapper values give types: streams and null slots are skipped, and so is a
            // wrapper typed Types.NULL. BigDecimal values carry their own precision and scale. Map
            // keys are 0-based parameter positions.
            if (values[i] instanceof DataWrapper)
            {
                DataWrapper data = (DataWrapper) values[i];
                if (data.getObject() instanceof BigDecimal)
                {
                    types.put(i, createExactNumMetadata((BigDecimal) data.getObject(), data.getType()));
                }
                else if (Types.NULL != data.getType())
                {
                    types.put(i, TypeMetadata.createTypeMetadata(data.getType()));
                }
            }
        }
        m_queryExecutor.pushMappedParamTypes(types);
        ArrayList<ParameterMetadata> metadata = m_queryExecutor.getMetadataForParameters();
        // The refreshed metadata is kept only if the parameter count is unchanged, so each
        // metadata entry still matches a slot of m_parameterValues.
        if (metadata.size() == m_parameterMetadata.size())
        {
            m_parameterMetadata = metadata;
        }
    }

    /**
     * Builds the context of a parameter set.
     *
     * @throws SQLException PARAM_NOT_SET if an input parameter has no value, or if a stream
     *         cannot be read.
     */
    private ExecutionContext createContext(Object[] values) throws SQLException
    {
        ExecutionContext context = new ExecutionContext();
        try
        {
            for (int i = 0; i < values.length; ++i)
            {
                ParameterMetadata metadata = m_parameterMetadata.get(i);
                ParameterType type = metadata.getParameterType();
                // Output and return-value slots need no bound value and add no input.
                if (ParameterType.OUTPUT == type || ParameterType.RETURN_VALUE == type)
                {
                    continue;
                }
                // The message uses the 1-based parameter number, for example 2 for slot 1.
                if (null == values[i])
                {
                    throw ExceptionConverter.getInstance().toSQLException(
                        JDBCMessageKey.PARAM_NOT_SET, m_warningListener, ExceptionType.DEFAULT,
                        String.valueOf(i + 1));
                }
                if (values[i] instanceof AbstractParameterStream)
                {
                    // Read once; the value is kept for later executions of the same set.
                    values[i] = readStream((AbstractParameterStream) values[i], metadata);
                }
                // Streams were replaced by DataWrappers just above, so the slot is cast to
                // DataWrapper here.
                context.getInputs().add(new ParameterInputValue(metadata, (DataWrapper) values[i]));
            }
            // Outputs are added after all inputs, through the overridable hook.
            addOutputs(context);
        }
        catch (SQLException e)
        {
            // SQLExceptions such as PARAM_NOT_SET are rethrown as they are, so the batch code
            // records them per set; other errors are converted.
            throw e;
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
        return context;
    }

    /**
     * Reads the whole stream into one character or binary value.
     */
    private static DataWrapper readStream(AbstractParameterStream stream, ParameterMetadata metadata)
        throws Exception
    {
        // The stream is given its parameter's metadata before any chunk is read.
        stream.setParameterMetadata(metadata);
        StringBuilder text = new StringBuilder();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataWrapper result = new DataWrapper();
        // Binary streams collect bytes; every other kind appends each chunk as a String.
        boolean isBinary = stream instanceof BinaryParameterStream;
        try
        {
            while (stream.hasMoreData())
            {
                DataWrapper chunk = stream.getNextValue().getData();
                if (isBinary)
                {
                    bytes.write(chunk.getBinary());
                }
                else
                {
                    text.append((String) chunk.getObject());
                }
            }
        }
        finally
        {
            // Closed in finally, so the stream is released even if reading fails.
            stream.close();
        }
        // The result is always LONGVARBINARY or LONGVARCHAR, whatever SQL type the setter used.
        if (isBinary)
        {
            result.setLongVarBinary(bytes.toByteArray());
        }
        else
        {
            result.setLongVarChar(text.toString());
        }
        return result;
    }

    private SQLException invalidStatementAction()
    {
        // Raised as a non-transient error by every SQL-text execute method.
        return ExceptionConverter.getInstance().toSQLException(
            JDBCMessageKey.INVALID_STMT_ACTION, m_warningListener, ExceptionType.NON_TRANSIENT);
    }

    /**
     * @return the DRIVER_NOT_CAPABLE error.
     */
    protected SQLException notCapable()
    {
        return ExceptionConverter.getInstance().toSQLException(
            JDBCMessageKey.DRIVER_NOT_CAPABLE, m_warningListener, ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }
}
