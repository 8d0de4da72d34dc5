/*
 * Serves a Hive/Impala connection's statements and catalog requests as a SQL data engine. prepare
 * decides, per statement, whether it goes to the server as written, through the inherited SQL
 * engine translation, or through an INSERT-only generator. Any translation or parse failure falls
 * back to the as-written executor and posts a warning. A catalog request first normalises its
 * restriction patterns in makeNewMetadataResult and stores them in m_restrictionPatterns;
 * makeNewMetadataSource then builds filters and a source from that stored list, and
 * getMetadataResultImplementation wraps the source. translateThroughEngine caches the current
 * catalog and schema for later use by openTable.
 */
package com.amazon.impala.hivecommon.dataengine;

import com.amazon.impala.dsi.core.impl.DSIDriverSingleton;
import com.amazon.impala.dsi.core.utilities.ConnSettingRequestMap;
import com.amazon.impala.dsi.core.utilities.Variant;
import com.amazon.impala.dsi.core.utilities.Variants;
import com.amazon.impala.dsi.dataengine.filters.IFilter;
import com.amazon.impala.dsi.dataengine.impl.DSIEmptyMetadataSource;
import com.amazon.impala.dsi.dataengine.impl.DSIMetadataResultSet;
import com.amazon.impala.dsi.dataengine.impl.DSITableTypeOnlyMetadataSource;
import com.amazon.impala.dsi.dataengine.interfaces.IMetadataFilterFactory;
import com.amazon.impala.dsi.dataengine.interfaces.IMetadataSource;
import com.amazon.impala.dsi.dataengine.interfaces.IQueryExecutor;
import com.amazon.impala.dsi.dataengine.interfaces.IResultSet;
import com.amazon.impala.dsi.dataengine.utilities.ColumnMetadata;
import com.amazon.impala.dsi.dataengine.utilities.ExecutionContexts;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceID;
import com.amazon.impala.dsi.dataengine.utilities.OrderType;
import com.amazon.impala.dsi.exceptions.ParsingException;
import com.amazon.impala.dsi.utilities.DSIMessageKey;
import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.api.HS2Client;
import com.amazon.impala.hivecommon.api.HiveExecutionContext;
import com.amazon.impala.hivecommon.api.IHiveClient;
import com.amazon.impala.hivecommon.core.CoreUtils;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonConnection;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.amazon.impala.hivecommon.core.HiveJDBCStatement;
import com.amazon.impala.hivecommon.dataengine.filters.HiveJDBCMetadataFilterFactory;
import com.amazon.impala.hivecommon.dataengine.metadata.HiveJDBCCatalogOnlyMetadataSource;
import com.amazon.impala.hivecommon.dataengine.metadata.HiveJDBCCatalogSchemaOnlyMetadataSource;
import com.amazon.impala.hivecommon.dataengine.metadata.HiveJDBCColumnsMetadataSource;
import com.amazon.impala.hivecommon.dataengine.metadata.HiveJDBCGetFunctionsMetadataSource;
import com.amazon.impala.hivecommon.dataengine.metadata.HiveJDBCSchemaOnlyMetadataSource;
import com.amazon.impala.hivecommon.dataengine.metadata.HiveJDBCTablesMetadataSource;
import com.amazon.impala.hivecommon.dataengine.metadata.HiveJDBCTypeInfoMetadataSource;
import com.amazon.impala.hivecommon.dataengine.metadata.MetadataUtils;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.amazon.impala.hivecommon.querytranslation.hql.SimpleQueryAnalyzer;
import com.amazon.impala.jdbc.utils.ParseQueryUtils;
import com.amazon.impala.jdbc.utils.WarningsUtils;
import com.amazon.impala.sqlengine.SQLEngineGenericContext;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.AEDelete;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.AEInsert;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.AERowCountStatement;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.AEStatements;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.AEUpdate;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.IAEStatement;
import com.amazon.impala.sqlengine.dsiext.dataengine.CustomScalarFunction;
import com.amazon.impala.sqlengine.dsiext.dataengine.DSIExtJResultSet;
import com.amazon.impala.sqlengine.dsiext.dataengine.ICoercionHandler;
import com.amazon.impala.sqlengine.dsiext.dataengine.OpenTableType;
import com.amazon.impala.sqlengine.dsiext.dataengine.SqlDataEngine;
import com.amazon.impala.sqlengine.dsiext.dataengine.SqlQueryExecutor;
import com.amazon.impala.sqlengine.dsiext.dataengine.StoredProcedure;
import com.amazon.impala.sqlengine.exceptions.SQLEngineException;
import com.amazon.impala.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.amazon.impala.sqlengine.parser.DefaultLimitChecker;
import com.amazon.impala.sqlengine.parser.IPTLimitChecker;
import com.amazon.impala.sqlengine.parser.PTParser;
import com.amazon.impala.sqlengine.parser.parsetree.AbstractPTNonterminalNode;
import com.amazon.impala.sqlengine.parser.parsetree.IPTNode;
import com.amazon.impala.sqlengine.parser.parsetree.PTDynamicParameterNode;
import com.amazon.impala.sqlengine.parser.parsetree.PTNonterminalNode;
import com.amazon.impala.sqlengine.parser.type.PTNonterminalType;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.Warning;
import com.amazon.impala.support.WarningCode;
import com.amazon.impala.support.exceptions.DiagState;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The frontend of the Hive DSI data engine. */
public class HiveJDBCDataEngine extends SqlDataEngine {
  /**
   * Positions in the restriction pattern list for primary and foreign key requests: indices 0 to 2
   * hold the primary-key side's catalog, schema and table, and 3 to 5 the foreign-key side's.
   */
  public static final int PK_CAT_RESTRICTIONS_IDX = 0;
  public static final int PK_SCH_RESTRICTIONS_IDX = 1;
  public static final int PK_TAB_RESTRICTIONS_IDX = 2;
  public static final int FK_CAT_RESTRICTIONS_IDX = 3;
  public static final int FK_SCH_RESTRICTIONS_IDX = 4;
  public static final int FK_TAB_RESTRICTIONS_IDX = 5;

  /** Settings/properties for the connection. */
  private HiveJDBCSettings m_settings;

  /** Hive client. */
  private IHiveClient m_hiveClient;

  /** Connection. */
  private HiveJDBCCommonConnection m_connection;

  /** The original query string */
  private String m_originalQuery;

  /**
   * False from the constructor until setDirectExecute sets it; nothing here sets it back. It is
   * handed to every executor, and when true, createQueryExecutor skips the limit-zero metadata
   * path.
   */
  private boolean m_isDirectExecuteQuery;

  /**
   * The owning statement, passed to the client and to every executor and metadata source built
   * here.
   */
  private HiveJDBCStatement m_statement;

  /**
   * Passed unchanged to the as-written and translated query executors.
   */
  private ConnSettingRequestMap m_requestMap;

  /**
   * Set from the client by translateThroughEngine and stays null until the first translation;
   * openTable uses it for a blank catalog.
   */
  private String m_cachedCurrentCatalog;

  /**
   * Filled together with m_cachedCurrentCatalog; openTable uses it for a blank schema.
   */
  private String m_cachedCurrentSchema;
  /**
   * The same list object the last makeNewMetadataResult call received, after its case changes;
   * makeNewMetadataSource reads it to build filters and hands it to the metadata sources.
   */
  private ArrayList<String> m_restrictionPatterns = null;
  /**
   * Replaced by a new list on every makeNewMetadataSource call and filled by the filter factory.
   */
  private ArrayList<IFilter> m_filters = null;
  /**
   * Set only in prepare's SQLEngineException fallback and never cleared here, so it stays true for
   * later prepare calls on this engine.
   */
  private boolean m_queryTranslationFailed = false;

  /**
   * Built once in the constructor; its filtering switch comes from shouldPerformFiltering.
   */
  protected HiveJDBCMetadataFilterFactory m_hiveMetadataFilterFactory;

  /**
   * The parent connection supplies the settings and Hive client, so it must be a
   * HiveJDBCCommonConnection; any other type fails the cast below with a ClassCastException.
   */
  public HiveJDBCDataEngine(HiveJDBCStatement statement, ConnSettingRequestMap requestMap)
      throws ErrorException {
    super(statement);

    // Engine property 3 is set to "N" before the metadata setup below runs.
    setProperty(3, Variants.makeWString("N"));
    m_requestMap = requestMap;
    LogUtilities.logFunctionEntrance(this.getLog(), statement);

    m_connection = (HiveJDBCCommonConnection) statement.getParentConnection();
    m_settings = m_connection.getSettings();
    m_hiveClient = m_connection.getHiveClient();
    // Needs m_settings, so it has to follow the assignment above.
    m_hiveMetadataFilterFactory = new HiveJDBCMetadataFilterFactory(m_settings, shouldPerformFiltering());
    m_isDirectExecuteQuery = false;
    m_statement = statement;

    // Any failure while publishing the server's product name and version is rethrown as a
    // CONN_DEFAULT_PROP_SETTING_ERR general exception, with the original kept as the cause.
    try {
      initDatabaseMetadataInfo();
    } catch (Exception ex) {
      ErrorException err = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
          HiveJDBCMessageKey.CONN_DEFAULT_PROP_SETTING_ERR.name(), ex.getMessage());
      err.initCause(ex);
      throw err;
    }

    // With multi-catalog enabled, engine property 15 is also set to "N".
    if (m_settings.m_enableMultiCatalog) {
      setProperty(15, Variants.makeWString("N"));
    }
  }

  /**
   * The custom coercion map setting and the log go to a new handler on every call.
   */
  @Override
  public ICoercionHandler createCoercionHandler() {
    // Create the coercion handler to support custom mapping
    return new HiveJDBCCoercionHandler(m_settings.m_useCustomCoercionMap, getLog());
  }

  /**
   * Primary and foreign key requests may get a dedicated result set and return early. Every other
   * request has its patterns changed in place in this order: catalog and schema case, then the
   * third and fourth pattern to lower case, then the platform catalog to null. The list is then
   * stored for makeNewMetadataSource before the base class builds the result.
   */
  @Override
  public IResultSet makeNewMetadataResult(
      MetadataSourceID metadataSourceID,
      ArrayList<String> patterns,
      String search,
      String escape,
      boolean hasNoPattern,
      OrderType orderType)
      throws ErrorException {
    LogUtilities.logFunctionEntrance(this.getLog());

    // Only an HS2Client can report key support; any other client takes the general path below.
    boolean isPkFkFixEnabled = false;
    if (m_hiveClient instanceof HS2Client) {
      isPkFkFixEnabled = ((HS2Client) m_hiveClient).IsSupportPrimaryKeysForeignKeys();
    }

    // Primary and foreign keys are served by a dedicated result set when the server supports them
    // and the catalog restrictions match the configured catalog (or multi-catalog is enabled).
    if (isPkFkFixEnabled
        && (MetadataSourceID.PRIMARY_KEYS == metadataSourceID
            || MetadataSourceID.FOREIGN_KEYS == metadataSourceID)) {
      // May throw for a Spark foreign key request that restricts only the primary-key side.
      CheckUnsupportedRestrictionsForPrimaryandForeignKeys(patterns, metadataSourceID);
      String pkCatalogName = patterns.get(PK_CAT_RESTRICTIONS_IDX);
      // Stays null for primary key requests, so only the primary catalog is compared there.
      String fkCatalogName = null;

      if (MetadataSourceID.FOREIGN_KEYS == metadataSourceID) {
        fkCatalogName = patterns.get(FK_CAT_RESTRICTIONS_IDX);
      }

      // && binds tighter than ||, so multi-catalog alone admits the request. For example, with
      // m_catalog "Hive" a primary catalog "hive" matches; "other" with multi-catalog off falls
      // through to the general path with the patterns untouched so far.
      if (((null == pkCatalogName) || (pkCatalogName.equalsIgnoreCase(m_settings.m_catalog)))
              && ((null == fkCatalogName) ||
                      (fkCatalogName.equalsIgnoreCase(m_settings.m_catalog)))
              || (m_settings.m_enableMultiCatalog)) {
        HivePrimaryKeysForeignKeysResult primaryKeysForeignKeysResultSet =
            new HivePrimaryKeysForeignKeysResult(
                new HiveExecutionContext(m_settings),
                m_hiveClient,
                m_statement,
                m_connection,
                this.getLog(),
                false,
                false,
                metadataSourceID,
                m_settings,
                patterns);
        return primaryKeysForeignKeysResultSet;
      }
    }

    // For example, when catalog and schema are not switched and upper-casing is off, a catalog
    // "hIVE" becomes "Hive" and a schema "Sales" becomes "sales".
    if (hasCatalogAndSchemaRestrictions(metadataSourceID)) {
      convertToCaseInsensitiveCatalogAndSchemaRestrictions(
          MetadataUtils.CATALOG_PATTERN_IDX, MetadataUtils.SCHEMA_PATTERN_IDX, patterns);
    }

    if (isConvertThirdRestrictionToLowerCase(metadataSourceID)) {
      // Convert the third pattern (table, procedure or function name) to lower case if not null
      convertRestrictionToLowerCase(2, patterns);
    }
    if (isConvertFourthRestrictionToLowerCase(metadataSourceID)) {
      // Convert the fourth pattern (column name) to lower case if not null
      convertRestrictionToLowerCase(3, patterns);
    }

    // equalsIgnoreCase on a null pattern is false, so a null catalog stays null.
    if (m_settings.m_convertSyntheticCatalogToNullForCatalogFunc) {
      // Converting Platform Catalog to null
      if (m_settings.m_platformCatalog.equalsIgnoreCase(patterns.get(MetadataUtils.CATALOG_PATTERN_IDX))) {
        patterns.set(MetadataUtils.CATALOG_PATTERN_IDX, null);
      }
    }

    // Keep this reference to create filters.
    m_restrictionPatterns = patterns;

    // Call the base class implementation to create the metadata result set.
    return super.makeNewMetadataResult(
        metadataSourceID, patterns, search, escape, hasNoPattern, orderType);
  }

  /**
   * Stored procedures are never opened; every call returns null.
   */
  @Override
  public StoredProcedure openProcedure(String catalog, String schema, String procedure) throws ErrorException {
    LogUtilities.logFunctionEntrance(this.getLog(), catalog, schema, procedure);
    return null;
  }

  /**
   * Delegates to the connection's scalar function helper, so the available functions depend
   * entirely on whether the connection has one.
   */
  @Override
  public CustomScalarFunction openScalarFunction(String name, int numArgs) throws ErrorException {
    LogUtilities.logFunctionEntrance(this.getLog(), name, numArgs);

    IHiveCustomScalarFnFactory fnHelper = m_connection.getScalarFnHelper();
    if (null != fnHelper) {
      return fnHelper.createScalarFunction(name, numArgs);
    } else {
      // No custom scalar functions.
      return null;
    }
  }

  /**
   * Blank catalog and schema names are replaced with values cached by the last
   * translateThroughEngine call. For example, openTable("", "", "t") asks the client for t in the
   * cached current catalog and schema.
   */
  @Override
  public DSIExtJResultSet openTable(String catalog, String schema, String name, OpenTableType type)
      throws ErrorException {
    LogUtilities.logFunctionEntrance(this.getLog(), catalog, schema, name, type);

    if (null == catalog || catalog.isEmpty()) {
      catalog = m_cachedCurrentCatalog;
    } else if (m_settings.m_convertSyntheticCatalogToCurrCatalogForQuery) {
      // Converting Platform Catalog to current catalog
      if (catalog.equalsIgnoreCase(m_settings.m_platformCatalog)) {
        catalog = m_cachedCurrentCatalog;
      }
    }

    if (null == schema || schema.isEmpty()) {
      schema = m_cachedCurrentSchema;
    }

    // Get a result set for the specified table from the Hive client.
    return m_hiveClient.getTable(catalog, schema, name, m_statement);
  }

  /**
   * Paths: native mode or an empty statement goes to the as-written executor at the end. Otherwise
   * a statement goes through the engine unless it is an INSERT with no SELECT that the generator
   * accepts, which gets the as-written executor with its parse tree. Translation exceptions fall
   * back to the as-written executor with a warning.
   */
  @Override
  public IQueryExecutor prepare(String sql) throws ParsingException, ErrorException {
    LogUtilities.logFunctionEntrance(this.getLog(), sql);

    // The trimmed text is kept only for the log message; all later steps work on the copy without
    // semicolons.
    String originalSql = sql.trim();
    LogUtilities.logInfo("Removing semicolons from query: " + originalSql, getLog());

    sql = ParseQueryUtils.stripSemiColons(originalSql);
    Boolean isUpsert = false;
    // UPSERT is rewritten as INSERT so the INSERT check and parser below accept it; isUpsert
    // records the swap. For example, "upsert into t values (1)" becomes "INSERT into t values
    // (1)". (?i) makes the match ignore case, and only the first occurrence is replaced.
    if (sql.toUpperCase(Locale.ENGLISH).startsWith("UPSERT")) {
      // String transform to insert
      isUpsert = true;
      sql = sql.replaceFirst("(?i)UPSERT", "INSERT");
    }

    // Check if product supports insert optimization
    if (!m_settings.m_useNativeQuery && !sql.isEmpty()) {
      // The translateThroughEngine calls in the nested blocks also sit inside this try, so their
      // failures reach the catch clauses below.
      try {
        // When the server version needs no insert optimisation, or the optimised-insert setting is
        // off, every statement goes to the engine.
        if(!m_settings.m_platformVersionUtils.needsInsertOptimization(m_settings.m_serverVersion) ||
            !m_settings.m_optimizedInsert) {
          if (isUpsert) {
            // String transform back to upsert
            sql = sql.replaceFirst("(?i)INSERT", "UPSERT");
          }
          return translateThroughEngine(sql);
        }
        // Check if query is an insert optimization
        // If so, we attempt to generate the optimized query through the generator
        boolean isOptimizedInsert = false;
        boolean hasUntypedParams = false;

        IPTNode parsetree = null;

        if (sql.toUpperCase(Locale.ENGLISH).startsWith("INSERT")) {
          isOptimizedInsert = true;
          // The limit checker bounds the parse; a null tree counts as a parse failure.
          parsetree = PTParser.parse(sql, getLimitChecker());
          if (null == parsetree) {
            throw SQLEngineExceptionFactory.invalidParseTreeException();
          }
          /* queue is used to save IPTNode for further inquiry in BFS order */
          LinkedList<IPTNode> queue = new LinkedList<>();
          queue.add(parsetree);

          while (!(queue.isEmpty())) {
            IPTNode curr = queue.remove();
            if (!curr.isTerminalNode()) {
              if (curr instanceof PTNonterminalNode
                  && ((PTNonterminalNode) curr).getNonterminalType()
                      == PTNonterminalType.SELECT_STATEMENT) {
                /* An INSERT containing a SELECT is not optimized */
                isOptimizedInsert = false;
              }
              // Every non-terminal node is assumed to be an AbstractPTNonterminalNode; another
              // non-terminal type would fail this cast.
              Iterator<?> childItr = ((AbstractPTNonterminalNode) curr).getChildItr();
              while (childItr.hasNext()) {
                IPTNode child = (IPTNode) childItr.next();
                if (null == child) {
                  throw SQLEngineExceptionFactory.invalidParseTreeException();
                } else {
                  queue.add(child);
                }
              }
            } else {
              if (curr instanceof PTDynamicParameterNode) {
                /* the query contains dynamic parameters */
                hasUntypedParams = true;
              }
            }
          }
        }

        /* SQL is not an insert optimization, pass it through the engine */
        if (!isOptimizedInsert) {
          if (isUpsert) {
            // String transform back to upsert
            sql = sql.replaceFirst("(?i)INSERT", "UPSERT");
          }
          return translateThroughEngine(sql);
        }

        // The generator checks the tree against the settings, and its return value is not used.
        // Success means the parsed tree and the untyped-parameter flag go to the as-written
        // executor.
        try {
          // Generate from the already parsed tree.
          ((HiveJDBCCommonDriver) DSIDriverSingleton.getInstance()).getQueryGenerator()
              .generate(parsetree, m_settings, null);

          return new HiveJDBCNativeQueryExecutor(getLog(),
                  m_hiveClient,
                  m_statement,
                  sql,
                  parsetree,
                  m_connection,
                  m_isDirectExecuteQuery,
                  m_requestMap,
                  hasUntypedParams,
                  isUpsert);
        } catch (ErrorException e) {
          // Only SQL engine errors get a localised message and a log entry; either way the
          // statement goes to the engine instead.
          if (e instanceof SQLEngineException) {
            e.loadMessage(
                    SQLEngineGenericContext.getDefaultMsgSource(),
                    m_hiveClient.getWarningListener().getLocale());
            LogUtilities.logWarning(e, getLog());
          }
          if (isUpsert) {
            // String transform back to upsert
            sql = sql.replaceFirst("(?i)INSERT", "UPSERT");
          }
          return translateThroughEngine(sql);
        }
      } catch (SQLEngineException e) {
        // Query translation failed, so fall back to the native query
        e.loadMessage(
            SQLEngineGenericContext.getDefaultMsgSource(),
            m_hiveClient.getWarningListener().getLocale());
        LogUtilities.logWarning(e, getLog());

        int sqlengineErrCode = e.getNativeErrorCode(
            SQLEngineGenericContext.getDefaultMsgSource(), m_hiveClient.getWarningListener().getLocale());
        // Native error code 12010 becomes a general error carrying that code, the
        // base-table-or-view-missing state, the statement and the message. Every other code
        // continues to the fallback.
        if (12010 == sqlengineErrCode) {
          // Only fail when the server does not support nested data types
          if (!m_settings.m_platformVersionUtils.supportsNestedDataTypes(m_settings.m_serverVersion)) {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.HIVE_QUERY_EXE_ERR_FROM_SQLENGINE.name(),
                new String[] { String.valueOf(12010),
                    String.valueOf(DiagState.DIAG_BASE_TABLE_OR_VIEW_MISSING),
                    sql, e.getMessage()});
          }
        }

        // The flag is recorded, a warning is posted (as a debug log line when the suppress setting
        // is on), and the statement goes to the server as written.
        m_queryTranslationFailed = true;
        WarningsUtils.postWarning(
            new Warning(
                WarningCode.GENERAL_WARNING,
                101,
                HiveJDBCMessageKey.DATABASE_TABLE_GENERAL_ERR.name(),
                new String[] {e.getMessage()}),
            this.getWarningListener(),
            this.getLog(),
            m_settings.m_suppressWarningsAsDebugLog);
        return new HiveJDBCNativeQueryExecutor(getLog(),
                m_hiveClient,
                m_statement,
                sql,
                m_connection,
                m_isDirectExecuteQuery,
                m_requestMap,
                isUpsert,
                m_queryTranslationFailed);
      } catch (ParsingException e) {
        CoreUtils.postWarning(e, m_hiveClient.getWarningListener(),
                              WarningCode.GENERAL_WARNING, 101,
                              HiveJDBCMessageKey.DATABASE_TABLE_GENERAL_ERR.name(),
                              getLog(), m_settings.m_suppressWarningsAsDebugLog);
        return new HiveJDBCNativeQueryExecutor(getLog(),
                m_hiveClient,
                m_statement,
                sql,
                m_connection,
                m_isDirectExecuteQuery,
                m_requestMap,
                isUpsert,
                m_queryTranslationFailed);
      } catch (Exception e) {
        CoreUtils.postWarning(e, m_hiveClient.getWarningListener(),
                              WarningCode.GENERAL_WARNING, 101,
                              HiveJDBCMessageKey.HIVE_TRANSLATION_PREPARE_ERR.name(),
                              getLog(), m_settings.m_suppressWarningsAsDebugLog);
        return new HiveJDBCNativeQueryExecutor(getLog(),
                m_hiveClient,
                m_statement,
                sql,
                m_connection,
                m_isDirectExecuteQuery,
                m_requestMap,
                isUpsert,
                m_queryTranslationFailed);
      }
    }
    // Return the Query Executor that would execute the original query
    return new HiveJDBCNativeQueryExecutor(getLog(),
            m_hiveClient,
            m_statement,
            sql,
            m_connection,
            m_isDirectExecuteQuery,
            m_requestMap,
            isUpsert,
            m_queryTranslationFailed);
  }

  /**
   * Batches are not supported; every call throws NOT_IMPLEMENTED.
   */
  @Override
  public IQueryExecutor prepareBatch(List<String> statements)
      throws ParsingException, ErrorException {
    LogUtilities.logFunctionEntrance(this.getLog(), statements);
    throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
        DSIMessageKey.NOT_IMPLEMENTED.name());
  }

  /**
   * A one-way switch: later executors get true, and createQueryExecutor skips the limit-zero path.
   */
  @Override
  public void setDirectExecute() {
    this.m_isDirectExecuteQuery = true;
  }

  /**
   * Filters come from the patterns stored by the last makeNewMetadataResult call, together with
   * this call's name, escape and search flag. The switch then picks a source; types not listed
   * here get an empty source.
   */
  @Override
  protected IMetadataSource makeNewMetadataSource(
      MetadataSourceID metadataSourceID,
      Map<MetadataSourceColumnTag, String> columns,
      String name,
      String escape,
      boolean searchPattern)
      throws ErrorException {

    LogUtilities.logFunctionEntrance(
        this.getLog(), metadataSourceID, columns, name, escape, searchPattern);

    m_filters = new ArrayList<IFilter>();

    // Create appropriate filters.
    getMetadataFilterFactory()
        .createFilters(
            metadataSourceID,
            m_restrictionPatterns,
            name,
            escape,
            searchPattern,
            this.m_connection.getParentEnvironment(),
            m_filters,
            columns);

    switch (metadataSourceID) {
      case TYPE_INFO:
        return new HiveJDBCTypeInfoMetadataSource(getLog(), m_settings);
      case CATALOG_SCHEMA_ONLY:
        return new HiveJDBCCatalogSchemaOnlyMetadataSource(
            getLog(), columns, m_restrictionPatterns, m_filters, m_hiveClient, m_settings, m_statement);
      case SCHEMA_ONLY:
        return new HiveJDBCSchemaOnlyMetadataSource(getLog());
      case CATALOG_ONLY:
        return new HiveJDBCCatalogOnlyMetadataSource(getLog(), m_hiveClient, m_statement);
      case FUNCTIONS_JDBC4:
        // Even when enabled, the function source receives the filters built above.
        if (m_settings.m_reportGetFunctionsApiCallSupport) {//if ini value is true
          return new HiveJDBCGetFunctionsMetadataSource(
              getLog(), columns, m_restrictionPatterns, m_filters, m_settings, m_hiveClient, m_statement);
        }
        return new DSIEmptyMetadataSource(getLog());
      case COLUMNS:
        return new HiveJDBCColumnsMetadataSource(getLog(), columns, m_restrictionPatterns, m_filters, m_hiveClient, m_settings, m_statement);
      case TABLES:
        return new HiveJDBCTablesMetadataSource(getLog(), columns, m_restrictionPatterns, m_filters,m_hiveClient, m_settings, m_statement);
      case TABLETYPE_ONLY:
        return new DSITableTypeOnlyMetadataSource(getLog());
      default:
        // Returns empty result set for the requested type.
        return new DSIEmptyMetadataSource(getLog());
    }
  }

  @Override
  protected SqlQueryExecutor createQueryExecutor(AEStatements statements) throws ErrorException {
    LogUtilities.logFunctionEntrance(this.getLog(), statements);

    // Validate statements one by one.
    Iterator<IAEStatement> statementItr = statements.getStatementItr();
    while (statementItr.hasNext()) {
      IAEStatement statement = statementItr.next();
      if (statement instanceof AERowCountStatement
          && !(statement instanceof AEInsert)
          && !(statement instanceof AEUpdate)
          && !(statement instanceof AEDelete)) {
        // Only INSERT, UPDATE and DELETE row count statements can be translated.
        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
            HiveJDBCMessageKey.HIVE_TRANSLATION_ERR.name(), "translation not currently supported");
      }
    }

    // Check if we need to validate prepared metadata query.
    SqlQueryExecutor result = null;

    boolean simpleQuery = false;
    // The simple-query check runs only when the platform asks for it; otherwise simpleQuery stays
    // false and never blocks the limit-zero path.
    if (m_settings.m_platformVersionUtils.isDisableLimitZeroForSimpleQuery()) {
      simpleQuery = SimpleQueryAnalyzer.isSimpleQuery(statements);
    }

    // The limit-zero path needs all three: not direct execute, the setting on, and not a simple
    // query. It rebuilds a query from m_originalQuery, so translateThroughEngine must have run
    // first, and a separate engine prepares that query.
    if (!m_isDirectExecuteQuery && m_settings.m_preparedStmtGetMetadataLimitZero && !simpleQuery) {
      String query = HiveJDBCLimitZeroPreparedStatementMetadataUtils.translationLimitZeroQueryBuilder(m_originalQuery, m_hiveClient, m_settings);

      result =
          (SqlQueryExecutor)
              new HiveJDBCDataEngineWithLimitZeroPreparedStatementMetadata(
                      m_statement, statements, getContext(), m_hiveClient, m_settings, m_connection, m_isDirectExecuteQuery, m_requestMap)
                  .prepare(query);
    } else {
      // prepareResults runs here, before the executor is returned.
      result = new HiveJDBCDSIExtQueryExecutor(statements, getContext(), this.getLog(), m_settings, m_hiveClient, m_statement, m_connection, m_isDirectExecuteQuery, m_requestMap);
      result.prepareResults();
    }
    return result;
  }

  /**
   * Returns the default limit checker to use during query execution.
   *
   * @return limit checker to use for parse tree transformation during query execution.
   */
  @Override
  protected IPTLimitChecker getLimitChecker() throws ErrorException {
    // A new checker on each call, with its limits read from the parent connection's settings.
    DefaultLimitChecker limitChecker = new HiveJDBCLimitChecker();
    limitChecker.initLimitCheckValues(this.getParentStatement().getParentConnection());
    return limitChecker;
  }

  @Override
  public IMetadataFilterFactory getMetadataFilterFactory() {
    return m_hiveMetadataFilterFactory;
  }

  @Override
  protected IResultSet getMetadataResultImplementation(
      MetadataSourceID metadataSourceID,
      Map<MetadataSourceColumnTag, String> columns,
      IMetadataSource metadataSource,
      List<IFilter> filters,
      OrderType orderType)
      throws ErrorException {

    // Every listed type is wrapped directly with this engine's filters and ordering; a null source
    // or another type uses the base class.
    if (null != metadataSource) {
      switch (metadataSourceID) {
        case TYPE_INFO:
        case CATALOG_SCHEMA_ONLY:
        case SCHEMA_ONLY:
        case CATALOG_ONLY:
        case FUNCTIONS_JDBC4:
        case COLUMNS:
        case TABLES:
        case TABLETYPE_ONLY:
        case PROCEDURES:
        case COLUMN_PRIVILEGES:
        case PROCEDURE_COLUMNS:
        case PRIMARY_KEYS:
        case FOREIGN_KEYS:
        case FUNCTION_COLUMNS_JDBC4:
        case PSEUDO_COLUMNS_JDBC41:
        case STATISTICS:
        case TABLE_PRIVILEGES:
        case SPECIAL_COLUMNS:
          {
            return new DSIMetadataResultSet(
                this.getParentStatement(),
                metadataSourceID,
                metadataSource,
                filters,
                orderType,
                this.getIsODBC2());
          }
        default:
          break;
      }
    }

    // Return the default implementations.
    return super.getMetadataResultImplementation(
        metadataSourceID, columns, metadataSource, filters, orderType);
  }

  /*
   * Convert the catalog restriction to a case insensitive form and the schema restriction to lower
   * case, if they aren't null.
   */
  private void convertToCaseInsensitiveCatalogAndSchemaRestrictions(
      int catalogRestrictionIndex, int schemaRestrictionIndex, ArrayList<String> restrictionList) {
    // When catalog and schema are switched, the schema restriction holds the catalog name.
    if (m_hiveClient.isSwitchRestrict()) {
      // The schema slot gets the catalog treatment and the catalog slot is lower-cased. For
      // example, catalog "Sales" and schema "hive" become "sales" and "Hive" when upper-casing and
      // multi-catalog are off.
      restrictionList.set(
          schemaRestrictionIndex,
          convertToCaseInsensitiveCatalogRestriction(restrictionList.get(schemaRestrictionIndex)));
      convertRestrictionToLowerCase(catalogRestrictionIndex, restrictionList);
    } else {
      restrictionList.set(
          catalogRestrictionIndex,
          convertToCaseInsensitiveCatalogRestriction(restrictionList.get(catalogRestrictionIndex)));
      convertRestrictionToLowerCase(schemaRestrictionIndex, restrictionList);
    }
  }

  /**
   * A null pattern is left as null. toLowerCase without an argument uses the default locale.
   */
  private void convertRestrictionToLowerCase(
      int restrictionIndex, ArrayList<String> restrictionList) {
    if (null != restrictionList.get(restrictionIndex)) {
      restrictionList.set(restrictionIndex, restrictionList.get(restrictionIndex).toLowerCase());
    }
  }

  /**
   * A null or empty pattern comes back unchanged. With upper-casing on, "hIVE" becomes "HIVE".
   * Otherwise, with multi-catalog off, it becomes "Hive". With multi-catalog on and upper-casing
   * off, the pattern is returned as given.
   */
  private String convertToCaseInsensitiveCatalogRestriction(String restriction) {
    String convertedRestriction = restriction;
    if (null != convertedRestriction && 0 != convertedRestriction.length()) {
      if (m_settings.m_convertCatlogRestrictionToUpperCase) {
        convertedRestriction = restriction.toUpperCase();
      } else if (!m_settings.m_enableMultiCatalog) {
        convertedRestriction =
            restriction.substring(0, 1).toUpperCase() + restriction.substring(1).toLowerCase();
      }
    }

    return convertedRestriction;
  }

  /**
   * Types whose first two patterns are catalog and schema and so get the case changes in
   * makeNewMetadataResult; SPECIAL_COLUMNS, TYPE_INFO and the single-column list types are left
   * out.
   */
  private boolean hasCatalogAndSchemaRestrictions(MetadataSourceID metadataSourceID) {
    return MetadataSourceID.TABLES == metadataSourceID
        || MetadataSourceID.TABLE_PRIVILEGES == metadataSourceID
        || MetadataSourceID.COLUMNS == metadataSourceID
        || MetadataSourceID.COLUMN_PRIVILEGES == metadataSourceID
        || MetadataSourceID.FOREIGN_KEYS == metadataSourceID
        || MetadataSourceID.PRIMARY_KEYS == metadataSourceID
        || MetadataSourceID.STATISTICS == metadataSourceID
        || MetadataSourceID.PROCEDURES == metadataSourceID
        || MetadataSourceID.PROCEDURE_COLUMNS == metadataSourceID
        || MetadataSourceID.CATALOG_SCHEMA_ONLY == metadataSourceID
        || MetadataSourceID.FUNCTIONS_JDBC4 == metadataSourceID
        || MetadataSourceID.FUNCTION_COLUMNS_JDBC4 == metadataSourceID;
  }
  
  private void initDatabaseMetadataInfo() throws Exception {
    // Nothing is published unless the client reports both a product name and a version.
    if (null != m_hiveClient.getDatabaseMetadataInfo().getDbmdProductName()
        && null != m_hiveClient.getDatabaseMetadataInfo().getDbmdProductVersion()) {
      try {
        // The name and version become connection properties 41 and 42, each wrapped as a Variant
        // of type 0.
        m_connection.setProperty(
            41,
            new Variant(0, m_hiveClient.getDatabaseMetadataInfo().getDbmdProductName()));
        m_connection.setProperty(
            42,
            new Variant(0, m_hiveClient.getDatabaseMetadataInfo().getDbmdProductVersion()));
        // With multi-catalog enabled, engine property 22 is also set to the client's current
        // catalog.
        if (m_settings.m_enableMultiCatalog) {
          setProperty(
              22, Variants.makeWString(m_hiveClient.getCurrentCatalog()));
        }
      } catch (Exception ex) {
        throw ex;
      }

    }
  }

  /**
   * Unlike the third-pattern list, this includes SPECIAL_COLUMNS but leaves out table-level types
   * such as TABLES.
   */
  private boolean isConvertFourthRestrictionToLowerCase(MetadataSourceID metadataSourceID) {
    // Metadata types whose fourth pattern (column) is converted to lower case.
    return MetadataSourceID.COLUMNS == metadataSourceID
        || MetadataSourceID.COLUMN_PRIVILEGES == metadataSourceID
        || MetadataSourceID.SPECIAL_COLUMNS == metadataSourceID
        || MetadataSourceID.PROCEDURE_COLUMNS == metadataSourceID
        || MetadataSourceID.FUNCTION_COLUMNS_JDBC4 == metadataSourceID;
  }

  /**
   * All of these also appear in hasCatalogAndSchemaRestrictions except FUNCTIONS_JDBC4's neighbour
   * CATALOG_SCHEMA_ONLY, which has no third pattern to change.
   */
  private boolean isConvertThirdRestrictionToLowerCase(MetadataSourceID metadataSourceID) {
    // Metadata types whose third pattern (table, procedure or function) is converted to lower case.
    return MetadataSourceID.TABLES == metadataSourceID
        || MetadataSourceID.TABLE_PRIVILEGES == metadataSourceID
        || MetadataSourceID.COLUMNS == metadataSourceID
        || MetadataSourceID.COLUMN_PRIVILEGES == metadataSourceID
        || MetadataSourceID.FOREIGN_KEYS == metadataSourceID
        || MetadataSourceID.PRIMARY_KEYS == metadataSourceID
        || MetadataSourceID.STATISTICS == metadataSourceID
        || MetadataSourceID.PROCEDURES == metadataSourceID
        || MetadataSourceID.PROCEDURE_COLUMNS == metadataSourceID
        || MetadataSourceID.FUNCTIONS_JDBC4 == metadataSourceID
        || MetadataSourceID.FUNCTION_COLUMNS_JDBC4 == metadataSourceID;
  }

  /**
   * Checks if client requested for filtering or there is no JDBC option specified
   * @return true if filtering should be performed
   */

  private boolean shouldPerformFiltering() {
    // Defaults to true; only a driver property 22 equal to 1 keeps it true, so a value of 0 turns
    // filtering off. Any exception while reading it leaves the default.
    boolean isFilteringRequested = true;
    try {
      isFilteringRequested = 1L == DSIDriverSingleton.getInstance().getProperty(22).getLong();
    } catch (Exception e) {
      //We don't want to throw any errors if we can't figure it out.
    }
    return isFilteringRequested;
  }

  /**
   * Translates a statement without running it.
   *
   * @param sql the statement as the application writes it.
   * @return the statement as the driver sends it: translated through the SQL engine, or unchanged with
   *     UseNativeQuery=1 or where the engine can't translate it (the driver then sends the original).
   */
  public String toNativeSQL(String sql) {
    // Native mode returns the input exactly as given, without trimming.
    LogUtilities.logFunctionEntrance(this.getLog(), sql);
    if (m_settings.m_useNativeQuery) {
      return sql;
    }
    // Marks this engine as direct execute for good, so later prepares on it also skip the
    // limit-zero path.
    setDirectExecute();
    try {
      // The text is trimmed and stripped of semicolons first, as prepare does. The executor is
      // then cast to HiveJDBCDSIExtQueryExecutor; a different executor type fails the cast and
      // lands in the catch below.
      IQueryExecutor executor = translateThroughEngine(ParseQueryUtils.stripSemiColons(sql.trim()));
      try {
        return ((HiveJDBCDSIExtQueryExecutor) executor).translateQuery(new ExecutionContexts(),
            ((HiveJDBCCommonDriver) DSIDriverSingleton.getInstance()).getQueryTranslator(),
            new ArrayList<ColumnMetadata>());
      } finally {
        // The executor is closed after translation, whether or not translateQuery throws.
        executor.close();
      }
    } catch (Exception e) {
      // Any failure is only logged, and the untouched input is returned.
      LogUtilities.logWarning(e, getLog());
      return sql;
    }
  }

  /**
    * Invoke the Query Translation Engine!
    *
    * @param  query  the query string that is to be translated by the engine
    *
    * @return  a query executor which will execute this query
    */

  private IQueryExecutor translateThroughEngine (String query) throws ErrorException {
    // Records the query for the limit-zero builder in createQueryExecutor. It also caches the
    // client's current catalog and schema, which openTable uses for blank names.
    m_originalQuery = query;
    //Cache default catalog and default schema
    m_cachedCurrentCatalog=m_hiveClient.getCurrentCatalog();
    m_cachedCurrentSchema=m_hiveClient.getCurrentSchema();
    return super.prepare(query);
  }

  /**
   * Applies only to Spark foreign key requests with the throw setting on. It throws when all three
   * primary-side patterns are set and all three foreign-side ones are null. For example, ["c",
   * "s", "t", null, null, null] throws, while a request with any foreign-side value passes.
   */
  private void CheckUnsupportedRestrictionsForPrimaryandForeignKeys(ArrayList<String> patterns, MetadataSourceID metadataSourceId) throws ErrorException
  {
    // For Spark, a foreign key request restricted only on the primary key side is unsupported
    if(m_settings.m_connDBType.equalsIgnoreCase("Spark")) {
      if (metadataSourceId == MetadataSourceID.FOREIGN_KEYS && m_settings.m_enableThrowUnsupportedRestrictionexceptionPkFk) {
        if (patterns.get(HiveJDBCDataEngine.PK_CAT_RESTRICTIONS_IDX) != null &&
            patterns.get(HiveJDBCDataEngine.PK_SCH_RESTRICTIONS_IDX) != null &&
            patterns.get(HiveJDBCDataEngine.PK_TAB_RESTRICTIONS_IDX) != null &&
            patterns.get(HiveJDBCDataEngine.FK_CAT_RESTRICTIONS_IDX) == null &&
            patterns.get(HiveJDBCDataEngine.FK_SCH_RESTRICTIONS_IDX) == null &&
            patterns.get(HiveJDBCDataEngine.FK_TAB_RESTRICTIONS_IDX) == null) {
          throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.
              PRIMARY_FOREIGN_KEY_RESTRCTION_ERROR.name());
        }
      }
    }
  }
} // end class
