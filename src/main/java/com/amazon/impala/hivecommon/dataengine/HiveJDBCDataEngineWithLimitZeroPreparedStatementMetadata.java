/*
 * Provides the SQL engine with a Hive-specific data engine: it prepares statements, creates the
 * query executors that run them, opens tables and picks a metadata source for each catalog
 * request. prepare first caches the client's current catalog and schema; openTable then uses these
 * in place of a missing catalog or schema. Every executor it creates gets the original statement
 * tree, the original context, the client, the statement and the settings, and has prepareResults
 * called on it before it is returned. Coercion and limit checking are switched to driver classes,
 * and scalar functions come from a factory held by the connection.
 */
package com.amazon.impala.hivecommon.dataengine;

import com.amazon.impala.dsi.core.utilities.ConnSettingRequestMap;
import com.amazon.impala.dsi.core.utilities.Variants;
import com.amazon.impala.dsi.dataengine.impl.DSIEmptyMetadataSource;
import com.amazon.impala.dsi.dataengine.impl.DSITableTypeOnlyMetadataSource;
import com.amazon.impala.dsi.dataengine.interfaces.IMetadataSource;
import com.amazon.impala.dsi.dataengine.interfaces.IQueryExecutor;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceID;
import com.amazon.impala.dsi.exceptions.ParsingException;
import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.api.IHiveClient;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonConnection;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.amazon.impala.hivecommon.core.HiveJDBCStatement;
import com.amazon.impala.hivecommon.dataengine.metadata.HiveJDBCCatalogOnlyMetadataSource;
import com.amazon.impala.hivecommon.dataengine.metadata.HiveJDBCCatalogSchemaOnlyMetadataSource;
import com.amazon.impala.hivecommon.dataengine.metadata.HiveJDBCColumnsMetadataSource;
import com.amazon.impala.hivecommon.dataengine.metadata.HiveJDBCSchemaOnlyMetadataSource;
import com.amazon.impala.hivecommon.dataengine.metadata.HiveJDBCTablesMetadataSource;
import com.amazon.impala.hivecommon.dataengine.metadata.HiveJDBCTypeInfoMetadataSource;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.amazon.impala.sqlengine.SQLEngineGenericContext;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.AEStatements;
import com.amazon.impala.sqlengine.dsiext.dataengine.CustomScalarFunction;
import com.amazon.impala.sqlengine.dsiext.dataengine.DSIExtJResultSet;
import com.amazon.impala.sqlengine.dsiext.dataengine.ICoercionHandler;
import com.amazon.impala.sqlengine.dsiext.dataengine.OpenTableType;
import com.amazon.impala.sqlengine.dsiext.dataengine.SqlDataEngine;
import com.amazon.impala.sqlengine.dsiext.dataengine.SqlDataEngineContext;
import com.amazon.impala.sqlengine.dsiext.dataengine.SqlQueryExecutor;
import com.amazon.impala.sqlengine.dsiext.dataengine.StoredProcedure;
import com.amazon.impala.sqlengine.exceptions.SQLEngineException;
import com.amazon.impala.sqlengine.parser.DefaultLimitChecker;
import com.amazon.impala.sqlengine.parser.IPTLimitChecker;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.Map;

/**
 * SQL data engine for Hive.
 * It is responsible for instantiating the correct metadata source implementation.
 */
public class HiveJDBCDataEngineWithLimitZeroPreparedStatementMetadata extends SqlDataEngine {

    private HiveJDBCSettings  			    m_settings;
    private IHiveClient                     m_hiveClient;
    private HiveJDBCStatement               m_statement;
    private HiveJDBCCommonConnection        m_connection;

    /**
     * The original statement tree and context are stored as given and handed unchanged to every
     * query executor this engine creates.
     */
    private AEStatements                    m_originalAEStatment;
    private SqlDataEngineContext            m_originalDataContext;
    private boolean                         m_isDirectExecuteQuery;
    private ConnSettingRequestMap           m_requestMap;

    /**
     * These stay null until the first prepare, so openTable called before any prepare would pass
     * null in place of a missing catalog or schema.
     */
    private String                          m_cachedCurrentCatalog;
    private String                          m_cachedCurrentSchema;

    public HiveJDBCDataEngineWithLimitZeroPreparedStatementMetadata( HiveJDBCStatement statement,
                                                                     AEStatements originalAEStatment,
                                                                     SqlDataEngineContext originalDataContext,
                                                                     IHiveClient hiveClient,
                                                                     HiveJDBCSettings settings,
                                                                     HiveJDBCCommonConnection connection, 
                                                                     boolean isDirectExecuteQuery,
                                                                     ConnSettingRequestMap requestMap) throws ErrorException {

        super(statement);

        // Property 15 is set only when multi-catalog mode is enabled, while property 3 is always
        // set.
        setProperty(3, Variants.makeWString("N"));
        if (settings.m_enableMultiCatalog) {
            setProperty(15, Variants.makeWString("N"));
        }

        LogUtilities.logFunctionEntrance(getLog(), statement);

        // The connection is obtained from the statement's parent, so the cast throws if that
        // parent is not a HiveJDBCCommonConnection.
        m_connection = (HiveJDBCCommonConnection)statement.getParentConnection();
        m_settings = settings;
        m_hiveClient = hiveClient;
        m_statement = statement;
        m_originalAEStatment = originalAEStatment;
        m_originalDataContext = originalDataContext;
        m_isDirectExecuteQuery = isDirectExecuteQuery;
        m_requestMap = requestMap;
    }

    @Override
    public ICoercionHandler createCoercionHandler() {
        return new HiveJDBCCoercionHandler(m_settings.m_useCustomCoercionMap, getLog());
    }

    // Customize the default limit checker operation
    @Override
    protected IPTLimitChecker getLimitChecker() throws ErrorException {
        // A new checker is built on every call and initialised from the parent connection's
        // limits; it accepts only the generic argument style for EXTRACT and defers to the default
        // checker for all other functions.
        DefaultLimitChecker limitChecker = new HiveJDBCLimitChecker();
        limitChecker.initLimitCheckValues(getParentStatement().getParentConnection());
        return limitChecker;
    }

    @Override
    public CustomScalarFunction openScalarFunction(
            java.lang.String functionName, int numOfParams)
            throws com.amazon.impala.support.exceptions.ErrorException {

        LogUtilities.logFunctionEntrance(getLog(), functionName, numOfParams);

        // When the connection has no factory, null is returned and no custom function is offered
        // under that name.
        IHiveCustomScalarFnFactory factory = m_connection.getScalarFnHelper();
            
        if (null != factory) {
            CustomScalarFunction scalarFunction = factory.createScalarFunction(functionName, numOfParams);
            return scalarFunction;
        }

        return null;
    }

    @Override
    public StoredProcedure openProcedure(java.lang.String catalogName,
                                          java.lang.String schemaName,
                                          java.lang.String procName)
        throws com.amazon.impala.support.exceptions.ErrorException {

         // Every procedure lookup returns null, whatever catalog, schema or name is asked for.
         LogUtilities.logFunctionEntrance(getLog(), catalogName, schemaName, procName);
                                              
            // We have no stored procedures
         return null;
    }
    
    @Override
    public DSIExtJResultSet openTable(String catalog,
                                      String schema,
                                      String table,
                                      OpenTableType tableType) throws com.amazon.impala.support.exceptions.ErrorException {

        LogUtilities.logFunctionEntrance(getLog(), catalog, schema, table, tableType);

        // Fall back to the cached current catalog and schema when none is given
        if (catalog == null || catalog.isEmpty() || (m_settings.m_convertSyntheticCatalogToCurrCatalogForQuery && catalog.equalsIgnoreCase(m_settings.m_platformCatalog))) {
            // When the conversion setting is on, a catalog equal to the platform catalog name in
            // any letter case is also replaced by the current catalog cached at prepare time.
            catalog = m_cachedCurrentCatalog;
        }
        if (schema == null || (schema  != null && schema.isEmpty())) {
            schema = m_cachedCurrentSchema;
        }
        // Resolved names go straight to the client together with this engine's statement, so the
        // table is looked up in the catalog and schema that were current when the last prepare
        // ran.
        return m_hiveClient.getTable(catalog, schema, table, m_statement);
    }

    @Override
    public IQueryExecutor prepare(java.lang.String sql)
        throws ParsingException,
               com.amazon.impala.support.exceptions.ErrorException {

        LogUtilities.logFunctionEntrance(getLog(), sql);

        try {
            // The current catalog and schema are fetched before parsing, so tables opened while
            // this statement is prepared resolve against the session state at this moment.
            m_cachedCurrentCatalog = m_hiveClient.getCurrentCatalog();
            m_cachedCurrentSchema = m_hiveClient.getCurrentSchema();
            return super.prepare(sql);
        } catch (SQLEngineException e) {
            // The engine's own exceptions have their message loaded in the warning listener's
            // locale, are logged as a warning and are rethrown unchanged.
            e.loadMessage(SQLEngineGenericContext.getDefaultMsgSource(), m_hiveClient.getWarningListener().getLocale());
            LogUtilities.logWarning(e, getLog());
            throw e;
        } catch (Exception e) {
            // Any other failure, including one from fetching the catalog or schema, is wrapped in
            // a general prepare error that keeps the original exception as its cause.
            ErrorException ex = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.HIVE_TRANSLATION_PREPARE_ERR.name(), e.getMessage());
            ex.initCause(e);
            throw ex;
        }
    }

    @Override
    protected IMetadataSource makeNewMetadataSource(
            MetadataSourceID metadataID,
            Map<MetadataSourceColumnTag,String> queryParameters,
            String catalogName,
            String schemaName,
            boolean isCaseInsensitive)
            throws ErrorException {

        LogUtilities.logFunctionEntrance(getLog(), metadataID, queryParameters, catalogName, schemaName, isCaseInsensitive);

        // The catalog name, schema name and case-insensitivity arguments are not passed to any of
        // these sources.
        switch (metadataID) {
        case TABLES:

                // Table requests get null instead of the request's filter parameters, unlike
                // column requests below, which get them.
                return new HiveJDBCTablesMetadataSource(getLog(),
                                                        null,
                                                        null, //catalog associated with statement
                                                        null, //schema associated with statement
                                                        m_hiveClient,
                                                        m_settings,
                                                        m_statement);
        case COLUMNS:

                return new HiveJDBCColumnsMetadataSource(getLog(),
                                                         queryParameters,
                                                         null,
                                                         null, //schema associated with statement
                                                         m_hiveClient,
                                                         m_settings,
                                                         m_statement);

        case TYPE_INFO:
                // Native type info
                return new HiveJDBCTypeInfoMetadataSource(getLog(), m_settings);

        case SCHEMA_ONLY:
                return new HiveJDBCSchemaOnlyMetadataSource(getLog());

         // The catalog-only source is built from just the client and the statement, without the
         // settings.
         case CATALOG_ONLY:
            return new HiveJDBCCatalogOnlyMetadataSource(getLog(),
                                                         m_hiveClient,
                                                         m_statement);

         case TABLETYPE_ONLY:
                 // getTableTypes API is handled by DSI
             return new DSITableTypeOnlyMetadataSource(getLog());

        case CATALOG_SCHEMA_ONLY:
            return new HiveJDBCCatalogSchemaOnlyMetadataSource(
                            getLog(),
                            null,
                            null,
                            null,
                            m_hiveClient,
                            m_settings,
                            m_statement);

        // Any other metadata ID gets an empty source rather than an error.
        default:
            return new DSIEmptyMetadataSource(getLog());
        }
    }
    
    /**
     * Every executor gets the engine context of this call plus the original statement tree and
     * context saved at construction, next to the statements being compiled.
     */
    @Override
    protected SqlQueryExecutor createQueryExecutor(AEStatements statements) throws ErrorException {
    	LogUtilities.logFunctionEntrance(getLog(), statements);

    	// Create query executor for hive.
    	SqlQueryExecutor queryExecutor = new HiveJDBCQueryExecutorWithLimitZeroPreparedStatementMetadata(
    			statements,
    			getContext(), 
    			getLog(), 
    			m_settings, 
    			m_hiveClient, 
    			m_statement, 
    			m_connection, 
    			m_originalAEStatment, 
    			m_originalDataContext,
    			m_isDirectExecuteQuery,
    			m_requestMap);
    	// Results are prepared before the executor is handed back, so the caller can read result
    	// metadata without executing first.
    	queryExecutor.prepareResults();	
    	return queryExecutor;
    }
}
