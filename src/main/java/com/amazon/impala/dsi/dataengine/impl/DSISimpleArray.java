/*
 * Keeps a copy of an array's elements in memory and serves any slice of them, either as a copied
 * Object[] from createArray or as a forward-only result set from createResultSet whose rows are
 * the 1-based INDEX and the element as VALUE. Both go through checkRange, which checks the 0-based
 * start and the count (-1 for the rest) and returns the exclusive end. The element column is
 * settled once in the constructor. Its metadata gives the VALUE column of the result set and the
 * type that getData writes each element with.
 */
package com.amazon.impala.dsi.dataengine.impl;

import com.amazon.impala.dsi.core.impl.DSIDriver;
import com.amazon.impala.dsi.dataengine.interfaces.IArray;
import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.dataengine.interfaces.IResultSet;
import com.amazon.impala.dsi.dataengine.utilities.ColumnMetadata;
import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.impala.dsi.utilities.DSIMessageKey;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An array whose elements are held in memory.
 */
public class DSISimpleArray implements IArray
{
    private final Object[] m_elements;

    private final IColumn m_baseColumn;

    /**
     * @param elements The elements, in the Java classes DataWrapper keeps for the element type
     *        (IArray for the elements of a nested array).
     * @param arrayColumn The ARRAY column (its nested column is the element column), or the
     *        element column itself.
     */
    public DSISimpleArray(Object[] elements, IColumn arrayColumn)
    {
        // The clone copies only the array of references, so later replacing entries in the
        // caller's array does not change this one; the element objects themselves are shared.
        m_elements = elements.clone();
        List<? extends IColumn> nested = arrayColumn.getTypeMetadata().getNestedColumnList();
        // An ARRAY column with at least one nested column yields its first nested column; an ARRAY
        // column whose nested list is null or empty, or any other column, is used as the element
        // column itself.
        m_baseColumn = (Types.ARRAY == arrayColumn.getTypeMetadata().getType()
            && null != nested && !nested.isEmpty()) ? nested.get(0) : arrayColumn;
    }

    @Override
    public Object createArray(long index, int count) throws ErrorException
    {
        int end = checkRange(index, count);
        // The end is exclusive: with 5 elements, index 1 and count -1 give end 5 and the 4
        // elements at positions 1 to 4.
        return Arrays.copyOfRange(m_elements, (int) index, end);
    }

    @Override
    public IResultSet createResultSet(long index, int count)
    {
        // The cast happens before the check, but start is only used once checkRange has bounded
        // index by the array length.
        final int start = (int) index;
        final int end;
        final ArrayList<ColumnMetadata> columns = new ArrayList<ColumnMetadata>();
        try
        {
            end = checkRange(index, count);
            ColumnMetadata indexColumn = new ColumnMetadata(TypeMetadata.createTypeMetadata(Types.INTEGER));
            indexColumn.setName("INDEX");
            columns.add(indexColumn);
            ColumnMetadata valueColumn = ColumnMetadata.copyOf(m_baseColumn);
            valueColumn.setName("VALUE");
            valueColumn.setLabel("VALUE");
            columns.add(valueColumn);
        }
        catch (ErrorException e)
        {
            // createResultSet declares no checked exception, so a range error leaves as an
            // unchecked IndexOutOfBoundsException carrying the same message.
            throw new IndexOutOfBoundsException(e.getMessage());
        }
        final int valueType = m_baseColumn.getTypeMetadata().getType();

        return new DSISimpleResultSet()
        {
            // Starts one row before the slice, so the first doMoveToNextRow lands on the element
            // at start.
            private int m_row = start - 1;

            @Override
            public boolean getData(int column, long offset, long maxSize, DataWrapper data)
                throws ErrorException
            {
                if (0 == column)
                {
                    // Reports positions 1-based: the element at position 0 is given index 1.
                    data.setInteger(m_row + 1);
                }
                else if (1 == column)
                {
                    data.setData(valueType, m_elements[m_row]);
                }
                else
                {
                    throw invalidColumn(column);
                }
                // Each value is written whole in one call; offset and maxSize are not used, so
                // there is never more data to fetch.
                return false;
            }

            @Override
            public ArrayList<? extends IColumn> getSelectColumns()
            {
                return columns;
            }

            @Override
            public long getRowCount()
            {
                // With index 2 and count 3, end is 5 and the count is 3.
                return end - start;
            }

            @Override
            public boolean hasRowCount()
            {
                return true;
            }

            @Override
            public boolean hasMoreRows()
            {
                return m_row + 1 < end;
            }

            @Override
            public boolean supportsHasMoreRows()
            {
                return true;
            }

            @Override
            protected boolean doMoveToNextRow()
            {
                if (m_row + 1 >= end)
                {
                    return false;
                }
                m_row++;
                return true;
            }

            @Override
            protected void doCloseCursor()
            {
                // Putting the cursor at end makes hasMoreRows and doMoveToNextRow report no
                // further rows.
                m_row = end;
            }
        };
    }

    @Override
    public IColumn getBaseColumn()
    {
        return m_baseColumn;
    }

    // Checks index and count (-1 for the rest) and returns the end position.
    private int checkRange(long index, int count) throws ErrorException
    {
        // An index equal to the length is accepted, giving an empty slice (length 3, index 3,
        // count 0 or -1 gives end 3); with a count of 0 or more the slice must end within the
        // array. The message gives the index 1-based.
        if (0 > index || m_elements.length < index || -1 > count
            || (0 <= count && m_elements.length < index + count))
        {
            throw DSIDriver.s_DSIMessages.createGeneralException(
                DSIMessageKey.INVALID_ARRAY_INDEX.name(),
                String.valueOf(index + 1),
                String.valueOf(count));
        }
        return (-1 == count) ? m_elements.length : (int) (index + count);
    }
}
