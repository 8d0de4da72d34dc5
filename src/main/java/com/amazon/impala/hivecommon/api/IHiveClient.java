package com.amazon.impala.hivecommon.api;

import com.amazon.impala.dsi.dataengine.utilities.ColumnMetadata;
import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.amazon.impala.dsi.exceptions.OperationCanceledException;
import com.amazon.impala.hivecommon.DatabaseMetadataInfo;
import com.amazon.impala.hivecommon.core.HiveJDBCStatement;
import com.amazon.impala.hivecommon.dataengine.HiveJDBCPlaceholderTable;
import com.amazon.impala.hivecommon.dataengine.metadata.HiveCommonColumnMetadata;
import com.amazon.impala.hivecommon.dataengine.metadata.HiveCommonFunctionsMetadataSourceRow;
import com.amazon.impala.hivecommon.dataengine.metadata.HiveCommonSchemasMetadataSourceRow;
import com.amazon.impala.hivecommon.dataengine.metadata.HiveCommonTablesMetadataSourceRow;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A client connected to the server through one session: runs statements, fetches their rows and reads metadata.
 *
 * @param <T> the kind of buffer that holds fetched rows.
 */
public interface IHiveClient<T extends IHiveServerBuffer>
{
    /** Cancels the running operation of the context. */
    void cancelOperation(HiveOperationContext context);

    /** Cancels a delegation token on the server. */
    void cancelDelegationToken(String token) throws ErrorException;

    /** Throws the error that the server reported with the rows of the buffer, if any. */
    void checkFetchErrors(RowsetBuffer<T> rowset) throws ErrorException;

    /** Closes the operation of the context on the server. */
    void closeOperation(HiveOperationContext context);

    /** Closes the session. */
    void closeSession() throws ErrorException;

    /** Closes the session and the transport. */
    void disconnect() throws ErrorException;

    /** Runs a statement and returns its execution context. */
    HiveExecutionContext executeStatement(String operation, IExecutorUtility utility, HiveJDBCStatement statement)
        throws ErrorException;

    /** Runs a statement that returns no rows. */
    void executeUpdate(String operation, IExecutorUtility utility) throws ErrorException;

    /** Fetches the given number of rows of the operation into the buffer. */
    void fetchNRows(HiveOperationContext context, RowsetBuffer<T> rowset, int rows)
        throws ErrorException, OperationCanceledException;

    /** Fetches the next block of rows of the operation into the buffer. */
    void fetchRows(HiveOperationContext context, RowsetBuffer<T> rowset)
        throws ErrorException, OperationCanceledException;

    /** @return the column size reported for binary columns. */
    int getBinaryColumnSize();

    /** @return the catalogs of the server. */
    ArrayList<String> getCatalogs(HiveJDBCStatement statement) throws ErrorException;

    /** @return the columns of the tables that match the patterns. */
    ArrayList<HiveCommonColumnMetadata> getColumns(
        String catalog, String schemaPattern, String tableNamePattern, HiveJDBCStatement statement)
        throws ErrorException;

    /** @return the columns that match the filters. */
    ArrayList<HiveCommonColumnMetadata> getColumns(
        Map<MetadataSourceColumnTag, String> filters, ArrayList<String> typeFilters, HiveJDBCStatement statement)
        throws Exception;

    /** @return the current catalog of the session. */
    String getCurrentCatalog();

    /** @return the current schema of the session. */
    String getCurrentSchema();

    /** Reads a value of the current row of the execution. */
    boolean getData(int column, long offset, long maxSize, DataWrapper data, HiveExecutionContext context,
        CurrentBufferContext bufferContext) throws ErrorException;

    /** @return the product name and version the server reported. */
    DatabaseMetadataInfo getDatabaseMetadataInfo();

    /** @return a delegation token for the owner and renewer. */
    String getDelegationToken(String owner, String renewer) throws ErrorException;

    /** @return the functions that match the patterns. */
    ArrayList<HiveCommonFunctionsMetadataSourceRow> getFunctions(
        Map<MetadataSourceColumnTag, String> searchPatterns, ArrayList<String> searchArgs, HiveJDBCStatement statement)
        throws ErrorException;

    /** @return the client's logger. */
    ILogger getLogger();

    /** @return the lines of the server log of the operation. */
    List<String> getQueryLog(HiveOperationContext context, boolean fetchNext, int maxRows) throws ErrorException;

    /** @return the columns of the result set of the operation. */
    ArrayList<ColumnMetadata> getResultSetMetadata(HiveOperationContext context) throws ErrorException;

    /** @return the schemas that match the patterns. */
    ArrayList<HiveCommonSchemasMetadataSourceRow> getSchemas(
        Map<MetadataSourceColumnTag, String> searchPatterns, ArrayList<String> searchArgs, HiveJDBCStatement statement)
        throws ErrorException;

    /** @return the column size reported for string columns. */
    short getStringColumnSize();

    /** @return the table with its columns. */
    HiveJDBCPlaceholderTable getTable(String catalog, String schema, String tableName, HiveJDBCStatement statement)
        throws ErrorException;

    /** @return the tables of the catalog and schema. */
    ArrayList<HiveCommonTablesMetadataSourceRow> getTables(String catalog, String schemaFilter)
        throws ErrorException;

    /** @return the tables that match the filters and table types. */
    ArrayList<HiveCommonTablesMetadataSourceRow> getTables(
        Map<MetadataSourceColumnTag, String> filters, ArrayList<String> tableTypes, HiveJDBCStatement statement)
        throws ErrorException;

    /** @return the listener that receives the client's warnings. */
    IWarningListener getWarningListener();

    /** @return true if more server log lines can be read for the operation. */
    boolean hasMoreLogs(HiveOperationContext context);

    /** @return true if the results come as Arrow batches. */
    boolean isArrowEnabled();

    /** @return true if the session can use several catalogs. */
    boolean isMultiCatalogEnabled();

    /** @return true if the session is still valid on the server. */
    boolean isSessionValid();

    /** @return true if catalog and schema are switched. */
    boolean isSwitchRestrict();

    /** @return an empty row buffer for the operation. */
    RowsetBuffer<T> makeRowsetBuffer(HiveOperationContext context) throws ErrorException;

    /** Stops sending heartbeats for the operation. */
    void removeOperationHandleFromHeartbeatThread(HiveOperationContext context) throws ErrorException;

    /** Renews a delegation token on the server. */
    void renewDelegationToken(String token) throws ErrorException;

    /** Makes the catalog current. */
    void setCurrentCatalog(String catalog) throws ErrorException;

    /** Makes the schema current. */
    void setCurrentSchema(String schema) throws ErrorException;

    /** Sets the socket timeout of the transport, in milliseconds. */
    void setSocketTimeout(int timeout) throws ErrorException;

    /** Sets the listener that receives the client's warnings. */
    void setWarningListener(IWarningListener listener);
}
