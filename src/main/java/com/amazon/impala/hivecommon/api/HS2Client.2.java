package com.amazon.impala.hivecommon.api;

import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.amazon.impala.dsi.dataengine.utilities.Nullable;
import com.amazon.impala.dsi.exceptions.OperationCanceledException;
import com.amazon.impala.hivecommon.DatabaseMetadataInfo;
import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.core.CoreUtils;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.amazon.impala.hivecommon.core.HiveJDBCStatement;
import com.amazon.impala.hivecommon.dataengine.metadata.HiveCommonColumnMetadata;
import com.amazon.impala.hivecommon.dataengine.metadata.MetadataUtils;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCExceptionUtils;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.amazon.impala.jdbc.utils.HivePkFkAPINotSupportedException;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchResultsReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetCatalogsReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetCatalogsResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetColumnsReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetColumnsResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetCrossReferenceReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetCrossReferenceResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetDelegationTokenReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetDelegationTokenResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TOperationHandle;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TSparkArrowResultLink;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TSparkGetDirectResults;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TStatusCode;
import com.amazon.impala.jdbc42.internal.apache.thrift.TApplicationException;
import com.amazon.impala.jdbc42.internal.apache.thrift.TException;
import com.amazon.impala.jdbc42.internal.apache.thrift.transport.TTransportException;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.Warning;
import com.amazon.impala.support.WarningCode;
import com.amazon.impala.support.exceptions.ErrorException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The HS2Client class provides support for sending HS2 messages to the server and receiving the
 * responses.
 *
 */
public class HS2Client extends HiveClientBase<HiveServer2BaseBuffer>
    implements IHiveHS2BufferFactory {

    // Member variables
    protected HS2ClientWrapper m_client;

    private DatabaseMetadataInfo dbmdInfo;

    public HiveJDBCSettings m_settings;

    protected IWarningListener m_warningListener;
    protected ILogger m_logger ;

    // Whether direct results are requested with metadata calls.
    private boolean m_enableDirectResults = false;
    /**
     * Get rowset information from a previous or just-issued response.
     *
     * @param i_context context info for the current operation
     * @param i_rowSetBuffer buffer to accept info from
     * @throws ErrorException
     */
    protected void getRowSetInformation( HiveOperationContext i_context, RowsetBuffer<HiveServer2BaseBuffer> i_rowSetBuffer ) throws ErrorException
    {
        HiveServer2BaseBuffer hs2Buffer = i_rowSetBuffer.getBuffer();

        TStatusCode statusCode = hs2Buffer.getHiveServer2Buffer().getStatus().getStatusCode();
        if ( ( TStatusCode.SUCCESS_STATUS == statusCode )
                || ( TStatusCode.SUCCESS_WITH_INFO_STATUS == statusCode ) )
        {
            // Create columns in buffer to hold data, no data yet
            i_rowSetBuffer.initializeBuffer();

            // Determine number of available rows
            if( hs2Buffer.getHiveServer2Buffer().getResults().isSetResultLinks() )
            {
                // This is IR result case, where the data is in the links
                int numTotalRowsAvailable = 0;
                Iterator<TSparkArrowResultLink> linkIter =
                    hs2Buffer.getHiveServer2Buffer().getResults().getResultLinks().iterator();
                while ( linkIter.hasNext() )
                {
                    TSparkArrowResultLink arrowResultLink = linkIter.next();
                    numTotalRowsAvailable = (int) ( numTotalRowsAvailable + arrowResultLink.getRowCount() );

                    // Stop at the first link that holds rows
                    if ( 0 < numTotalRowsAvailable )
                    {
                        break;
                    }
                }
                i_rowSetBuffer.m_bufferHasMoreRows = ( 0 < numTotalRowsAvailable );
            }
            else
            {
                // This is row set result case, where the data is in the rows
                i_rowSetBuffer.m_bufferHasMoreRows = ( 0 < i_rowSetBuffer.getNumRows() );
            }

            // Check if context has more rows to fetch
            if ( this.correctHasMoreRowsResult() )
            {
                i_context.m_serverHasMoreRows = hs2Buffer.getHiveServer2Buffer().isHasMoreRows();
            }
            else
            {
                i_context.m_serverHasMoreRows = i_rowSetBuffer.m_bufferHasMoreRows;
            }
        }
    }

    /**
     * Fetch rows into the buffer, using the size from the driver settings.
     *
     * @param i_context context for the operation in progress
     * @param io_rowSet buffer to place df rows into
     * @throws ErrorException
     * @throws OperationCanceledException
     */
    public void fetchRows( HiveOperationContext i_context, RowsetBuffer<HiveServer2BaseBuffer> io_rowSet )
        throws ErrorException, OperationCanceledException
    {
        this.fetchNRows( i_context, io_rowSet, m_settings.m_rowsFetchedPerBlock );
    }

    /**
     * Return the binary column size from the driver settings
     */
    public int getBinaryColumnSize()
    {
        return m_settings.m_binaryColumnSize;
    }

    @Override
    public ArrayList<String> getCatalogs( HiveJDBCStatement i_statement )
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance( m_logger );

        ArrayList<String> resultValues = new ArrayList<String>();

        if ( !isMultiCatalogEnabled() ) {
            // Catalog support not available, so just pretend that
            // the default catalog is the only one available
            resultValues.add( m_settings.m_platformCatalog );
            return resultValues;
        }

        // check whether to run this in async mode
        boolean runAsync = ( m_settings.m_enableAsyncModeForMetadataOperation
                && m_settings.m_platformVersionUtils.supportsAsyncModeForMetadataOperation( m_settings ) );
        TOperationHandle responseHandle = null;
        HiveCatalogContext catalogContext = null;
        try
        {
            // Create the request and set the session handle to that of this conn
            TGetCatalogsReq requestObj = new TGetCatalogsReq();
            TGetCatalogsResp response = new TGetCatalogsResp();

            requestObj.setSessionHandle( m_settings.m_openSessionResp.getSessionHandle() );

            if ( runAsync ) {
                requestObj.setRunAsyncIsSet(true);
                requestObj.setRunAsync(true);
            }

            // pass direct results if enabled
            if (m_enableDirectResults) {
                TSparkGetDirectResults getDirectResultsReq = new TSparkGetDirectResults(m_settings.m_rowsFetchedPerBlock);
                requestObj.setGetDirectResults(getDirectResultsReq);
            }

            // Execute the request
            synchronized( this ) {
                response = m_client.GetCatalogs( requestObj );
            }

            // Store the response, which contains the query handle of the result set
            // Handle catalog operation
            responseHandle = response.getOperationHandle();
            final String functionName = "GetCatalogs";
            checkIfRespNull( response, functionName );
            checkResponseStatus( response.getStatus(), functionName );

            TFetchResultsReq fetchResultsReq = new TFetchResultsReq();
            fetchResultsReq.setOperationHandle( responseHandle );

            catalogContext = new HiveCatalogContext( m_settings, response );
            catalogContext.m_fetchResultsReq = fetchResultsReq;
            catalogContext.m_hasOpenOperation = true;

            // check if direct results were returned in the response
            // we had requested for direct results and will try to parse it
            if (response.isSetDirectResults()) {
                catalogContext.handleDirectResultsResp(m_logger, response.getDirectResults());
            }

            // Get query ID into the statement
            this.storeQueryId( catalogContext, i_statement );

            if ( runAsync )
            {
                // Do the polling to make sure the catalogs call is finished
                catalogContext = (HiveCatalogContext) this
                        .pollForOperationCompletion( catalogContext );
            }

            // Need to fetch the resultset to convert Libhiveserver2 catalogs object to JDBC resultset object.
            RowsetBuffer<HiveServer2BaseBuffer> rowSetBuffer = makeRowsetBuffer( catalogContext );

            do {
                this.fetchNRows( catalogContext, rowSetBuffer, m_settings.m_rowsFetchedPerBlock );
                //From rowSetBuffer copy the catalogs to the return value list
                List<String> catalogs = rowSetBuffer.getBuffer().getStringColumn( 0 );
                resultValues.addAll(catalogs);
            } while ( catalogContext.m_serverHasMoreRows );
        }
        catch( TTransportException eH )
        {
            // Make sure we clean both Exception type caught in this try block.
            throw handleTTransportException( eH, "GetCatalogs" );
        }
        catch( Exception eH )
        {
            postGeneralWarning( eH );
            HiveJDBCExceptionUtils.logException( eH, m_logger );
            // Return empty result value list.
            resultValues = new ArrayList<String>();
        }
        finally
        {
            if ( null == catalogContext )
            {
                // no context was created; close the operation directly
                safeCloseOperation( responseHandle );
            }
            else
            {
                // close the operation
                closeOperation( catalogContext );
            }
        }
        return resultValues;
    }

    @Override
    public ArrayList<HiveCommonColumnMetadata> getColumns(
        String i_catalog,
        String i_schemaPattern,
        String i_tableNamePattern,
        HiveJDBCStatement i_statement
        )
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance( m_logger );

        /*
         * If configured, the columns are read with a describe query instead of the thrift
         * metadata columns API.
         */
        if( m_settings.m_getColumnsWithQuery )
        {
            return getColumnsWithDescribeQuery( i_catalog, i_schemaPattern, i_tableNamePattern, i_statement );
        }
        else
        {
            Map<MetadataSourceColumnTag, String> filters = new HashMap<MetadataSourceColumnTag, String>();
            filters.put( MetadataSourceColumnTag.CATALOG_NAME, i_catalog );
            filters.put( MetadataSourceColumnTag.SCHEMA_NAME, i_schemaPattern );
            filters.put( MetadataSourceColumnTag.TABLE_NAME, i_tableNamePattern );
            try
            {
                return getColumns( filters, null, i_statement );
            }
            catch ( Exception eH )
            {
                // We check for an Exception as we recreate them as a regular Exception,
                // however we know that we are only creating ErrorExceptions.
                if ( MetadataUtils.checkForCommunicationLinkFailure( eH ) ) {
                    throw (ErrorException) eH;
                } else {
                    // We do not throw exception for other errors here, just log it and
                    // return empty result.
                    postGeneralWarning( eH );
                    HiveJDBCExceptionUtils.logException( eH, m_logger );
                    return new ArrayList<HiveCommonColumnMetadata>();
                }
            }
        }
    }

    @Override
    public ArrayList<HiveCommonColumnMetadata> getColumns(
        Map<MetadataSourceColumnTag, String> i_metadataFilters,
        ArrayList<String> i_metadadaTypeFilters,
        HiveJDBCStatement i_statement
        )
        throws Exception
    {
        LogUtilities.logFunctionEntrance( m_logger );

        // The query based GetColumns is not handled by this overload.
        if ( m_settings.m_getColumnsWithQuery ) {
            return null;
        }

        //Get the filter value for each column (catalog, schema, table, and column name)
        String[] filterArray = parseFilters(i_metadataFilters, i_metadadaTypeFilters);

        String catalogName = filterArray[0];
        String schemaPattern = filterArray[1];
        String tableNamePattern = filterArray[2];
        String columnNamePattern = filterArray[3];

        // check whether to run this in async mode
        boolean runAsync = ( m_settings.m_enableAsyncModeForMetadataOperation
                && m_settings.m_platformVersionUtils.supportsAsyncModeForMetadataOperation( m_settings ) );

        ArrayList<HiveCommonColumnMetadata> metadataList = null;
        synchronized( this )
        {
            TOperationHandle responseHandle = null;
            HiveColumnContext columnsContext = null;
            try
            {
                metadataList = new ArrayList<HiveCommonColumnMetadata>();

                String currentCatalog = getCurrentCatalog();

                // Create the request and set the session handle to that of this Connection
                TGetColumnsReq requestObj = new TGetColumnsReq();

                if ( !isMultiCatalogEnabled() ) {
                    // Without multi-catalog support the current catalog is used as the filter.
                    requestObj.setCatalogName( currentCatalog );
                    requestObj.setCatalogNameIsSet( true );
                }
                else if ( null != catalogName ) {
                    requestObj.setCatalogName( catalogName );
                    requestObj.setCatalogNameIsSet( true );
                }

                if ( null != schemaPattern )
                {
                    requestObj.setSchemaName( schemaPattern );
                    requestObj.setSchemaNameIsSet( true );
                }

                if ( null != tableNamePattern )
                {
                    requestObj.setTableName( tableNamePattern );
                    requestObj.setTableNameIsSet( true );
                }
                if ( null != columnNamePattern)
                {
                    requestObj.setColumnName( columnNamePattern );
                    requestObj.setColumnNameIsSet( true );
                }
                else if (m_settings.m_isSparkLivyServer)
                {
                    requestObj.setColumnName("%");
                    requestObj.setColumnNameIsSet(true);
                }
                requestObj.setSessionHandle( m_settings.m_openSessionResp.getSessionHandle() );
                requestObj.setSessionHandleIsSet( true );

                if ( runAsync ) {
                    requestObj.setRunAsyncIsSet(true);
                    requestObj.setRunAsync(true);
                }

                // pass direct results if enabled
                if (m_enableDirectResults) {
                    TSparkGetDirectResults getDirectResultsReq = new TSparkGetDirectResults(m_settings.m_rowsFetchedPerBlock);
                    requestObj.setGetDirectResults(getDirectResultsReq);
                }

                // Execute the request
                TGetColumnsResp response = m_client.GetColumns( requestObj );

                // Store the response, which contains the query handle of the result set
                responseHandle = response.getOperationHandle();

                checkIfRespNull( response, "GetColumns" );
                checkResponseStatus( response.getStatus(), "GetColumns" );
                if ( null == responseHandle )
                {
                    throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                        HiveJDBCMessageKey.GETCOLUMNS_API_CALL_ERR.name(),
                        new String[]{ "Unknown", "Unknown" } );
                }

                // Fetch the resultset
                ArrayList<Integer> columnSizes = new ArrayList<Integer>();
                ArrayList<Integer> bufferSizes = new ArrayList<Integer>();
                ArrayList<Short> decimalDigits = new ArrayList<Short>();
                String currentCatalogNamePart = isMultiCatalogEnabled() ? "" : currentCatalog;
                String currentSchemaNamePart = "";
                String currentTableNamePart = "";
                int indexInIx = 0;
                int colIx = 0;
                ArrayList<String> qualifiedTypeNames = null;
                String platform = "";

                TFetchResultsReq fetchResultsReq = new TFetchResultsReq();
                fetchResultsReq.setOperationHandle( responseHandle );

                columnsContext = new HiveColumnContext( m_settings, response );
                columnsContext.m_fetchResultsReq = fetchResultsReq;
                columnsContext.m_hasOpenOperation = true;

                // check if direct results were returned in the response
                // we had requested for direct results and will try to parse it
                if (response.isSetDirectResults()) {
                    columnsContext.handleDirectResultsResp(m_logger, response.getDirectResults());
                }

                // get query ID into the statement
                this.storeQueryId( columnsContext, i_statement );

                if ( runAsync )
                {
                    // Do the polling to make sure the columns call is finished
                    columnsContext = (HiveColumnContext) this
                            .pollForOperationCompletion( columnsContext );
                }

                // Create buffer for results
                RowsetBuffer<HiveServer2BaseBuffer> rowSetBuffer = this.makeRowsetBuffer( columnsContext );

                do
                {
                    // Fetch the data from the current rowSet
                    HiveServer2BaseBuffer buffer = rowSetBuffer.getBuffer();

                    this.fetchNRows( columnsContext, rowSetBuffer, m_settings.m_rowsFetchedPerBlock );

                    //Walk through the entire rowSet
                    int entries = buffer.getNumRowsInBuffer();

                    // Positions of the columns in the GetColumns result
                    List<String> columnNameVals = buffer.getStringColumn( 3 );
                    List<String> typeNameVals = buffer.getStringColumn( 5 );
                    List<String> descrVals = buffer.getStringColumn( 11 );
                    List<String> hs2_TABLE_CAT = buffer.getStringColumn( 0 );
                    List<String> hs2_TABLE_SCHEM = buffer.getStringColumn( 1 );
                    List<String> hs2_TABLE_NAME = buffer.getStringColumn( 2 );

                    // Declare a column of Integers with dummy values. This is used when
                    // NULLABLE column result is not enabled.
                    List<Integer> nullableVals = new ArrayList<Integer>(
                        Collections.nCopies(
                            columnNameVals.size(),
                                Integer.valueOf( Nullable.NULLABLE.getIntValue() ) ) );

                    if ( ( null != m_settings.m_isServerReturnsCorrectNullability )
                        && ( m_settings.m_isServerReturnsCorrectNullability.booleanValue() ) )
                    {
                        // If Nullable also available
                        nullableVals = buffer.getIntColumn( 10 );
                    }

                    for ( int rowIx = 0; rowIx < entries; rowIx++, indexInIx++ )
                    {
                        String resultSetCatalogName = isMultiCatalogEnabled() ? hs2_TABLE_CAT.get(rowIx) : currentCatalogNamePart;
                        if ( m_settings.m_forceCurrentCatalogOnlyForCatalogFunc
                                && mismatchedCatalogOrTempCatalog( currentCatalog, resultSetCatalogName ) )
                        {
                            // If the configuration to allow only the current catalog info to be presented,
                            // then just skipp anything not matching the current catalog, or the table objects present
                            // in temporary catalog.
                            continue;
                        }

                        String resultSetSchemaName = hs2_TABLE_SCHEM.get(rowIx);
                        String resultSetTableName = hs2_TABLE_NAME.get(rowIx);
                        if ( !currentCatalogNamePart.equals( resultSetCatalogName )
                            || !currentSchemaNamePart.equals( resultSetSchemaName )
                            || !currentTableNamePart.equals( resultSetTableName ))
                        {
                            // A new table starts; reset the qualified type names
                            currentCatalogNamePart = resultSetCatalogName;
                            currentSchemaNamePart = resultSetSchemaName;
                            currentTableNamePart = resultSetTableName;
                            indexInIx = 0;
                            qualifiedTypeNames = null;
                        }

                        // If type name is decimal or varchar get type name from metaoperation
                        String typeName;
                        if (( typeNameVals.get(rowIx).contains("DECIMAL") || typeNameVals.get(rowIx).contains("VARCHAR")
                            || typeNameVals.get(rowIx).contains("CHAR"))
                            && !m_settings.m_platformVersionUtils.supportsQualifiedTypeNames( m_settings.m_serverVersion ))
                        {
                            //Query to get qualified type names
                            if(null == qualifiedTypeNames){
                                qualifiedTypeNames = getQualifiedTypeNames( resultSetSchemaName, resultSetTableName,
                                        i_statement);
                            }
                            if (qualifiedTypeNames.size() > 0) {
                                typeName = qualifiedTypeNames.get(indexInIx);
                            } else {
                                typeName = typeNameVals.get(rowIx);
                            }
                        } else {
                            typeName = typeNameVals.get(rowIx);
                        }

                        if ( m_settings.m_isSparkLivyServer )
                        {
                            typeName = DataTypeUtilities.mapLivyTypeNameToHiveTypeName( typeName.toUpperCase(), m_settings );
                        }

                        // Complex type names are upper-cased
                        if (typeName.toUpperCase().contains("ARRAY<") ||
                                typeName.toUpperCase().contains("STRUCT<") ||
                                typeName.toUpperCase().contains("MAP<") ||
                                typeName.toUpperCase().contains("UNIONTYPE<"))
                        {
                            typeName = typeName.toUpperCase();
                        }

                        try
                        {
                            int dataType = DataTypeUtilities.mapHiveTypeNameToSqltype( typeName, 2, m_settings );

                            metadataList.add(
                                    DataTypeUtilities.createColumn(
                                        resultSetCatalogName,
                                        resultSetSchemaName,
                                        resultSetTableName,
                                        columnNameVals.get( rowIx ),
                                        descrVals.get( rowIx ),
                                        dataType,
                                        typeName,
                                        2,
                                        nullableVals.get( rowIx ).intValue(),
                                        m_settings
                            ));
                        }
                        catch(Exception e)
                        {
                            m_warningListener.postWarning( new Warning( WarningCode.GENERAL_WARNING, 101,
                                    HiveJDBCMessageKey.CREATE_COLUMN_METADATA_ERR.name(),
                                    new String[]{
                                            currentSchemaNamePart,
                                            currentTableNamePart,
                                            columnNameVals.get( rowIx ),
                                            typeName}) );
                        }
                    }
                } while ( columnsContext.m_serverHasMoreRows );
            }
            catch( TTransportException eH )
            {
                // TTransportException is wrapped in ErrorException
                throw handleTTransportException( eH, "GetColumns" );
            }
            catch ( ErrorException eH )
            {
                throw handleInvalidSessionIdErrorException(eH,"GetColumns",null,3);
            }
            catch( Exception eH )
            {
                // We create a specialized ErrorException with the actual Exception
                // as the "cause" of that ErrorException.
                ErrorException e = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.GETCOLUMNS_API_CALL_ERR.name(),
                    new String[] { "HY000", eH.getMessage() } );
                e.initCause( eH );
                throw e;
            }
            finally
            {
                if ( null == columnsContext )
                {
                    // no context was created; close the operation directly
                    safeCloseOperation( responseHandle );
                }
                else
                {
                    // close the operation
                    closeOperation( columnsContext );
                }
            }
        }
        return metadataList;
    }

    @Override
    public String getCurrentCatalog()
    {
        synchronized ( m_settings ) {
            return m_settings.m_catalog;
        }
    }

    @Override
    public String getCurrentSchema()
    {
        synchronized ( m_settings ) {
            return m_settings.m_Schema;
        }
    }

    @Override
    public boolean getData(
        int i_column,
        long i_offset,
        long i_maxDataToReturn,
        DataWrapper io_dataWrapper,
        HiveExecutionContext i_context,
        CurrentBufferContext i_bufferContext)
        throws ErrorException
    {

        IHiveServerBuffer rowSetBuffer = i_bufferContext.m_currentBuffer.m_buffer;
        short type = i_bufferContext.m_columnTypes[i_column];
        return rowSetBuffer.getData( i_column, i_offset, i_maxDataToReturn,
            io_dataWrapper, i_bufferContext.m_currentRowInBuffer, type, CoreUtils.redactQuery( i_context.m_operation, m_settings ), m_settings );
    }

    /**
     * Get a token that can be used to authenticate a connection with Hive for a
     * given user and renewer string.
     *
     * @param owner
     * @param renewer
     * @return a String representation of the token.
     * @throws ErrorException
     */
    public String getDelegationToken(String owner, String renewer) throws ErrorException
    {
        LogUtilities.logFunctionEntrance( m_logger );
        TGetDelegationTokenReq openDelegationTokenReq =
            new TGetDelegationTokenReq( m_settings.m_openSessionResp.getSessionHandle(),
                owner, renewer );
        TGetDelegationTokenResp openDelegationTokenResp = null;

        try
        {
            openDelegationTokenResp = m_client.GetDelegationToken(openDelegationTokenReq);
            checkResponseStatus( openDelegationTokenResp.getStatus(),
                HiveJDBCMessageKey.GET_DELEGATION_TOKEN_ERR.name(),
                new String[] { openDelegationTokenResp.getStatus().toString(), owner, renewer } );
            return openDelegationTokenResp.getDelegationToken();
        }
        catch ( TException tex )
        {
            ErrorException e = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.GET_DELEGATION_TOKEN_ERR.name(),
                new String[] { tex.getMessage(), owner, renewer } );
            e.initCause( tex );
            throw e;
        }
    }

    @Override
    public DatabaseMetadataInfo getDatabaseMetadataInfo()
    {
        return this.dbmdInfo;
    }

    /**
     * Get information for PK/FK query
     * @param io_categories names of catalogs for search:
     *          primary key catalog, primary key schema, primary key table name,
     *          foreign key catalog, foreign key schema, foriegn key table name
     * @param i_statement statement searching for keys
     * @return context for the foreign key operation
     * @throws ErrorException
     * @throws HivePkFkAPINotSupportedException
     */
    public HiveForeignKeyContext GetForeignKeys( ArrayList<String> io_categories, HiveJDBCStatement i_statement )
        throws ErrorException,
            HivePkFkAPINotSupportedException
    {
        LogUtilities.logFunctionEntrance( m_logger );
        try
        {
            TGetCrossReferenceReq openFKReq = new TGetCrossReferenceReq();
            TGetCrossReferenceResp openFKResp = new TGetCrossReferenceResp();

            // check whether to run this in async mode
            boolean runAsync = ( m_settings.m_AsyncExecPKFk
                    && m_settings.m_platformVersionUtils.supportsAsynchronousOperations( m_settings.m_serverVersion ) );

            if ( runAsync ) {
                openFKReq.setRunAsyncIsSet(true);
                openFKReq.setRunAsync(true);
            }

            // pass direct results if enabled
            if (m_enableDirectResults) {
                TSparkGetDirectResults getDirectResultsReq = new TSparkGetDirectResults(m_settings.m_rowsFetchedPerBlock);
                openFKReq.setGetDirectResults(getDirectResultsReq);
            }

            if ( isMultiCatalogEnabled() )
            {
                String primaryKeyCatalog = io_categories.get( 0 );
                if ( null != primaryKeyCatalog )
                {
                    openFKReq.setParentCatalogName( primaryKeyCatalog );
                    openFKReq.setParentCatalogNameIsSet( true );
                }
            }

            String primaryKeySchema = io_categories.get( 1 );
            if ( null != primaryKeySchema )
            {
                openFKReq.setParentSchemaName( primaryKeySchema );
                openFKReq.setParentSchemaNameIsSet( true );
            }

            String primaryKeyTable = io_categories.get( 2 );
            if ( null != primaryKeyTable )
            {
                openFKReq.setParentTableName( primaryKeyTable );
                openFKReq.setParentTableNameIsSet( true );
            }

            String foreignKeyCatalog = io_categories.get( 3 );
            if ( null != foreignKeyCatalog )
            {
                openFKReq.setForeignCatalogName( foreignKeyCatalog );
                openFKReq.setForeignCatalogNameIsSet( true );
            }

            String foreignKeySchema = io_categories.get( 4 );
            if ( null != foreignKeySchema )
            {
                openFKReq.setForeignSchemaName( foreignKeySchema );
                openFKReq.setForeignSchemaNameIsSet( true );
            }

            String foreignKeyTable = io_categories.get( 5 );
            if ( null != foreignKeyTable )
            {
                openFKReq.setForeignTableName( foreignKeyTable );
                openFKReq.setForeignTableNameIsSet( true );
            }

            synchronized( this )
            {
                openFKReq.setSessionHandle( m_settings.m_openSessionResp.getSessionHandle() );

                openFKResp = m_client.GetCrossReference( openFKReq );
            }

            HiveForeignKeyContext context = new HiveForeignKeyContext( m_settings, openFKResp );
            if ( null == context.getOperationHandle() )
            {
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.API_CALL_ERR.name(),
                    new String[] { context.m_operation,
                        Integer.toString( openFKResp.getStatus().getErrorCode() ),
                        openFKResp.getStatus().getErrorMessage() } );
            }

            context.m_fetchResultsReq = new TFetchResultsReq();
            context.m_fetchResultsReq.setOperationHandle( context.getOperationHandle() );

            // check if direct results were returned in the response
            // we had requested for direct results and will try to parse it
            if (openFKResp.isSetDirectResults()) {
                context.handleDirectResultsResp(m_logger, openFKResp.getDirectResults());
            }

            // get query ID into the statement
            this.storeQueryId( context, i_statement );

            if ( runAsync )
            {
                return context;
            }
            else
            {
                context = (HiveForeignKeyContext) this.pollForOperationCompletion( context );
                return context;
            }
        }
        catch ( TApplicationException ex )
        {
            // A server that does not know the GetCrossReference request rejects it as an unknown method.
            if( TApplicationException.UNKNOWN_METHOD == ex.getType() )
            {
                throw new HivePkFkAPINotSupportedException();
            }
            else
            {
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.API_CALL_ERR.name(),
                    ex.getMessage() );
            }
        }
        catch ( TTransportException eH )
        {
            // TTransportException is wrapped in ErrorException
            throw handleTTransportException( eH, "GetForeignKeys" );
        }
        catch ( ErrorException eH )
        {
            throw eH;
        }
        catch ( Exception eH )
        {
            ErrorException e = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.API_CALL_ERR.name(),
                eH.getMessage() );
            e.initCause( eH );
            throw e;
        }
    }

}
