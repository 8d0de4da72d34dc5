/*
 * Holds the rows that a subclass constructor adds to m_rows and walks them with a single index
 * cursor, so subclasses only supply getMetadata for the current row. The shared passes helper lets
 * subclasses drop rows whose values fail a request filter.
 */
package com.amazon.impala.hivecommon.dataengine.metadata;

import com.amazon.impala.dsi.dataengine.filters.IFilter;
import com.amazon.impala.dsi.dataengine.interfaces.IMetadataSource;
import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * A metadata source over a list of rows read from the server, with the filters of the request applied.
 *
 * @param <T> the row type.
 */
abstract class HiveJDBCRowListMetadataSource<T> implements IMetadataSource
{
    protected final ILogger m_logger;
    protected List<T> m_rows = new ArrayList<T>();
    /**
     * -1 means before the first row; valid row indexes run from 0 to m_rows.size() - 1.
     */
    protected int m_currentIndex = -1;

    protected HiveJDBCRowListMetadataSource(ILogger logger)
    {
        m_logger = logger;
    }

    @Override
    public void close()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        closeCursor();
    }

    @Override
    public void closeCursor()
    {
        // Only the position is reset, so the rows stay and a later moveToNextRow starts again at
        // the first one.
        m_currentIndex = -1;
    }

    @Override
    public boolean hasMoreRows()
    {
        // Example with 2 rows: at index -1, 0 < 2 is true, so a row remains; at index 1, 2 < 2 is
        // false, so there are no more rows.
        return m_currentIndex + 1 < m_rows.size();
    }

    @Override
    public boolean moveToNextRow()
    {
        if (!hasMoreRows())
        {
            return false;
        }
        m_currentIndex++;
        return true;
    }

    /**
     * @return the current row.
     */
    protected T current()
    {
        // Calling this before moveToNextRow, or after closeCursor, asks for index -1, and the list
        // throws IndexOutOfBoundsException.
        return m_rows.get(m_currentIndex);
    }

    /**
     * @return true if the value passes every filter on the column.
     */
    protected static boolean passes(List<IFilter> filters, MetadataSourceColumnTag tag, String value)
    {
        // A null list, or one with no filter on this tag, lets every value through. Each matching
        // filter sees the value in a fresh VARCHAR wrapper, and the first rejection ends the
        // check.
        if (null != filters)
        {
            for (IFilter filter : filters)
            {
                if (tag == filter.getColumnTag())
                {
                    DataWrapper data = new DataWrapper();
                    data.setVarChar(value);
                    if (!filter.filter(data))
                    {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
