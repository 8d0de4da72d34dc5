package com.amazon.impala.sqlengine.dsiext.dataengine;

import com.amazon.impala.dsi.core.interfaces.IStatement;
import com.amazon.impala.dsi.core.utilities.Variant;
import com.amazon.impala.dsi.dataengine.filters.DSIMetadataFilterFactory;
import com.amazon.impala.dsi.dataengine.filters.IFilter;
import com.amazon.impala.dsi.dataengine.impl.DSIEmptyMetadataSource;
import com.amazon.impala.dsi.dataengine.impl.DSIMetadataResultSet;
import com.amazon.impala.dsi.dataengine.interfaces.IDataEngine;
import com.amazon.impala.dsi.dataengine.interfaces.IMetadataFilterFactory;
import com.amazon.impala.dsi.dataengine.interfaces.IMetadataSource;
import com.amazon.impala.dsi.dataengine.interfaces.IQueryExecutor;
import com.amazon.impala.dsi.dataengine.interfaces.IResultSet;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceID;
import com.amazon.impala.dsi.dataengine.utilities.OrderType;
import com.amazon.impala.dsi.exceptions.ParsingException;
import com.amazon.impala.sqlengine.aeprocessor.aebuilder.AEStatementBuilder;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.AEStatements;
import com.amazon.impala.sqlengine.aeprocessor.metadatautil.AEMetadataCoercionHandler;
import com.amazon.impala.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.amazon.impala.sqlengine.parser.DefaultLimitChecker;
import com.amazon.impala.sqlengine.parser.IPTLimitChecker;
import com.amazon.impala.sqlengine.parser.PTParser;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A data engine that runs SQL through the SQL engine: {@link #prepare} parses the statement,
 * builds its AE tree with the tables that {@link #openTable} opens, and hands the tree to the
 * query executor of {@link #createQueryExecutor}. Catalog calls build their result from the
 * metadata source of {@link #makeNewMetadataSource}.
 */
public abstract class SqlDataEngine implements IDataEngine
{
    private final IStatement m_statement;

    private final Map<Integer, Variant> m_properties = new ConcurrentHashMap<Integer, Variant>();

    private final IMetadataFilterFactory m_filterFactory = new DSIMetadataFilterFactory(true, false);

    private SqlDataEngineContext m_context = null;

    private IWarningListener m_warningListener = null;

    /**
     * Constructor.
     *
     * @param statement The statement that the engine prepares SQL for.
     */
    protected SqlDataEngine(IStatement statement)
    {
        m_statement = statement;
    }

    /**
     * Opens a table of the data source.
     *
     * @param catalog   The catalog, or null or empty for the current one.
     * @param schema    The schema, or null or empty for the current one.
     * @param table     The table name.
     * @param openType  How the table is opened.
     * @return The table, or null if the data source has no such table.
     * @throws ErrorException If the table can't be opened.
     */
    public abstract DSIExtJResultSet openTable(String catalog, String schema, String table, OpenTableType openType)
        throws ErrorException;

    /**
     * Opens a stored procedure of the data source.
     *
     * @param catalog   The catalog, or null.
     * @param schema    The schema, or null.
     * @param procedure The procedure name.
     * @return The procedure, or null if the data source has no such procedure.
     * @throws ErrorException If the procedure can't be opened.
     */
    public abstract StoredProcedure openProcedure(String catalog, String schema, String procedure)
        throws ErrorException;

    /**
     * Opens a scalar function that the data engine supplies.
     *
     * @param name      The function name as written.
     * @param numArgs   The number of arguments.
     * @return The function, or null if the engine supplies none of that name.
     * @throws ErrorException If the function can't be opened.
     */
    public abstract CustomScalarFunction openScalarFunction(String name, int numArgs) throws ErrorException;

    /**
     * Makes the query executor of a built statement.
     *
     * @param statements    The AE statements.
     * @return The query executor.
     * @throws ErrorException If the statements can't be executed.
     */
    protected abstract SqlQueryExecutor createQueryExecutor(AEStatements statements) throws ErrorException;

    /**
     * Makes the source of the rows of a catalog call.
     *
     * @param metadataSourceID  The catalog call.
     * @param restrictions      The restrictions by the tag of the value they restrict.
     * @param escapeChar        The search string escape of patterns, or null.
     * @param identifierQuote   The identifier quote string, or null.
     * @param patternSearchMode True if the restrictions of pattern arguments are patterns.
     * @return The metadata source, or null for an empty result.
     * @throws ErrorException If the source can't be made.
     */
    protected abstract IMetadataSource makeNewMetadataSource(
        MetadataSourceID metadataSourceID,
        Map<MetadataSourceColumnTag, String> restrictions,
        String escapeChar,
        String identifierQuote,
        boolean patternSearchMode) throws ErrorException;

    /**
     * Makes the coercion handler that gives the types of operations.
     *
     * @return The coercion handler.
     */
    public ICoercionHandler createCoercionHandler()
    {
        return new AEMetadataCoercionHandler();
    }

    /**
     * @return The limit checker that tells the parser which forms of SQL the engine accepts.
     * @throws ErrorException If the checker can't be made.
     */
    protected IPTLimitChecker getLimitChecker() throws ErrorException
    {
        return new DefaultLimitChecker();
    }

    /**
     * Parses the statement, builds its AE tree and makes its query executor.
     *
     * @param sql   The SQL statement.
     * @return The query executor.
     * @throws ParsingException Never from this engine: a statement it can't parse raises an
     *                          {@link ErrorException}.
     * @throws ErrorException If the statement can't be parsed or built.
     */
    @Override
    public IQueryExecutor prepare(String sql) throws ParsingException, ErrorException
    {
        LogUtilities.logFunctionEntrance(getLog(), sql);
        AEStatements statements = new AEStatements();
        statements.addStatement(new AEStatementBuilder(this).build(PTParser.parse(sql, getLimitChecker())));
        return createQueryExecutor(statements);
    }

    /**
     * The SQL engine prepares one statement at a time.
     *
     * @param statements    The statements.
     * @return Never.
     * @throws ErrorException Always.
     */
    @Override
    public IQueryExecutor prepareBatch(List<String> statements) throws ParsingException, ErrorException
    {
        throw SQLEngineExceptionFactory.featureNotImplementedException("batch of statements");
    }

    /**
     * The engine prepares direct and prepared statements alike.
     */
    @Override
    public void setDirectExecute()
    {
    }

    @Override
    public IResultSet makeNewMetadataResult(
        MetadataSourceID metadataSourceID,
        ArrayList<String> restrictions,
        String escapeChar,
        String identifierQuote,
        boolean hasNoPattern,
        OrderType orderType) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(getLog(), metadataSourceID, restrictions);
        Map<MetadataSourceColumnTag, String> restrictionMap =
            new EnumMap<MetadataSourceColumnTag, String>(MetadataSourceColumnTag.class);
        MetadataSourceColumnTag[] tags = DSIMetadataFilterFactory.restrictionTags(metadataSourceID);
        for (int i = 0; null != restrictions && i < tags.length && i < restrictions.size(); i++)
        {
            // The map holds the literal restrictions; patterns reach the source through the restriction list.
            if (null != restrictions.get(i)
                && (hasNoPattern || !DSIMetadataFilterFactory.isPatternArgument(metadataSourceID, tags[i])))
            {
                restrictionMap.put(tags[i], restrictions.get(i));
            }
        }
        IMetadataSource source = makeNewMetadataSource(
            metadataSourceID, restrictionMap, escapeChar, identifierQuote, !hasNoPattern);
        List<IFilter> filters = new ArrayList<IFilter>();
        IMetadataFilterFactory filterFactory = getMetadataFilterFactory();
        if (null != filterFactory)
        {
            filterFactory.createFilters(metadataSourceID, restrictions, escapeChar, identifierQuote,
                !hasNoPattern, null, filters, restrictionMap);
        }
        return getMetadataResultImplementation(metadataSourceID, restrictionMap, source, filters, orderType);
    }

    /**
     * Makes the result set of a catalog call from its metadata source.
     *
     * @param metadataSourceID  The catalog call.
     * @param restrictions      The restrictions by the tag of the value they restrict.
     * @param metadataSource    The source of the rows, or null for none.
     * @param filters           The filters of the rows.
     * @param orderType         The row order.
     * @return The result set.
     * @throws ErrorException If the result can't be made.
     */
    protected IResultSet getMetadataResultImplementation(
        MetadataSourceID metadataSourceID,
        Map<MetadataSourceColumnTag, String> restrictions,
        IMetadataSource metadataSource,
        List<IFilter> filters,
        OrderType orderType) throws ErrorException
    {
        return new DSIMetadataResultSet(getParentStatement(), metadataSourceID,
            (null == metadataSource) ? new DSIEmptyMetadataSource(getLog()) : metadataSource,
            filters, orderType, getIsODBC2());
    }

    @Override
    public IMetadataFilterFactory getMetadataFilterFactory()
    {
        return m_filterFactory;
    }

    /**
     * @return The context that the parts of the engine share, made on first use.
     */
    public SqlDataEngineContext getContext()
    {
        if (null == m_context)
        {
            m_context = new SqlDataEngineContext(this);
        }
        return m_context;
    }

    /**
     * @return The statement that the engine prepares SQL for.
     */
    public IStatement getParentStatement()
    {
        return m_statement;
    }

    /**
     * @return The logger of the statement.
     */
    public ILogger getLog()
    {
        return m_statement.getLog();
    }

    /**
     * @return False: the engine serves JDBC, whose type codes are not those of ODBC 2.
     */
    public boolean getIsODBC2()
    {
        return false;
    }

    /**
     * @return The warning listener registered, or else the statement's.
     */
    public IWarningListener getWarningListener()
    {
        return (null != m_warningListener) ? m_warningListener : m_statement.getWarningListener();
    }

    @Override
    public void registerWarningListener(IWarningListener warningListener)
    {
        m_warningListener = warningListener;
    }

    @Override
    public Variant getProperty(int key)
    {
        return m_properties.get(key);
    }

    @Override
    public void setProperty(int key, Variant value)
    {
        m_properties.put(key, value);
    }

    @Override
    public void close()
    {
    }
}
