package com.amazon.impala.hivecommon.dataengine.metadata;

/**
 * Represents a data row for table metadata.
 */
public class HiveCommonTablesMetadataSourceRow {
    public HiveCommonTablesMetadataSourceRow(String in_catalog, String in_schema,
        String in_table, String in_type, String in_comment) {
        m_catalogName = in_catalog;
        m_schemaName = in_schema;
        m_tableName = in_table;
        m_tableType = in_type;
        m_comments = in_comment;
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
     * @return the comments.
     */
    public String getComments() {
        return m_comments;
    }

    /**
     * Returns the database name for this row.
     * @return the database name.
     */
    public String getSchemaName() {
        return m_schemaName;
    }

    /**
     * Returns the table name for this row.
     * @return the table name.
     */
    public String getTableName() {
        return m_tableName;
    }

    /**
     * Returns the table type for this row.
     * @return the table type.
     */
    public String getTableType() {
        return m_tableType;
    }

    private final String m_catalogName;
    private final String m_comments;
    private final String m_schemaName;
    private final String m_tableName;
    private final String m_tableType;
}
