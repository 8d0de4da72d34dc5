package com.amazon.impala.jdbc.jdbc42;

import com.amazon.impala.dsi.dataengine.interfaces.IDataEngine;
import com.amazon.impala.dsi.dataengine.interfaces.IResultSet;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceID;
import com.amazon.impala.dsi.dataengine.utilities.OrderType;
import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.jdbc.common.SConnection;
import com.amazon.impala.jdbc.common.SDatabaseMetaData;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Proxy class for the java.sql.DatabaseMetaData implementation of JDBC 4.2
 * (java.sql.DatabaseMetaData) for the Impala JDBC Driver.
 */
public class S42DatabaseMetaData extends SDatabaseMetaData {
    /**
     * Value returned by getJDBCMinorVersion for JDBC 4.2.
     */
    private static final int JDBC_MINOR_VERSION = 2;

    /**
     * To create an instance of S42DatabaseMetaData
     *
     * @param connection the connection that created this object.
     * @param logger the logger that should print out LOGS to the file.
     * @throws SQLException 
     */
    public S42DatabaseMetaData(SConnection connection, ILogger logger) throws SQLException {
        super(connection, logger);
    }

    /**
     * Synchronized because m_resultSets is mutated. searchPatterns must be an ArrayList. Any other
     * List fails the cast, and the catch converts that failure to SQLException. Rows are ordered
     * with OrderType.JDBC_42.
     */
    protected synchronized ResultSet createMetaDataResult(MetadataSourceID metadataID, List<String> searchPatterns) throws SQLException {
        try {
            IResultSet intResultSet = ((IDataEngine) m_dataEngine).makeNewMetadataResult(metadataID, (ArrayList<String>) searchPatterns, getSearchStringEscape(), getIdentifierQuoteString(), false, OrderType.JDBC_42);

            S42MetaDataProxy metaDataResult = new S42MetaDataProxy(this, intResultSet, metadataID, m_logger);

            m_resultSets.add(metaDataResult);
            return metaDataResult;
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener);
        }
    }

    /**
     * Builds the proxy without an internal result set. It is still tracked in m_resultSets like
     * any other metadata result.
     */
    protected synchronized ResultSet createNullMetaDataResult(MetadataSourceID metadataID) throws SQLException {
        try {
            S42MetaDataProxy metaDataResult = new S42MetaDataProxy(this, null, metadataID, m_logger);

            m_resultSets.add(metaDataResult);
            return metaDataResult;
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener);
        }
    }

    /**
     * Same as createMetaDataResult, but with OrderType.NONE, so rows keep the order the data
     * engine produces.
     */
    protected synchronized ResultSet createUnorderedMetaDataResult(MetadataSourceID metadataID, List<String> searchPatterns)
            throws SQLException {
        try {
            IResultSet intResultSet = ((IDataEngine) m_dataEngine).makeNewMetadataResult(metadataID, (ArrayList<String>) searchPatterns, getSearchStringEscape(), getIdentifierQuoteString(), false, OrderType.NONE);

            S42MetaDataProxy metaDataResult = new S42MetaDataProxy(this, intResultSet, metadataID, m_logger);

            m_resultSets.add(metaDataResult);
            return metaDataResult;
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener);
        }
    }

    @Override
    public int getJDBCMinorVersion() throws SQLException{
        try {
            LogUtilities.logFunctionEntrance(m_logger);
            checkParentConnection();
            return JDBC_MINOR_VERSION;
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    /**
     * Retrieves a description of the pseudo or hidden columns available in a given table within the specified catalog and schema.
     * Pseudo or hidden columns may not always be stored within a table and are not visible in a ResultSet unless they are specified in the query.
     *
     * @throws SQLException
     */
    @Override
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, 
                                      String tableNamePattern, String columnNamePattern) throws SQLException {
        try {
            LogUtilities.logFunctionEntrance(m_logger, catalog, schemaPattern, tableNamePattern, columnNamePattern);
            checkParentConnection();

            // Pattern order is catalog, schema, table, column. Null arguments are added as they
            // are. An ArrayList is required by the cast in createMetaDataResult.
            List<String> searchPatterns = new ArrayList<String>();
            searchPatterns.add(catalog);
            searchPatterns.add(schemaPattern);
            searchPatterns.add(tableNamePattern);
            searchPatterns.add(columnNamePattern);

            return this.createMetaDataResult(MetadataSourceID.PSEUDO_COLUMNS_JDBC41, searchPatterns);
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    /**
     * Generated keys are never returned.
     *
     * @return false
     * @throws SQLException
     */
    @Override
    public boolean generatedKeyAlwaysReturned() throws SQLException {
        // No logging or parent-connection check, so this returns false even after the connection
        // has closed.
        return false;
    }

    /**
     * Impala driver does not support REF CURSOR
     *
     * @throws SQLException
     */
    @Override
    public boolean supportsRefCursors() throws SQLException {
        try {
            LogUtilities.logFunctionEntrance(m_logger);
            checkParentConnection();

            return false;
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    /**
     * Always returns 0.
     *
     * @throws SQLException
     */
    @Override
    public long getMaxLogicalLobSize() throws SQLException {
        try {
            LogUtilities.logFunctionEntrance(m_logger);
            checkParentConnection();

            // By the JDBC contract, 0 means the limit is unknown or there is none.
            return 0L;
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }
}
