package com.amazon.impala.dsi.dataengine.utilities;

/**
 * The auto-generated values a statement is asked to return: by column position or by column
 * name.
 */
public class ParameterGeneratedValues
{
    private final int[] m_columnIndexes;

    private final String[] m_columnNames;

    /**
     * @param columnIndexes The positions of the columns whose generated values to return.
     */
    public ParameterGeneratedValues(int[] columnIndexes)
    {
        m_columnIndexes = (null == columnIndexes) ? null : columnIndexes.clone();
        m_columnNames = null;
    }

    /**
     * @param columnNames The names of the columns whose generated values to return.
     */
    public ParameterGeneratedValues(String[] columnNames)
    {
        m_columnIndexes = null;
        m_columnNames = (null == columnNames) ? null : columnNames.clone();
    }

    /**
     * @return The column positions asked for, or null.
     */
    public int[] getColumnIndexes()
    {
        return (null == m_columnIndexes) ? null : m_columnIndexes.clone();
    }

    /**
     * @return The column names asked for, or null.
     */
    public String[] getColumnNames()
    {
        return (null == m_columnNames) ? null : m_columnNames.clone();
    }
}
