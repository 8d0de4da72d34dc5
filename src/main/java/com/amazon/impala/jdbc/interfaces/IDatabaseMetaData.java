package com.amazon.impala.jdbc.interfaces;

import java.io.Closeable;
import java.sql.DatabaseMetaData;

/**
 * Provides the interface for DatabaseMetadata object
 */
public interface IDatabaseMetaData extends DatabaseMetaData, Closeable {

    /**
     * Redeclared without IOException, so callers of close need not catch it.
     */
    @Override
    public void close();
}
