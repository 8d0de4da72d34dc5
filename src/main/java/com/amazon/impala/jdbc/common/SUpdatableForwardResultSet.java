package com.amazon.impala.jdbc.common;

import com.amazon.impala.dsi.dataengine.interfaces.IResultSet;
import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.exceptions.JDBCMessageKey;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ExceptionType;
import com.amazon.impala.utilities.conversion.TypeConverter;

import java.io.Closeable;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Forward-only result set that takes new values for the columns of the current row. The values
 * are converted to the column types and kept until the cursor moves; the DSI result set has no
 * operation that writes rows, so updateRow, insertRow and deleteRow report DRIVER_NOT_CAPABLE.
 */
public abstract class SUpdatableForwardResultSet extends SForwardResultSet
{
    /** New values of the columns of the current row, by 0-based column index. */
    protected List<DataWrapper> m_updateValues;

    /** Whether any column of the current row has a new value. */
    protected boolean m_hasUpdateValues = false;

    private final Map<Integer, Closeable> m_updateStreams = new HashMap<Integer, Closeable>();

    /**
     * Constructor.
     *
     * @param statement     The statement that created the result set, or null.
     * @param dsiResultSet  The DSI result set.
     * @param logger        The logger.
     *
     * @throws SQLException if the columns cannot be read.
     */
    public SUpdatableForwardResultSet(SStatement statement, IResultSet dsiResultSet, ILogger logger)
        throws SQLException
    {
        super(statement, dsiResultSet, logger);
        initializeColumnsIfNeeded();
        m_updateValues = new ArrayList<DataWrapper>(
            Collections.<DataWrapper>nCopies(m_resultSetColumns.size(), null));
    }

    /**
     * Closes the stream given as the new value of a column, if any.
     *
     * @param columnIndex 1-based column number.
     */
    protected void clearStream(int columnIndex)
    {
        Closeable stream = m_updateStreams.remove(columnIndex);
        if (null != stream)
        {
            try
            {
                stream.close();
            }
            catch (IOException e)
            {
                LogUtilities.logWarning(e, m_logger);
            }
        }
    }

    /**
     * Keeps the new value of a column, converted to the column's type; a stream or reader is
     * kept as it is.
     */
    @Override
    protected void updateColumn(int columnIndex, Object value, int sqlType) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, columnIndex, value, sqlType);
        checkIfOpen();
        checkIfValidColumnNumber(columnIndex);
        clearStream(columnIndex);
        TypeMetadata columnType = m_resultSetColumns.get(columnIndex - 1).getTypeMetadata();
        DataWrapper data = new DataWrapper();
        try
        {
            if (null == value)
            {
                data.setNull(columnType.getType());
            }
            else if (value instanceof Closeable)
            {
                m_updateStreams.put(columnIndex, (Closeable) value);
                data = null;
            }
            else
            {
                DataWrapper input = new DataWrapper();
                input.setData(sqlType, value);
                data = TypeConverter.toType(input, columnType, m_warningListener, getParentConnection());
            }
        }
        catch (IncorrectTypeException e)
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.PARAM_OBJECT_MISMATCH, m_warningListener, ExceptionType.NON_TRANSIENT,
                String.valueOf(value));
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
        m_updateValues.set(columnIndex - 1, data);
        m_hasUpdateValues = true;
    }

    /**
     * Drops the new values when the cursor moves.
     */
    @Override
    protected void onRowChange()
    {
        super.onRowChange();
        for (Integer column : new ArrayList<Integer>(m_updateStreams.keySet()))
        {
            clearStream(column);
        }
        Collections.fill(m_updateValues, null);
        m_hasUpdateValues = false;
    }

    @Override
    public int getConcurrency() throws SQLException
    {
        checkIfOpen();
        return ResultSet.CONCUR_UPDATABLE;
    }

    @Override
    public void cancelRowUpdates() throws SQLException
    {
        checkIfOpen();
        onRowChange();
    }

    @Override
    public void updateRow() throws SQLException
    {
        checkIfOpen();
        throw notCapable();
    }

    @Override
    public void insertRow() throws SQLException
    {
        checkIfOpen();
        throw notCapable();
    }

    @Override
    public void deleteRow() throws SQLException
    {
        checkIfOpen();
        throw notCapable();
    }

    @Override
    public void moveToInsertRow() throws SQLException
    {
        checkIfOpen();
        throw notCapable();
    }

    @Override
    public void moveToCurrentRow() throws SQLException
    {
        checkIfOpen();
    }
}
