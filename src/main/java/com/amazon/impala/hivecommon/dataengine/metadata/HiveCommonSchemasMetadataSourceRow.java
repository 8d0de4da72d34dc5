package com.amazon.impala.hivecommon.dataengine.metadata;

/**
 * Represents a data row for schema metadata.
 */
public class HiveCommonSchemasMetadataSourceRow {

    public HiveCommonSchemasMetadataSourceRow(String in_catalog, String in_schema) {
        m_catalogName = in_catalog;
        m_schemaName = in_schema;
    }

    /**
     * Returns the catalog name for this row.
     * @return the catalog name.
     */
    public String getCatalogName() {
        return m_catalogName;
    }

    /**
     * Returns the database name for this row.
     * @return the database name.
     */
    public String getSchemaName() {
        return m_schemaName;
    }

    private final String m_catalogName;
    private final String m_schemaName;
}
