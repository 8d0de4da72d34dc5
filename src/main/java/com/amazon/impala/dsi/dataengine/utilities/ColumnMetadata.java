package com.amazon.impala.dsi.dataengine.utilities;

import com.amazon.impala.dsi.core.impl.DSIDriver;
import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.exceptions.NumericOverflowException;
import com.amazon.impala.dsi.utilities.DSIMessageKey;

/**
 * The metadata of a column, with setters: names, length, nullability and type.
 */
public class ColumnMetadata implements IColumn
{
    /** The largest column length (2^32 - 1). */
    public static final long MAX_COLUMN_LENGTH = 4294967295L;

    private final TypeMetadata m_typeMetadata;

    private String m_catalogName = null;

    private String m_schemaName = null;

    private String m_tableName = null;

    private String m_name = null;

    private String m_label = null;

    private long m_columnLength = 0;

    private Nullable m_nullable = Nullable.UNKNOWN;

    private boolean m_isAutoUnique = false;

    /**
     * Creates the metadata of a column of the given type.
     *
     * @param typeMetadata The type of the column.
     * @throws NullPointerException If the type is null.
     */
    public ColumnMetadata(TypeMetadata typeMetadata) throws NullPointerException
    {
        if (null == typeMetadata)
        {
            throw new NullPointerException("typeMetadata");
        }
        m_typeMetadata = typeMetadata;
    }

    /**
     * Copies the metadata of a column; the copy has its own type metadata.
     *
     * @param column The column to copy.
     * @return The copy.
     */
    public static ColumnMetadata copyOf(IColumn column)
    {
        ColumnMetadata copy = new ColumnMetadata(column.getTypeMetadata().copy());
        copy.m_catalogName = column.getCatalogName();
        copy.m_schemaName = column.getSchemaName();
        copy.m_tableName = column.getTableName();
        copy.m_name = column.getName();
        copy.m_label = column.getLabel();
        copy.m_columnLength = column.getColumnLength();
        copy.m_nullable = column.getNullable();
        copy.m_isAutoUnique = column.isAutoUnique();
        return copy;
    }

    @Override
    public String getCatalogName()
    {
        return m_catalogName;
    }

    /**
     * @param catalogName The catalog of the column's table.
     */
    public void setCatalogName(String catalogName)
    {
        m_catalogName = catalogName;
    }

    @Override
    public String getSchemaName()
    {
        return m_schemaName;
    }

    /**
     * @param schemaName The schema of the column's table.
     */
    public void setSchemaName(String schemaName)
    {
        m_schemaName = schemaName;
    }

    @Override
    public String getTableName()
    {
        return m_tableName;
    }

    /**
     * @param tableName The column's table.
     */
    public void setTableName(String tableName)
    {
        m_tableName = tableName;
    }

    @Override
    public String getName()
    {
        return m_name;
    }

    /**
     * @param name The column name.
     */
    public void setName(String name)
    {
        m_name = name;
    }

    @Override
    public String getLabel()
    {
        return (null == m_label) ? m_name : m_label;
    }

    /**
     * @param label The column label.
     */
    public void setLabel(String label)
    {
        m_label = label;
    }

    @Override
    public long getColumnLength()
    {
        return m_columnLength;
    }

    /**
     * @param columnLength The maximum length of a value, 0 to 2^32 - 1.
     * @throws NumericOverflowException If the length is outside that range.
     */
    public void setColumnLength(long columnLength) throws NumericOverflowException
    {
        if (0 > columnLength || MAX_COLUMN_LENGTH < columnLength)
        {
            throw new NumericOverflowException(
                DSIDriver.DSI_COMPONENT_ID,
                DSIMessageKey.NUMERIC_OVERFLOW.name(),
                String.valueOf(columnLength),
                "column length");
        }
        m_columnLength = columnLength;
    }

    @Override
    public Nullable getNullable()
    {
        return m_nullable;
    }

    /**
     * @param nullable Whether the column accepts NULL.
     */
    public void setNullable(Nullable nullable)
    {
        m_nullable = nullable;
    }

    @Override
    public boolean isAutoUnique()
    {
        return m_isAutoUnique;
    }

    @Override
    public TypeMetadata getTypeMetadata()
    {
        return m_typeMetadata;
    }

    @Override
    public int hashCode()
    {
        int result = m_typeMetadata.hashCode();
        result = 31 * result + hash(m_catalogName);
        result = 31 * result + hash(m_schemaName);
        result = 31 * result + hash(m_tableName);
        result = 31 * result + hash(m_name);
        result = 31 * result + hash(m_label);
        result = 31 * result + (int) (m_columnLength ^ (m_columnLength >>> 32));
        return 31 * result + m_nullable.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (null == obj || getClass() != obj.getClass())
        {
            return false;
        }
        ColumnMetadata other = (ColumnMetadata) obj;
        return m_typeMetadata.equals(other.m_typeMetadata)
            && same(m_catalogName, other.m_catalogName)
            && same(m_schemaName, other.m_schemaName)
            && same(m_tableName, other.m_tableName)
            && same(m_name, other.m_name)
            && same(m_label, other.m_label)
            && m_columnLength == other.m_columnLength
            && m_nullable == other.m_nullable
            && m_isAutoUnique == other.m_isAutoUnique;
    }

    private static int hash(String value)
    {
        return (null == value) ? 0 : value.hashCode();
    }

    private static boolean same(String left, String right)
    {
        return (null == left) ? null == right : left.equals(right);
    }
}
