/*
 * Immutable holder for a product name and version pair, set once in the constructor and read
 * through two getters.
 */
package com.amazon.impala.hivecommon;

public class DatabaseMetadataInfo {
    private final String dbmdProductName;
    private final String dbmdProductVersion;

    public DatabaseMetadataInfo(String productName, String productVersion) {
        dbmdProductName = productName;
        dbmdProductVersion = productVersion;
    }

    public String getDbmdProductName() {
        return dbmdProductName;
    }

    public String getDbmdProductVersion() {
        return dbmdProductVersion;
    }
}
