package com.amazon.impala.sqlengine.dsiext.dataengine;

/**
 * The catalog, schema and name of a table or procedure.
 */
public class Identifier
{
    private String m_catalog;

    private String m_schema;

    private String m_name;

    /**
     * @return The catalog, or null.
     */
    public String getCatalog()
    {
        return m_catalog;
    }

    /**
     * @param catalog   The catalog, or null.
     */
    public void setCatalog(String catalog)
    {
        m_catalog = catalog;
    }

    /**
     * @return The schema, or null.
     */
    public String getSchema()
    {
        return m_schema;
    }

    /**
     * @param schema    The schema, or null.
     */
    public void setSchema(String schema)
    {
        m_schema = schema;
    }

    /**
     * @return The name.
     */
    public String getName()
    {
        return m_name;
    }

    /**
     * @param name  The name.
     */
    public void setName(String name)
    {
        m_name = name;
    }

    @Override
    public String toString()
    {
        return m_catalog + "." + m_schema + "." + m_name;
    }
}
