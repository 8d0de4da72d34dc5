package com.amazon.impala.hivecommon.dataengine.metadata;

/**
 * Represents a data row for function metadata
 */
public class HiveCommonFunctionsMetadataSourceRow {

    public HiveCommonFunctionsMetadataSourceRow(String in_catalog,
        String in_schema,
        String in_functionName,
        String in_comment,
        int in_functionType,
        String in_specificName) {
        m_catalogName = in_catalog;
        m_schemaName = in_schema;
        m_functionName = in_functionName;
        m_comments = in_comment;
        m_functionType = in_functionType;
        m_specificName = in_specificName;
    }

    /**
     * Returns the catalog name for this row.
     * @return the catalog name.
     */
    public String getCatalogName() {
        return m_catalogName;
    }

    /**
     * Returns the comments for this row.
     * @return the comments related to the function.
     */
    public String getComments() {
        return m_comments;
    }

    /**
     * Returns the function name for this row.
     * @return the function name.
     */
    public String getFunctionName() {
        return m_functionName;
    }

    /**
     * Returns the function type for this row.
     * @return the function type.
     */
    public int getFunctionType() {
        return m_functionType;
    }

    /**
     * Returns the schema name for this row.
     * @return the schema name.
     */
    public String getSchemaName() {
        return m_schemaName;
    }

    /**
     * Returns the specific name for this row.
     * @return the specific name.
     */
    public String getSpecificName() {
        return m_specificName;
    }

    private final String m_catalogName;
    private final String m_schemaName;
    private final String m_functionName;
    private final int m_functionType;
    private final String m_comments;
    private final String m_specificName;
}
