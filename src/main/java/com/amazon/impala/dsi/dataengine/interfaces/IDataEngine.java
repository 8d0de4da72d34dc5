package com.amazon.impala.dsi.dataengine.interfaces;

import com.amazon.impala.dsi.core.utilities.Variant;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceID;
import com.amazon.impala.dsi.dataengine.utilities.OrderType;
import com.amazon.impala.dsi.exceptions.ParsingException;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;

/**
 * The data engine of a statement: it prepares SQL into query executors and makes the results of
 * catalog (metadata) calls.
 */
public interface IDataEngine
{
    /**
     * Releases the data engine.
     */
    void close();

    /**
     * @param key The number of a data engine property.
     * @return The value, or null if the property is not set.
     */
    Variant getProperty(int key);

    /**
     * @param key The number of a data engine property.
     * @param value The value.
     * @throws ErrorException If the property does not take the value.
     */
    void setProperty(int key, Variant value) throws ErrorException;

    /**
     * @return The factory of the filters of catalog results.
     */
    IMetadataFilterFactory getMetadataFilterFactory();

    /**
     * Makes the result of a catalog call.
     *
     * @param metadataSourceID The catalog call.
     * @param restrictions The arguments of the call, in order (null for no restriction).
     * @param escapeChar The search string escape of patterns.
     * @param identifierQuote The identifier quote string.
     * @param hasNoPattern True if the arguments are plain identifiers rather than patterns.
     * @param orderType The row order asked for.
     * @return The result.
     * @throws ErrorException If the result cannot be made.
     */
    IResultSet makeNewMetadataResult(
        MetadataSourceID metadataSourceID,
        ArrayList<String> restrictions,
        String escapeChar,
        String identifierQuote,
        boolean hasNoPattern,
        OrderType orderType) throws ErrorException;

    /**
     * Prepares a SQL statement.
     *
     * @param sql The SQL.
     * @return The executor of the statement.
     * @throws ParsingException If the SQL cannot be parsed.
     * @throws ErrorException If the statement cannot be prepared.
     */
    IQueryExecutor prepare(String sql) throws ParsingException, ErrorException;

    /**
     * Prepares a batch of SQL statements.
     *
     * @param statements The SQL of each statement.
     * @return The executor of the batch.
     * @throws ParsingException If the SQL cannot be parsed.
     * @throws ErrorException If the batch cannot be prepared.
     */
    IQueryExecutor prepareBatch(List<String> statements) throws ParsingException, ErrorException;

    /**
     * Tells the data engine that the next statement is executed directly, without a separate
     * prepare step.
     */
    void setDirectExecute();

    /**
     * @param warningListener Receives the warnings of the data engine.
     */
    void registerWarningListener(IWarningListener warningListener);
}
