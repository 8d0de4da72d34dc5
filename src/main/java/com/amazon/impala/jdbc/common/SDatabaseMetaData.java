/*
 * Answers JDBC database metadata questions for one SConnection, either from fixed values, from DSI
 * connection and driver properties, or by asking a data engine for a metadata result. The
 * constructor creates a DSI statement on the connection's DSI connection and a data engine from
 * that statement, and registers the connection's warning listener on both. Most answers pass
 * through answer, and the data engine result methods pass through getMetadata; both check that the
 * connection is still open. getMetadata then copies the restrictions into an ArrayList and hands
 * them to the ordered or unordered factory that a subclass supplies. Open results are listed in
 * m_resultSets, and close closes a snapshot of them before closing the data engine and then the
 * statement.
 */
package com.amazon.impala.jdbc.common;

import com.amazon.impala.dsi.core.impl.DSIConnection;
import com.amazon.impala.dsi.core.impl.DSIDriverSingleton;
import com.amazon.impala.dsi.core.interfaces.IDriver;
import com.amazon.impala.dsi.core.interfaces.IStatement;
import com.amazon.impala.dsi.core.utilities.PropertyUtilities;
import com.amazon.impala.dsi.core.utilities.Variant;
import com.amazon.impala.dsi.dataengine.impl.DSIMetadataOnlyResultSet;
import com.amazon.impala.dsi.dataengine.interfaces.IDataEngine;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceID;
import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.exceptions.JDBCMessageKey;
import com.amazon.impala.jdbc.common.utilities.WrapperUtilities;
import com.amazon.impala.jdbc.interfaces.IDatabaseMetaData;
import com.amazon.impala.jdbc.jdbc41.utilities.ClientInfoPropertiesResultSet;
import com.amazon.impala.sqlengine.aeprocessor.aetree.ScalarFunctionID;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ExceptionType;
import com.amazon.impala.utilities.MetaDataFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/**
 * JDBC database metadata of a connection. The result set calls ask the data engine of a DSI
 * statement for a metadata result (makeNewMetadataResult) with a MetadataSourceID and the call's
 * arguments, in the order of the JDBC method, as restrictions; the answers about the driver come
 * from the DSI driver and connection properties.
 * <p>
 * Restrictions, by source: TABLES: catalog, schema pattern, table pattern, the table types joined
 * with commas (null for all); FOREIGN_KEYS: primary key catalog, schema, table, then foreign key
 * catalog, schema, table (null where the call has none); SPECIAL_COLUMNS: catalog, schema, table,
 * identifier type (1 best row identifier, 2 version columns), scope, nullable; STATISTICS:
 * catalog, schema, table, unique, approximate; UDT: catalog, schema pattern, type name pattern,
 * the types joined with commas; CATALOG_ONLY, TABLETYPE_ONLY and TYPE_INFO: none.
 */
public abstract class SDatabaseMetaData implements IDatabaseMetaData
{
    /** DSI driver property holding the driver name. */
    private static final int DRIVER_NAME_PROPERTY = 3;

    /** Longest catalog, schema, table or column name. */
    private static final int MAX_NAME_LENGTH = 128;

    /** Identifier type of the SPECIAL_COLUMNS restriction for getBestRowIdentifier. */
    private static final int BEST_ROW_IDENTIFIER = 1;

    /** Identifier type of the SPECIAL_COLUMNS restriction for getVersionColumns. */
    private static final int VERSION_COLUMNS = 2;

    /** The data engine that builds the metadata results. */
    protected IDataEngine m_dataEngine;

    /** The DSI statement of the data engine. */
    protected IStatement m_parentStatement;

    /** The metadata results that are open. */
    protected final List<ResultSet> m_resultSets = Collections.synchronizedList(new ArrayList<ResultSet>());

    /** The logger. */
    protected ILogger m_logger;

    /** The connection's warning listener. */
    protected SWarningListener m_warningListener;

    /**
     * The connection this metadata belongs to. Its closed state gates the answers. Its DSI
     * connection supplies the product, transaction and schema properties, which are read on each
     * call rather than cached.
     */
    private final SConnection m_connection;

    /**
     * Constructor.
     *
     * @param connection  The connection.
     * @param logger      The logger.
     *
     * @throws SQLException if the DSI statement or its data engine cannot be created.
     */
    public SDatabaseMetaData(SConnection connection, ILogger logger) throws SQLException
    {
        m_connection = connection;
        m_logger = logger;
        // The warning listener is read before the try block so that the catch can hand it to the
        // exception converter even when statement creation fails.
        m_warningListener = connection.getWarningListener();
        try
        {
            // The statement comes from the connection's DSI connection and the data engine is
            // created from that statement, so the statement must exist first; close tears them
            // down in the reverse order.
            m_parentStatement = connection.getDSIConnection().createStatement();
            // Registering the listener on both the statement and the engine sends warnings raised
            // by either of them to the connection's listener.
            m_parentStatement.registerWarningListener(m_warningListener);
            m_dataEngine = m_parentStatement.createDataEngine();
            m_dataEngine.registerWarningListener(m_warningListener);
        }
        catch (Exception e)
        {
            // Any exception, checked or runtime, from the DSI calls above is turned into a
            // SQLException through the shared converter, which is also given the listener and the
            // logger.
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    /**
     * Creates a metadata result ordered as the JDBC method specifies.
     *
     * @param metadataSourceID  The kind of metadata.
     * @param restrictions      The restrictions (an ArrayList).
     *
     * @return the result set.
     *
     * @throws SQLException if the data engine cannot build it.
     */
    protected abstract ResultSet createMetaDataResult(MetadataSourceID metadataSourceID, List<String> restrictions)
        throws SQLException;

    /**
     * Creates a metadata result in the order the data engine gives the rows.
     *
     * @param metadataSourceID  The kind of metadata.
     * @param restrictions      The restrictions (an ArrayList).
     *
     * @return the result set.
     *
     * @throws SQLException if the data engine cannot build it.
     */
    protected abstract ResultSet createUnorderedMetaDataResult(
        MetadataSourceID metadataSourceID,
        List<String> restrictions) throws SQLException;

    /**
     * Creates an empty metadata result without a DSI result set.
     *
     * @param metadataSourceID The kind of metadata.
     *
     * @return the result set.
     *
     * @throws SQLException if it cannot be created.
     */
    protected abstract ResultSet createNullMetaDataResult(MetadataSourceID metadataSourceID)
        throws SQLException;

    /**
     * @throws SQLException CONNECTION_CLOSED if the connection is closed.
     */
    protected void checkParentConnection() throws SQLException
    {
        // Every closed-connection check ends here, so callers of answer and getMetadata all see
        // the same SQLException, carrying CONNECTION_CLOSED with the default exception type.
        if (m_connection.isClosed())
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.CONNECTION_CLOSED, m_warningListener, ExceptionType.DEFAULT);
        }
    }

    /**
     * Removes a metadata result that was closed.
     */
    void onResultSetClosed(ResultSet resultSet)
    {
        // The list is synchronized, so this removal takes its lock. A result that is not listed,
        // or is removed twice, leaves the list unchanged because List.remove just returns false.
        m_resultSets.remove(resultSet);
    }

    /**
     * Closes the open metadata results, the data engine and its DSI statement.
     */
    @Override
    public void close()
    {
        List<ResultSet> resultSets;
        // The copy is taken while holding the list's lock, and the loop then walks the private
        // copy. Removals from m_resultSets during each close, such as through onResultSetClosed,
        // therefore cannot disturb the iteration.
        synchronized (m_resultSets)
        {
            resultSets = new ArrayList<ResultSet>(m_resultSets);
        }
        for (ResultSet resultSet : resultSets)
        {
            try
            {
                resultSet.close();
            }
            catch (SQLException e)
            {
                // A result that fails to close is only logged, so the remaining results, the data
                // engine and the statement still get closed.
                LogUtilities.logError(e, m_logger);
            }
        }
        // The data engine is closed before the statement it was created from, which is the reverse
        // of the constructor's order.
        m_dataEngine.close();
        m_parentStatement.close();
    }

    // /////////////////////////////////////////////////////////////////////////////////////////
    // Driver and connection properties
    // /////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public String getURL() throws SQLException
    {
        // Like most answers here, the value passes through answer, so a closed connection throws
        // CONNECTION_CLOSED; the argument itself is still evaluated before that check.
        return answer(m_connection.getURL());
    }

    @Override
    public String getUserName() throws SQLException
    {
        return answer(m_connection.getUserName());
    }

    @Override
    public Connection getConnection() throws SQLException
    {
        // Returns the owning SConnection itself, the JDBC Connection this metadata was made for.
        return answer(m_connection);
    }

    /**
     * Asks the connection directly rather than through answer, so this method makes no
     * closed-connection check of its own.
     */
    @Override
    public boolean isReadOnly() throws SQLException
    {
        return m_connection.isReadOnly();
    }

    @Override
    public String getDatabaseProductName() throws SQLException
    {
        // The DBMS name property of the DSI connection, or an empty string when the property is
        // absent.
        return answer(getConnectionProperty(DSIConnection.CONN_DBMS_NAME));
    }

    @Override
    public String getDatabaseProductVersion() throws SQLException
    {
        return answer(getConnectionProperty(DSIConnection.CONN_DBMS_VER));
    }

    @Override
    public int getDatabaseMajorVersion() throws SQLException
    {
        // getDatabaseProductVersion already checks the connection. CommonUtils.getVersionPart then
        // takes part 0 of that string for the major version, and part 1 for the minor version
        // below.
        return CommonUtils.getVersionPart(getDatabaseProductVersion(), 0);
    }

    @Override
    public int getDatabaseMinorVersion() throws SQLException
    {
        return CommonUtils.getVersionPart(getDatabaseProductVersion(), 1);
    }

    @Override
    public String getDriverName() throws SQLException
    {
        return answer(getDriverProperty(DRIVER_NAME_PROPERTY));
    }

    @Override
    public String getDriverVersion() throws SQLException
    {
        return answer(getDriverProperty(AbstractDriver.DRIVER_VERSION_PROPERTY));
    }

    /**
     * Declared without SQLException, so it skips answer and still works on a closed connection.
     * When there is no driver singleton, getVersionPart is given an empty string.
     */
    @Override
    public int getDriverMajorVersion()
    {
        return CommonUtils.getVersionPart(getDriverProperty(AbstractDriver.DRIVER_VERSION_PROPERTY), 0);
    }

    @Override
    public int getDriverMinorVersion()
    {
        return CommonUtils.getVersionPart(getDriverProperty(AbstractDriver.DRIVER_VERSION_PROPERTY), 1);
    }

    @Override
    public boolean supportsConvert(int fromType, int toType) throws SQLException
    {
        // No conversion pair is reported, whatever the two type codes are, which matches the
        // no-argument supportsConvert.
        return answer(false);
    }

    @Override
    public int getDefaultTransactionIsolation() throws SQLException
    {
        // Read committed is the only level reported when transactions are supported; otherwise the
        // answer is TRANSACTION_NONE.
        checkParentConnection();
        return m_connection.supportsTransactions()
            ? Connection.TRANSACTION_READ_COMMITTED : Connection.TRANSACTION_NONE;
    }

    @Override
    public boolean supportsTransactions() throws SQLException
    {
        return answer(m_connection.supportsTransactions());
    }

    @Override
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException
    {
        // Only the default level counts. With transactions, TRANSACTION_READ_COMMITTED (2) returns
        // true and TRANSACTION_SERIALIZABLE (8) returns false; without them, only TRANSACTION_NONE
        // (0) returns true. The closed check happens inside getDefaultTransactionIsolation.
        return level == getDefaultTransactionIsolation();
    }

    @Override
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException
    {
        // Each of the four transaction questions compares the CONN_TXN_CAPABLE value with one
        // capability, so at most one of them is true. When the property is absent the capability
        // is 0 and all four are false. The property is read before answer checks the connection.
        return answer(TXN_ALL == getTransactionCapability());
    }

    @Override
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException
    {
        return answer(TXN_DML == getTransactionCapability());
    }

    @Override
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException
    {
        return answer(TXN_DDL_COMMIT == getTransactionCapability());
    }

    @Override
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException
    {
        return answer(TXN_DDL_IGNORE == getTransactionCapability());
    }

    @Override
    public boolean supportsResultSetType(int type) throws SQLException
    {
        // Only forward-only results are reported; the scroll-insensitive and scroll-sensitive
        // types return false.
        return answer(ResultSet.TYPE_FORWARD_ONLY == type);
    }

    @Override
    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException
    {
        // Only the forward-only, read-only pair is supported; any other type or any updatable
        // concurrency gives false.
        return answer(ResultSet.TYPE_FORWARD_ONLY == type && ResultSet.CONCUR_READ_ONLY == concurrency);
    }

    @Override
    public boolean supportsResultSetHoldability(int holdability) throws SQLException
    {
        // Both holdability values are accepted, while getResultSetHoldability reports
        // CLOSE_CURSORS_AT_COMMIT as the default; any other int gives false.
        return answer(ResultSet.HOLD_CURSORS_OVER_COMMIT == holdability
            || ResultSet.CLOSE_CURSORS_AT_COMMIT == holdability);
    }

    @Override
    public RowIdLifetime getRowIdLifetime() throws SQLException
    {
        return answer(RowIdLifetime.ROWID_UNSUPPORTED);
    }

    @Override
    public boolean allProceduresAreCallable() throws SQLException
    {
        return answer(false);
    }

    @Override
    public boolean allTablesAreSelectable() throws SQLException
    {
        return answer(true);
    }

    @Override
    public boolean nullsAreSortedHigh() throws SQLException
    {
        // Of the four null-ordering questions, only this one returns true: nulls sort as larger
        // than other values, so they come last in ascending order and first in descending order.
        return answer(true);
    }

    @Override
    public boolean nullsAreSortedLow() throws SQLException
    {
        return answer(false);
    }

    @Override
    public boolean nullsAreSortedAtStart() throws SQLException
    {
        return answer(false);
    }

    @Override
    public boolean nullsAreSortedAtEnd() throws SQLException
    {
        return answer(false);
    }

    @Override
    public boolean usesLocalFiles() throws SQLException
    {
        return answer(false);
    }

    @Override
    public boolean usesLocalFilePerTable() throws SQLException
    {
        return answer(false);
    }

    @Override
    public boolean supportsMixedCaseIdentifiers() throws SQLException
    {
        return answer(false);
    }

    @Override
    public boolean storesUpperCaseIdentifiers() throws SQLException
    {
        return answer(false);
    }

    /**
     * Unquoted and quoted identifiers are both reported as stored in lower case, with mixed case
     * unsupported, so names in metadata rows are expected in lower case.
     */
    @Override
    public boolean storesLowerCaseIdentifiers() throws SQLException
    {
        return answer(true);
    }

    @Override
    public boolean storesMixedCaseIdentifiers() throws SQLException
    {
        return answer(false);
    }

    @Override
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException
    {
        return answer(false);
    }

    @Override
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException
    {
        return answer(false);
    }

    @Override
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException
    {
        return answer(true);
    }

    @Override
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException
    {
        return answer(false);
    }

    @Override
    public boolean supportsAlterTableWithAddColumn() throws SQLException
    {
        return answer(true);
    }

    @Override
    public boolean supportsAlterTableWithDropColumn() throws SQLException
    {
        return answer(true);
    }

    @Override
    public boolean supportsColumnAliasing() throws SQLException
    {
        return answer(true);
    }

    @Override
    public boolean nullPlusNonNullIsNull() throws SQLException
    {
        return answer(true);
    }

    @Override
    public boolean supportsConvert() throws SQLException
    {
        return answer(false);
    }

    @Override
    public boolean supportsTableCorrelationNames() throws SQLException
    {
        return answer(true);
    }

    @Override
    public boolean supportsDifferentTableCorrelationNames() throws SQLException
    {
        return answer(false);
    }

    @Override
    public boolean supportsExpressionsInOrderBy() throws SQLException
    {
        return answer(true);
    }

    @Override
    public boolean supportsOrderByUnrelated() throws SQLException
    {
        return answer(true);
    }

    @Override
    public boolean supportsGroupBy() throws SQLException
    {
        return answer(true);
    }

    @Override
    public boolean supportsGroupByUnrelated() throws SQLException
    {
        return answer(true);
    }

    @Override
    public boolean supportsGroupByBeyondSelect() throws SQLException
    {
        return answer(true);
    }

    @Override
    public boolean supportsLikeEscapeClause() throws SQLException
    {
        return answer(true);
    }

    @Override
    public boolean supportsMultipleResultSets() throws SQLException
    {
        return answer(false);
    }

    @Override
    public boolean supportsMultipleTransactions() throws SQLException
    {
        return answer(false);
    }

    @Override
    public boolean supportsNonNullableColumns() throws SQLException
    {
        return answer(true);
    }

    @Override
    public boolean supportsMinimumSQLGrammar() throws SQLException
    {
        return answer(true);
    }

    /**
     * Only the minimum ODBC grammar level is claimed. The core and extended levels return false,
     * as do the ANSI-92 levels above entry level.
     */
    @Override
    public boolean supportsCoreSQLGrammar() throws SQLException
    {
        return answer(false);
    }

    @Override
    public boolean supportsExtendedSQLGrammar() throws SQLException
    {
        return answer(false);
    }

    @Override
    public boolean supportsANSI92EntryLevelSQL() throws SQLException
    {
        return answer(true);
    }

    @Override
    public boolean supportsANSI92IntermediateSQL() throws SQLException
    {
        return answer(false);
    }

    @Override
    public boolean supportsANSI92FullSQL() throws SQLException
    {
        return answer(false);
    }

    @Override
    public boolean supportsIntegrityEnhancementFacility() throws SQLException
    {
        return answer(false);
    }

    @Override
    public boolean supportsOuterJoins() throws SQLException
    {
        return answer(true);
    }

    @Override
    public boolean supportsFullOuterJoins() throws SQLException
    {
        return answer(true);
    }

    @Override
    public boolean supportsLimitedOuterJoins() throws SQLException
    {
        return answer(true);
    }

    @Override
    public boolean isCatalogAtStart() throws SQLException
    {
        return answer(true);
    }

    @Override
    public boolean supportsCatalogsInDataManipulation() throws SQLException
    {
        return answer(false);
    }

    @Override
    public boolean supportsCatalogsInProcedureCalls() throws SQLException
    {
        return answer(false);
    }

    @Override
    public boolean supportsCatalogsInTableDefinitions() throws SQLException
    {
        return answer(false);
    }

    @Override
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException
    {
        return answer(false);
    }

    @Override
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException
    {
        return answer(false);
    }

    @Override
    public boolean supportsPositionedDelete() throws SQLException
    {
        return answer(false);
    }

    @Override
    public boolean supportsPositionedUpdate() throws SQLException
    {
        return answer(false);
    }

    @Override
    public boolean supportsSelectForUpdate() throws SQLException
    {
        return answer(false);
    }

    /**
     * No stored procedure support is claimed, yet getProcedures and getProcedureColumns still ask
     * the data engine, which decides what rows come back.
     */
    @Override
    public boolean supportsStoredProcedures() throws SQLException
    {
        return answer(false);
    }

    @Override
    public boolean supportsSubqueriesInComparisons() throws SQLException
    {
        return answer(true);
    }

    @Override
    public boolean supportsSubqueriesInExists() throws SQLException
    {
        return answer(true);
    }

    @Override
    public boolean supportsSubqueriesInIns() throws SQLException
    {
        return answer(true);
    }

    @Override
    public boolean supportsSubqueriesInQuantifieds() throws SQLException
    {
        return answer(false);
    }

    @Override
    public boolean supportsCorrelatedSubqueries() throws SQLException
    {
        return answer(true);
    }

    @Override
    public boolean supportsUnion() throws SQLException
    {
        return answer(true);
    }

    @Override
    public boolean supportsUnionAll() throws SQLException
    {
        return answer(true);
    }

    @Override
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException
    {
        return answer(false);
    }

    @Override
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException
    {
        return answer(false);
    }

    @Override
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException
    {
        return answer(true);
    }

    @Override
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException
    {
        return answer(true);
    }

    @Override
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException
    {
        return answer(true);
    }

    @Override
    public boolean supportsBatchUpdates() throws SQLException
    {
        return answer(true);
    }

    @Override
    public boolean supportsSavepoints() throws SQLException
    {
        return answer(false);
    }

    @Override
    public boolean supportsNamedParameters() throws SQLException
    {
        return answer(false);
    }

    @Override
    public boolean supportsMultipleOpenResults() throws SQLException
    {
        return answer(false);
    }

    @Override
    public boolean supportsGetGeneratedKeys() throws SQLException
    {
        return answer(false);
    }

    @Override
    public boolean locatorsUpdateCopy() throws SQLException
    {
        return answer(false);
    }

    @Override
    public boolean supportsStatementPooling() throws SQLException
    {
        return answer(false);
    }

    @Override
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException
    {
        return answer(false);
    }

    @Override
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException
    {
        return answer(false);
    }

    /**
     * In JDBC, zero means no limit or an unknown limit. Every max query here returns zero except
     * the four name lengths, which return MAX_NAME_LENGTH.
     */
    @Override
    public int getMaxBinaryLiteralLength() throws SQLException
    {
        return answer(0);
    }

    @Override
    public int getMaxCharLiteralLength() throws SQLException
    {
        return answer(0);
    }

    @Override
    public int getMaxColumnNameLength() throws SQLException
    {
        // 128 characters, the same limit as the schema, catalog and table name lengths.
        return answer(MAX_NAME_LENGTH);
    }

    @Override
    public int getMaxColumnsInGroupBy() throws SQLException
    {
        return answer(0);
    }

    @Override
    public int getMaxColumnsInIndex() throws SQLException
    {
        return answer(0);
    }

    @Override
    public int getMaxColumnsInOrderBy() throws SQLException
    {
        return answer(0);
    }

    @Override
    public int getMaxColumnsInSelect() throws SQLException
    {
        return answer(0);
    }

    @Override
    public int getMaxColumnsInTable() throws SQLException
    {
        return answer(0);
    }

    @Override
    public int getMaxConnections() throws SQLException
    {
        return answer(0);
    }

    @Override
    public int getMaxCursorNameLength() throws SQLException
    {
        return answer(0);
    }

    @Override
    public int getMaxIndexLength() throws SQLException
    {
        return answer(0);
    }

    @Override
    public int getMaxSchemaNameLength() throws SQLException
    {
        return answer(MAX_NAME_LENGTH);
    }

    @Override
    public int getMaxProcedureNameLength() throws SQLException
    {
        return answer(0);
    }

    @Override
    public int getMaxCatalogNameLength() throws SQLException
    {
        return answer(MAX_NAME_LENGTH);
    }

    @Override
    public int getMaxRowSize() throws SQLException
    {
        return answer(0);
    }

    @Override
    public int getMaxStatementLength() throws SQLException
    {
        return answer(0);
    }

    @Override
    public int getMaxStatements() throws SQLException
    {
        return answer(0);
    }

    @Override
    public int getMaxTableNameLength() throws SQLException
    {
        return answer(MAX_NAME_LENGTH);
    }

    @Override
    public int getMaxTablesInSelect() throws SQLException
    {
        return answer(0);
    }

    @Override
    public int getMaxUserNameLength() throws SQLException
    {
        return answer(0);
    }

    @Override
    public int getResultSetHoldability() throws SQLException
    {
        // The default holdability; supportsResultSetHoldability also accepts
        // HOLD_CURSORS_OVER_COMMIT.
        return answer(ResultSet.CLOSE_CURSORS_AT_COMMIT);
    }

    @Override
    public int getJDBCMajorVersion() throws SQLException
    {
        // JDBC 4 is the reported API major version.
        return answer(4);
    }

    @Override
    public int getSQLStateType() throws SQLException
    {
        // sqlStateSQL is the JDBC constant saying that SQLSTATE codes follow the SQL standard
        // rather than X/Open.
        return answer(sqlStateSQL);
    }

    @Override
    public String getIdentifierQuoteString() throws SQLException
    {
        // Identifiers are quoted with a backtick, not the ANSI double quote.
        return answer("`");
    }

    @Override
    public String getSQLKeywords() throws SQLException
    {
        // An empty list means no keywords are reported beyond the SQL:2003 set.
        return answer("");
    }

    @Override
    public String getNumericFunctions() throws SQLException
    {
        // Each list holds every ScalarFunctionID constant declared from the first given one to the
        // last, so the lists depend on the enum's declaration order: a constant added between ABS
        // and TRUNCATE joins the numeric list.
        return answer(functionNames(ScalarFunctionID.ABS, ScalarFunctionID.TRUNCATE));
    }

    @Override
    public String getStringFunctions() throws SQLException
    {
        return answer(functionNames(ScalarFunctionID.ASCII, ScalarFunctionID.UCASE));
    }

    @Override
    public String getSystemFunctions() throws SQLException
    {
        return answer(functionNames(ScalarFunctionID.DATABASE, ScalarFunctionID.USER));
    }

    @Override
    public String getTimeDateFunctions() throws SQLException
    {
        return answer(functionNames(ScalarFunctionID.CURDATE, ScalarFunctionID.YEAR));
    }

    @Override
    public String getSearchStringEscape() throws SQLException
    {
        // A single backslash escapes the _ and % wildcards in the pattern arguments of the
        // metadata calls.
        return answer("\\");
    }

    @Override
    public String getExtraNameCharacters() throws SQLException
    {
        return answer("");
    }

    @Override
    public String getSchemaTerm() throws SQLException
    {
        return answer("schema");
    }

    @Override
    public String getProcedureTerm() throws SQLException
    {
        return answer("procedure");
    }

    @Override
    public String getCatalogTerm() throws SQLException
    {
        return answer("catalog");
    }

    @Override
    public String getCatalogSeparator() throws SQLException
    {
        return answer(".");
    }

    @Override
    public boolean ownUpdatesAreVisible(int type) throws SQLException
    {
        return answer(false);
    }

    @Override
    public boolean ownDeletesAreVisible(int type) throws SQLException
    {
        return answer(false);
    }

    @Override
    public boolean ownInsertsAreVisible(int type) throws SQLException
    {
        return answer(false);
    }

    @Override
    public boolean othersUpdatesAreVisible(int type) throws SQLException
    {
        return answer(false);
    }

    @Override
    public boolean othersDeletesAreVisible(int type) throws SQLException
    {
        return answer(false);
    }

    @Override
    public boolean othersInsertsAreVisible(int type) throws SQLException
    {
        return answer(false);
    }

    @Override
    public boolean updatesAreDetected(int type) throws SQLException
    {
        return answer(false);
    }

    @Override
    public boolean deletesAreDetected(int type) throws SQLException
    {
        return answer(false);
    }

    @Override
    public boolean insertsAreDetected(int type) throws SQLException
    {
        return answer(false);
    }

    @Override
    public boolean supportsSchemasInDataManipulation() throws SQLException
    {
        // All five schema questions share one answer, taken from the DSI connection's schema
        // support; hasSchemas runs before answer checks the connection.
        return answer(hasSchemas());
    }

    @Override
    public boolean supportsSchemasInProcedureCalls() throws SQLException
    {
        return answer(hasSchemas());
    }

    @Override
    public boolean supportsSchemasInTableDefinitions() throws SQLException
    {
        return answer(hasSchemas());
    }

    @Override
    public boolean supportsSchemasInIndexDefinitions() throws SQLException
    {
        return answer(hasSchemas());
    }

    @Override
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException
    {
        return answer(hasSchemas());
    }

    // /////////////////////////////////////////////////////////////////////////////////////////
    // Metadata results
    // /////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
        throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, catalog, schemaPattern, tableNamePattern, types);
        // Null types stay null, which is the restriction for all table types; an empty array
        // becomes an empty string instead.
        String typeList = null;
        if (null != types)
        {
            StringBuilder joined = new StringBuilder();
            for (String type : types)
            {
                // A comma is added only once the builder holds text, so {"TABLE", "VIEW"} gives
                // "TABLE,VIEW". Because the test looks at length, an empty first element adds no
                // comma: {"", "VIEW"} gives "VIEW". A null element is appended as the text null.
                joined.append((0 == joined.length()) ? "" : ",").append(type);
            }
            typeList = joined.toString();
        }
        return getMetadata(MetadataSourceID.TABLES, false, catalog, schemaPattern, tableNamePattern, typeList);
    }

    @Override
    public ResultSet getSchemas() throws SQLException
    {
        // Both arguments are null and are passed on as two null restrictions; logging happens in
        // the two-argument overload.
        return getSchemas(null, null);
    }

    @Override
    public ResultSet getCatalogs() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // CATALOG_ONLY takes no restrictions, so the list handed on is empty.
        return getMetadata(MetadataSourceID.CATALOG_ONLY, false);
    }

    @Override
    public ResultSet getTableTypes() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        return getMetadata(MetadataSourceID.TABLETYPE_ONLY, false);
    }

    /**
     * The data engine gives the types in the order JDBC asks for (by DATA_TYPE, then by how
     * closely each maps), so the rows are not sorted again.
     */
    @Override
    public ResultSet getTypeInfo() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // The only call that asks for the unordered factory.
        return getMetadata(MetadataSourceID.TYPE_INFO, true);
    }

    /**
     * @return an empty result: the connection keeps client info on the client only.
     */
    @Override
    public ResultSet getClientInfoProperties() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Checks the connection before building the result; any failure while building it is
        // converted the same way as in the constructor.
        checkParentConnection();
        try
        {
            // No data engine call is made here: the result wraps a metadata-only DSI result set
            // built from the client info properties metadata, with null as the first argument.
            return new ClientInfoPropertiesResultSet(
                null, new DSIMetadataOnlyResultSet(MetaDataFactory.createClientInfoPropertiesMetadata()), m_logger);
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    @Override
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, catalog, schemaPattern, procedureNamePattern);
        // The restrictions follow the argument order: catalog, schema pattern, procedure name
        // pattern.
        return getMetadata(MetadataSourceID.PROCEDURES, false, catalog, schemaPattern, procedureNamePattern);
    }

    @Override
    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, catalog, schemaPattern, procedureNamePattern, columnNamePattern);
        return getMetadata(MetadataSourceID.PROCEDURE_COLUMNS, false, catalog, schemaPattern, procedureNamePattern, columnNamePattern);
    }

    @Override
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, catalog, schemaPattern, tableNamePattern, columnNamePattern);
        return getMetadata(MetadataSourceID.COLUMNS, false, catalog, schemaPattern, tableNamePattern, columnNamePattern);
    }

    @Override
    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, catalog, schema, table, columnNamePattern);
        return getMetadata(MetadataSourceID.COLUMN_PRIVILEGES, false, catalog, schema, table, columnNamePattern);
    }

    @Override
    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, catalog, schemaPattern, tableNamePattern);
        return getMetadata(MetadataSourceID.TABLE_PRIVILEGES, false, catalog, schemaPattern, tableNamePattern);
    }

    @Override
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, catalog, schema, table, scope, nullable);
        // The identifier type 1, the scope and the nullable flag become text. Scope bestRowSession
        // (2) with nullable true gives the restrictions "1", "2", "true" after the table.
        return getMetadata(MetadataSourceID.SPECIAL_COLUMNS, false, catalog, schema, table, String.valueOf(BEST_ROW_IDENTIFIER), String.valueOf(scope), String.valueOf(nullable));
    }

    @Override
    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, catalog, schema, table);
        // Version columns have no scope or nullable argument, so those two restrictions are null,
        // which keeps SPECIAL_COLUMNS at six entries.
        return getMetadata(MetadataSourceID.SPECIAL_COLUMNS, false, catalog, schema, table, String.valueOf(VERSION_COLUMNS), null, null);
    }

    @Override
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, catalog, schema, table);
        return getMetadata(MetadataSourceID.PRIMARY_KEYS, false, catalog, schema, table);
    }

    @Override
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, catalog, schema, table);
        // For imported keys the given table holds the foreign keys, so its parts fill positions
        // four to six and the primary key side is null.
        return getMetadata(MetadataSourceID.FOREIGN_KEYS, false, null, null, null, catalog, schema, table);
    }

    @Override
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, catalog, schema, table);
        // For exported keys the given table holds the primary key, so its parts fill the first
        // three positions and the foreign key side is null.
        return getMetadata(MetadataSourceID.FOREIGN_KEYS, false, catalog, schema, table, null, null, null);
    }

    @Override
    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable);
        // Both sides are given, so all six restrictions are filled in the documented order.
        return getMetadata(MetadataSourceID.FOREIGN_KEYS, false, parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable);
    }

    @Override
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, catalog, schema, table, unique, approximate);
        // The two flags become "true" or "false" through String.valueOf.
        return getMetadata(MetadataSourceID.STATISTICS, false, catalog, schema, table, String.valueOf(unique), String.valueOf(approximate));
    }

    @Override
    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, catalog, schemaPattern, typeNamePattern, types);
        // join turns the type codes into text: {2002, 2001} gives "2002,2001", and a null array
        // stays null.
        return getMetadata(MetadataSourceID.UDT, false, catalog, schemaPattern, typeNamePattern, join(types));
    }

    @Override
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, catalog, schemaPattern, typeNamePattern);
        return getMetadata(MetadataSourceID.SUPERTYPES, false, catalog, schemaPattern, typeNamePattern);
    }

    @Override
    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, catalog, schemaPattern, tableNamePattern);
        return getMetadata(MetadataSourceID.SUPERTABLES, false, catalog, schemaPattern, tableNamePattern);
    }

    @Override
    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, catalog, schemaPattern, typeNamePattern, attributeNamePattern);
        return getMetadata(MetadataSourceID.ATTRIBUTES, false, catalog, schemaPattern, typeNamePattern, attributeNamePattern);
    }

    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, catalog, schemaPattern);
        // The no-argument getSchemas also lands here, with both restrictions null.
        return getMetadata(MetadataSourceID.CATALOG_SCHEMA_ONLY, false, catalog, schemaPattern);
    }

    @Override
    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, catalog, schemaPattern, functionNamePattern);
        return getMetadata(MetadataSourceID.FUNCTIONS_JDBC4, false, catalog, schemaPattern, functionNamePattern);
    }

    @Override
    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, catalog, schemaPattern, functionNamePattern, columnNamePattern);
        return getMetadata(MetadataSourceID.FUNCTION_COLUMNS_JDBC4, false, catalog, schemaPattern, functionNamePattern, columnNamePattern);
    }
    /**
     * Wrapping is handled by WrapperUtilities, with this object as the wrapped instance.
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return WrapperUtilities.isWrapperFor(iface, this);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        return WrapperUtilities.unwrap(iface, this);
    }

    // /////////////////////////////////////////////////////////////////////////////////////////
    // Helpers
    // /////////////////////////////////////////////////////////////////////////////////////////

    /** Transaction capabilities that the CONN_TXN_CAPABLE property reports. */
    private static final int TXN_DML = 1;
    /**
     * These are compared with the long capability, so each int is widened; the 0 used for a
     * missing property matches none of them.
     */
    private static final int TXN_ALL = 2;
    private static final int TXN_DDL_COMMIT = 3;
    private static final int TXN_DDL_IGNORE = 4;

    /**
     * Java evaluates the argument before this runs, so a value read from the connection is fetched
     * even when the check then throws. Primitive answers are boxed into T here and unboxed again
     * by the caller.
     */
    private <T> T answer(T value) throws SQLException
    {
        checkParentConnection();
        return value;
    }

    private ResultSet getMetadata(MetadataSourceID metadataSourceID, boolean unordered, String... restrictions)
        throws SQLException
    {
        checkParentConnection();
        // Arrays.asList gives a fixed-size view over the varargs array. Copying it into an
        // ArrayList gives the factories the ArrayList their contracts name, with null entries kept
        // in place and an empty list when nothing was passed.
        List<String> list = new ArrayList<String>(Arrays.asList(restrictions));
        // unordered is true only for getTypeInfo, whose rows keep the data engine's order.
        return unordered
            ? createUnorderedMetaDataResult(metadataSourceID, list)
            : createMetaDataResult(metadataSourceID, list);
    }

    // The names of the escape functions that the SQL engine translates, from first to last.
    private static String functionNames(ScalarFunctionID first, ScalarFunctionID last)
    {
        StringBuilder names = new StringBuilder();
        // EnumSet.range includes both ends and iterates in declaration order; it throws
        // IllegalArgumentException if first is declared after last. For three consecutive
        // constants A, B and C the result is "A,B,C", built from each constant's name.
        for (ScalarFunctionID id : EnumSet.range(first, last))
        {
            names.append((0 == names.length()) ? "" : ",").append(id.name());
        }
        return names.toString();
    }

    private boolean hasSchemas()
    {
        // Asks the DSI connection on every call; nothing is cached, so a change in its schema
        // support shows up on the next question.
        return PropertyUtilities.hasSchemaSupport(m_connection.getDSIConnection());
    }

    private long getTransactionCapability() throws SQLException
    {
        try
        {
            // Any exception from reading the property is converted to SQLException below, which
            // getConnectionProperty does not do.
            Variant capability = m_connection.getDSIConnection().getProperty(DSIConnection.CONN_TXN_CAPABLE);
            // A missing property gives 0, which matches none of the TXN constants.
            return (null == capability) ? 0 : capability.getLong();
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    private String getConnectionProperty(int key)
    {
        Variant value = m_connection.getDSIConnection().getProperty(key);
        // A missing property gives an empty string rather than null, which is what the version
        // helpers then receive.
        return (null == value) ? "" : value.getString();
    }

    private static String getDriverProperty(int key)
    {
        // The driver comes from the process-wide singleton, not from this connection, so the
        // method is static and needs no open connection. With no driver or no property it returns
        // an empty string.
        IDriver driver = DSIDriverSingleton.getInstance();
        Variant value = (null == driver) ? null : driver.getProperty(key);
        return (null == value) ? "" : value.getString();
    }

    private static String join(int[] values)
    {
        if (null == values)
        {
            // Null stays null, so the UDT restriction can tell "no types given" apart from an
            // empty array, which yields an empty string.
            return null;
        }
        StringBuilder joined = new StringBuilder();
        for (int value : values)
        {
            // The same comma rule as in getTables applies; codes are appended as decimal text,
            // negative values with their sign.
            joined.append((0 == joined.length()) ? "" : ",").append(value);
        }
        return joined.toString();
    }
}
