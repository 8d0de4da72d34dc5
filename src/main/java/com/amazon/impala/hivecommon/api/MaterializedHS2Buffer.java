/*
 * Adapts a row-oriented HS2Buffer so that each row is read once, in full, into DataWrapper objects
 * and plain values. Each fetched response goes to both this buffer and the base through
 * setHiveServer2Buffer. handleInitializeBuffer then initialises the base, clears the cached row
 * and parses row 0 when there are rows and column types. getData parses whenever a different row
 * index is asked for, serves whole-value reads from the cache and passes partial reads to the
 * base, which also supplies the column count and column lists.
 */
package com.amazon.impala.hivecommon.api;

import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.List;

/**
 * Wraps a row-oriented buffer and materialises each row it reaches into data wrappers, so that the values of
 * the current row can be handed out as wrappers and objects.
 */
public class MaterializedHS2Buffer extends HiveServer2BaseBuffer
{
    private final HS2Buffer m_base;
    private final HiveOperationContext m_context;
    private DataWrapper[] m_currRow;
    private Object[] m_currRowObjects;
    /**
     * -1 never equals a real row index, so the first getData call always parses, even for row 0.
     */
    private int m_currRowIndex = -1;

    /**
     * Constructor.
     *
     * @param logger the logger.
     * @param settings the connection settings.
     * @param base the row-oriented buffer that holds the fetched rows.
     * @param context the operation whose rows the buffer holds.
     */
    public MaterializedHS2Buffer(ILogger logger, HiveJDBCSettings settings, HS2Buffer base,
        HiveOperationContext context)
    {
        super(logger, settings);
        m_base = base;
        m_context = context;
    }

    @Override
    public void close()
    {
        m_base.close();
    }

    @Override
    public Object[] getCurrentRowObjectArray()
    {
        return m_currRowObjects;
    }

    @Override
    public boolean getData(int column, long offset, long length, DataWrapper target, int row, short sqlType,
        String operation, HiveJDBCSettings settings) throws ErrorException
    {
        if (row != m_currRowIndex)
        {
            parseRow(row);
        }
        // Offset 0 with length -1 is the whole-value request that parseRow itself makes, so the
        // cached wrapper holds exactly that result; a read at offset 10, for example, goes to the
        // base instead.
        if (0 == offset && -1 == length)
        {
            target.copyData(m_currRow[column]);
            return false;
        }
        return m_base.getData(column, offset, length, target, row, sqlType, operation, settings);
    }

    @Override
    public DataWrapper getDataWrapper(int column) throws ErrorException
    {
        // Stays null until a row is parsed, for example after initialising a buffer with zero rows
        // or without column types.
        if (null == m_currRow)
        {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.HIVE_RESULTSET_DATA_RETRIEVING_ERR.name(),
                new String[] {"Cannot get DataWrapper from an empty row set."});
        }
        return m_currRow[column];
    }

    @Override
    public List<Integer> getIntColumn(int column) throws ErrorException
    {
        return m_base.getIntColumn(column);
    }

    @Override
    public int getNumColumns()
    {
        return m_base.getNumColumns();
    }

    @Override
    public List<String> getStringColumn(int column) throws ErrorException
    {
        return m_base.getStringColumn(column);
    }

    @Override
    public void parseRow(int rowIndex) throws ErrorException
    {
        int numColumns = getNumColumns();
        DataWrapper[] row = new DataWrapper[numColumns];
        Object[] objects = new Object[numColumns];
        for (int col = 0; col < numColumns; col++)
        {
            DataWrapper wrapper = new DataWrapper();
            // m_columnTypes must hold at least getNumColumns() entries, one SQL type per column.
            m_base.getData(col, 0, -1, wrapper, rowIndex, m_context.m_columnTypes[col], m_context.m_operation,
                m_settings);
            row[col] = wrapper;
            // A SQL NULL becomes a Java null here rather than whatever the wrapper's object would
            // be.
            objects[col] = wrapper.isNull() ? null : wrapper.getObject();
        }
        // The fields are set only after every column has been read, so if the base throws partway
        // through, the previously cached row stays whole and consistent.
        m_currRow = row;
        m_currRowObjects = objects;
        m_currRowIndex = rowIndex;
    }

    @Override
    public void setHiveServer2Buffer(
        com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchResultsResp buffer)
    {
        super.setHiveServer2Buffer(buffer);
        m_base.setHiveServer2Buffer(buffer);
    }

    @Override
    protected void handleInitializeBuffer() throws ErrorException
    {
        m_base.initializeBuffer();
        // The cache belongs to the previous response, so it is dropped before any new row is read.
        m_currRow = null;
        m_currRowObjects = null;
        m_currRowIndex = -1;
        if (0 < m_numRows && null != m_context.m_columnTypes)
        {
            parseRow(0);
        }
    }

    @Override
    protected void setNumRows() throws ErrorException
    {
        m_base.setNumRows();
        m_numRows = m_base.getNumRowsInBuffer();
    }
}
