package com.amazon.impala.hivecommon.api;

import com.amazon.impala.dsi.core.impl.DSIDriverSingleton;
import com.amazon.impala.hivecommon.DatabaseMetadataInfo;
import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.amazon.impala.hivecommon.dataengine.metadata.MetadataUtils;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCExceptionUtils;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetInfoReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetInfoResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetInfoType;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetInfoValue;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetOperationStatusReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetOperationStatusResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TNamespace;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TOpenSessionReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TOperationHandle;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TOperationState;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TProtocolVersion;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TStatus;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TStatusCode;
import com.amazon.impala.jdbc42.internal.apache.thrift.TApplicationException;
import com.amazon.impala.jdbc42.internal.apache.thrift.TBase;
import com.amazon.impala.jdbc42.internal.apache.thrift.TException;
import com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TProtocol;
import com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TProtocolException;
import com.amazon.impala.jdbc42.internal.apache.thrift.transport.TTransportException;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;
import java.util.ArrayList;
import java.util.Collections;

public class HS2Client extends HiveClientBase<HiveServer2BaseBuffer> implements IHiveHS2BufferFactory {

    // Thrift client wrapper and the default client protocol.
    protected HS2ClientWrapper m_client;
    private static final TProtocolVersion DEFAULT_HIVE_CLI_SERVICE_PROTOCOL = TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V1;

    // This field relates to logging.
    protected ILogger m_logger;
    
    // Whether result set metadata is fetched before reading catalog function results.
    private boolean m_enableArrow = false;

    // Receives warnings posted by this client.
    protected IWarningListener m_warningListener;

    // These fields related to session setup and tracking.
    public HiveJDBCSettings m_settings;
    private boolean m_hasOpenSession;

    // For caching database info
    private DatabaseMetadataInfo dbmdInfo;

    public boolean sendHeartBeat(TOperationHandle operationHandle) {
    	LogUtilities.logFunctionEntrance(m_logger);
        try {
	    	TGetOperationStatusReq request = new TGetOperationStatusReq();
	    	TGetOperationStatusResp response = new TGetOperationStatusResp();
	
	    	request.setOperationHandle(operationHandle);
	    	request.setOperationHandleIsSet(true);
	    	response = m_client.GetOperationStatus(request);
	    	if (TStatusCode.SUCCESS_STATUS == response.getStatus().getStatusCode()
	    		|| TStatusCode.SUCCESS_WITH_INFO_STATUS == response.getStatus().getStatusCode()) {
	    		if (TOperationState.FINISHED_STATE == response.getOperationState())
	    			return true;
	    		else
	    			LogUtilities.logWarning("Got wrong status " + response.getStatus().getStatusCode() 
		    				+ " while sending heart beat for operation handler: " + operationHandle.getOperationId() 
		    				+ ". The error message is: " + response.getStatus().getErrorMessage(), m_logger);
	    	} else
	    		LogUtilities.logWarning("Got wrong status " + response.getStatus().getStatusCode() 
	    				+ " while sending heart beat for operation handler: " + operationHandle.getOperationId() 
	    				+ ". The error message is: " + response.getStatus().getErrorMessage(), m_logger);
    	} catch (TTransportException e) {
    		LogUtilities.logWarning("Got a TTransportExceptionwhile sending heart beat for operation handler: " + operationHandle.getOperationId() 
				+ ". The exception is: " + e.getMessage(), m_logger);
    	} catch (Exception e) {
    		LogUtilities.logWarning("Got an Exceptionwhile sending heart beat for operation handler: " + operationHandle.getOperationId() 
				+ ". The exception is: " + e.getMessage(), m_logger);
    	}
		return false;
    }
    
    @Override
    public void setCurrentCatalog(String catalogName) throws ErrorException
    {
    	LogUtilities.logFunctionEntrance(m_logger);

    	if(isMultiCatalogEnabled() && m_settings.m_executeSetQueryOnSetCatalogCall)
		{
			runSetCatalog(catalogName);
		}
	    
    }

    /**
     * Sets the current schema, on the server if configured to run the set query,
     * otherwise only in the settings.
     *
     * @param schemaName the new schema to set as default
     */
    @Override
    public void setCurrentSchema(String schemaName) throws ErrorException {

    	LogUtilities.logFunctionEntrance(m_logger);

    	if (m_settings.m_executeSetQueryOnSetSchemaCall) {
    		runSetSchema(schemaName);
		} else {
        	// Only record the schema in the settings.
        	synchronized(m_settings)
        	{
        		m_settings.m_Schema = schemaName;
        	}
    	}
    }

    /**
     * Sets the warning listener, which is called whenever warnings are received
     * from Hive.
     *
     * @param warningListener The IWarningListener object to receive warnings.
     */
    @Override
    public void setWarningListener(IWarningListener warningListener) {
        m_warningListener = warningListener;
    }

    /**
     * Helper function to make sure the response was not null
     *
     * @throws ErrorException
     */
    protected void checkIfRespNull(TBase resp, String strOperation) throws ErrorException {
        if (null == resp) {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.API_CALL_ERR.name(), new String[] { strOperation, "Unknown", "Unknown" });
        }
    }

    /**
     * Checks the status of an OpenSession response.
     *
     */
    protected void checkOpenSessionStatus() throws ErrorException {
        try {
            String strOperation = "OpenSession";
            checkIfRespNull(m_settings.m_openSessionResp, strOperation);
            checkResponseStatus(m_settings.m_openSessionResp.getStatus(), strOperation);
        } catch (ErrorException exception) {
            m_hasOpenSession = false;
            throw exception;
        }
    }

    /**
     * Returns the output protocol of the client.
     *
     * @return The output TProtocol of the client.
     *
     */
    @Override
    protected TProtocol getProtocol() {
        return m_client.getOutputProtocol();
    }

    /**
     * Returns the server version.
     *
     * @return The server version.
     *
     */
    protected String getServerVersion() throws ErrorException {
    	LogUtilities.logFunctionEntrance(m_logger);
        TGetInfoResp tgetInfoResp;
        try {
            TGetInfoReq tgetInfoReq = new TGetInfoReq();
            tgetInfoReq.setInfoType(TGetInfoType.CLI_DBMS_VER);
            tgetInfoReq.setInfoTypeIsSet(true);
            tgetInfoReq.setSessionHandle(m_settings.m_openSessionResp.getSessionHandle());
            tgetInfoReq.setSessionHandleIsSet(true);

            tgetInfoResp = m_client.GetInfo(tgetInfoReq);

            String strOperation = "GetInfo - Server Version";
            checkIfRespNull(tgetInfoResp, strOperation);
            checkResponseStatus(tgetInfoResp.getStatus(), strOperation);

            return tgetInfoResp.getInfoValue().getStringValue();

        } catch (Exception exception) {
            ErrorException generalException;
            if(exception instanceof ErrorException)
            {
            	((ErrorException) exception).loadMessage(
                        DSIDriverSingleton.getInstance().getMessageSource(),
                        DSIDriverSingleton.getInstance().getLocale());
            }
            if (null != exception.getMessage()) {
                generalException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.CONN_GET_SERVER_VERSION_ERROR.name(), exception.getMessage());
            } else {
                generalException = HiveJDBCCommonDriver.s_HiveMessages
                    .createGeneralException(HiveJDBCMessageKey.CONN_GET_SERVER_VERSION_ERROR.name(), "no details available");
            }
            generalException.initCause(exception);
            throw generalException;
        }
    }

    /**
     * Returns the server version based on select version().
     *
     * @return The server version.
     *
     */
    protected String getServerVersionViaVersionQuery() throws Exception {
    	LogUtilities.logFunctionEntrance(m_logger);
        try {
        	ArrayList<String> stringResults = runCatalogFunction("select version()", 0);
        	if(stringResults.size() > 0)
        	{
        		return stringResults.get(0);
        	} else {
        		throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                        HiveJDBCMessageKey.SERVER_VERSION_NO_RESULT_ERROR.name());
        	}

        } catch (ErrorException exception) {
            exception.loadMessage(
                DSIDriverSingleton.getInstance().getMessageSource(),
                DSIDriverSingleton.getInstance().getLocale());
            throw exception;

        } catch (Exception exception) {
            throw exception;
        }
    }

    /**
     * Verifies that the status is valid
     *
     * @param hiveStatus The status object to check.
     *
     * @throws ErrorException
     *
     */
    protected void checkResponseStatus(TStatus hiveStatus, String strOperation) throws ErrorException {
        String strStauts = (null == hiveStatus) ? "Unknown" : Integer.toString(hiveStatus.getErrorCode());
        checkResponseStatus(hiveStatus, HiveJDBCMessageKey.API_CALL_ERR.name(),
            new String[] { strOperation, strStauts, (null == hiveStatus) ? "Unknown" : hiveStatus.toString() });
    }

    /**
     * Verifies that the status is valid
     *
     * @param hiveStatus The status object to check.
     *
     * @throws ErrorException
     *
     */
    protected void checkResponseStatus(TStatus hiveStatus, String strMessageKey, String[] iParams)
        throws ErrorException {
        if (null == hiveStatus) {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(strMessageKey, iParams);
        } else if ((TStatusCode.SUCCESS_STATUS != hiveStatus.getStatusCode())
            && (TStatusCode.SUCCESS_WITH_INFO_STATUS != hiveStatus.getStatusCode())) {
            throw buildExceptionFromTStatus(hiveStatus, strMessageKey, iParams);
        }
    }

    /**
     * Whether the server is giving us accurate hasMoreRows result
     *
     * @return true if the server is known to set the hasMoreRows result accurately.
     */
    protected boolean correctHasMoreRowsResult() {
        if (null != m_settings.m_isServerReturnsCorrectHasMoreRows) {
            return m_settings.m_isServerReturnsCorrectHasMoreRows;
        }

        // Sessions at Spark CLI service protocol V1 or later, and Impala,
        // are treated as returning an accurate hasMoreRows result.
        boolean correctHasMoreRows = (TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V1.getValue() <= m_settings.m_openSessionResp
            .getServerProtocolVersion().getValue());

        return correctHasMoreRows || m_settings.m_connDBType.equalsIgnoreCase("Impala");

    }

    protected boolean isAtLeastV6ProtocolSession() {
        if (m_hasOpenSession && null != m_settings.m_openSessionResp) {
            return m_settings.m_openSessionResp.getServerProtocolVersion().getValue() >= TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V6
                .getValue();

        } else {
            return false;
        }
    }

    protected boolean supportsNamespaceInConfiguration() {
        if (m_hasOpenSession && null != m_settings.m_openSessionResp) {
            return m_settings.m_openSessionResp.getServerProtocolVersion().getValue() >= TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V4
                .getValue();

        } else {
            return false;
        }
    }

    /**
     * Creates a connection and opens the session.
     *
     * @throws ErrorException
     *
     */
    protected void openSession() throws ErrorException {
    	LogUtilities.logFunctionEntrance(m_logger);
        try {

            TOpenSessionReq tOpenSessionReq = createOpenSessionReq();

            // We do not want to set the protocol version unless the platform calling this
            // supports it.
            boolean bAllowUnsetProtocol = m_settings.m_platformVersionUtils.supportsUnsetClientProtocol();

            if(!m_settings.m_platformVersionUtils.isServerVersionSet(m_settings.m_serverVersion))
			{
	            // Try to open session and retrieve server version
	            try {
		            m_settings.m_openSessionResp = m_client.OpenSession(tOpenSessionReq);
		            checkOpenSessionStatus();
		            m_hasOpenSession = true;
		            m_settings.m_isConnAlive = true;
	            }
	            catch(TProtocolException e)
	            {
	            	if(m_settings.m_platformVersionUtils.supportsUnsetClientProtocol() && e.getMessage().toUpperCase().contains("PROTOCOL"))
	            	{
		            	LogUtilities.logInfo("Error received when leaving the client protocol unset, trying OpenSession again with highest supported protocol: " + m_settings.m_platformVersionUtils.getHighestClientProtocol().toString(), m_logger);
		            	tOpenSessionReq.setClient_protocol(m_settings.m_platformVersionUtils.getHighestClientProtocol());
		            	try
		            	{
		            		m_settings.m_openSessionResp = m_client.OpenSession(tOpenSessionReq);
				            checkOpenSessionStatus();
				            m_hasOpenSession = true;
		            	}
		            	catch(TApplicationException e2)
		            	{
		            		if(e2.getMessage().toUpperCase().contains("PROTOCOL"))
		                	{
		            			tOpenSessionReq = createOpenSessionReq();

		            			// Retry with a fresh request using the default client protocol.
		        				tOpenSessionReq.setClient_protocol(DEFAULT_HIVE_CLI_SERVICE_PROTOCOL);
		        				bAllowUnsetProtocol = false;
		        	            m_settings.m_openSessionResp = m_client.OpenSession(tOpenSessionReq);
		        	            checkOpenSessionStatus();
		        	            m_hasOpenSession = true;
		                	}
		            		
		            	}
		            		
	            	}
	            	else
	            	{
	            		throw e;
	            	}
	            }

				if(bAllowUnsetProtocol)
				{
					// Adopt the server's protocol version when it is supported.
					if(m_settings.m_platformVersionUtils.isSupportedProtocol(m_settings.m_openSessionResp.getServerProtocolVersion()))
					{
						m_settings.m_protocolVersion = m_settings.m_openSessionResp.getServerProtocolVersion();
					}
				}

				if(m_settings.m_openSessionResp.isSetGetInfos() && 2 == m_settings.m_openSessionResp.getGetInfos().size())
				{
		        	// Grab the server version
	            	m_settings.m_strServerVersion = m_settings.m_openSessionResp.getGetInfos().get(1).getStringValue();
				}
				else
				{
	            	// Grab the server version
	            	m_settings.m_strServerVersion = getServerVersion();
				}


				// Parse the server version
				if(m_settings.m_connDBType.equals("Impala"))
        		{
            		regroupImpalaServerVersion();	            		
	        		m_settings.m_serverVersion = m_settings.m_platformVersionUtils.parseServerVersion(
                            m_settings.m_strServerVersion, m_logger);
        		}
        		else
        		{
	        		m_settings.m_serverVersion = m_settings.m_platformVersionUtils.parseServerVersion(
                            m_settings.m_strServerVersion, m_logger);
	        		
	        		setSparkServerVersion();
        		}

				// Reopen the session if the client connected with the default protocol
				// and the server supports a newer one.
				if(DEFAULT_HIVE_CLI_SERVICE_PROTOCOL == m_settings.m_protocolVersion)
				{
					if(m_settings.m_platformVersionUtils.supportsV3Protocol(m_settings.m_serverVersion)
							|| m_settings.m_platformVersionUtils.supportsV6Protocol(m_settings.m_serverVersion)
							|| m_settings.m_platformVersionUtils.supportsV8Protocol(m_settings.m_serverVersion))
					{
		            	// Close the session so it is reopened below with the newer client protocol.
		            	safeCloseSession();
		            	m_hasOpenSession = false;
					}
				}
			}

			if(!m_settings.m_platformVersionUtils.supportPushdownCatalogFilter(m_settings.m_serverVersion))
			{
				m_settings.m_pushdownCatalogFunctionFilters = false;
			}

			if(DEFAULT_HIVE_CLI_SERVICE_PROTOCOL == m_settings.m_protocolVersion)
			{
    			// Set the client protocol
            	if(m_settings.m_platformVersionUtils.supportsV8Protocol(m_settings.m_serverVersion))
            	{
            		tOpenSessionReq.setClient_protocol(TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V8);
            	}
            	else if(m_settings.m_platformVersionUtils.supportsV6Protocol(m_settings.m_serverVersion))
            	{
            		tOpenSessionReq.setClient_protocol(TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V6);
            	}
            	else if(m_settings.m_platformVersionUtils.supportsV3Protocol(m_settings.m_serverVersion))
            	{
            		tOpenSessionReq.setClient_protocol(TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V3);
            	}
			}

            if (!m_hasOpenSession) {
                m_settings.m_openSessionResp = m_client.OpenSession(tOpenSessionReq);
                checkOpenSessionStatus();
	            m_hasOpenSession = true;
	            m_settings.m_isConnAlive = true;
            }

            // Fill in the DBMS name if it is not set yet or the server is a Livy server
            if (m_settings.m_dbmsName.isEmpty() || m_settings.m_isSparkLivyServer) {
				if(m_settings.m_openSessionResp.isSetGetInfos() && 1 <= m_settings.m_openSessionResp.getGetInfos().size())
				{
	                m_settings.m_dbmsName = m_settings.m_openSessionResp.getGetInfos().get(0).getStringValue();
				}
				else
				{
	                m_settings.m_dbmsName = getDbmsProdName();
				}
            }

            setProtocolSpecificSettings();

            // Need to set this before other checks.
            setMultiCatalogSettings();

            // Need to set whether server is livy server.
            setLivySettings();

            // Set the current catalog from the session's initial namespace or the platform catalog.
            boolean sessionSetupCompletedWithNamespaceConfig = false;
            if (supportsNamespaceInConfiguration()) {
                if (m_settings.m_openSessionResp.isSetInitialNamespace()) {
                    TNamespace ns = m_settings.m_openSessionResp.getInitialNamespace();
                    if (ns.isSetCatalogName()) {
                        m_settings.m_catalog = ns.getCatalogName();
                        if (ns.isSetSchemaName()) {
                            m_settings.m_Schema = ns.getSchemaName();
                            sessionSetupCompletedWithNamespaceConfig = true;
                        } else {
                            ErrorException e = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                                HiveJDBCMessageKey.INITIAL_NAMESPACE_SCHEMA_NOT_SET.name());
                            postGeneralWarning(e);
                        }
                    } else {
                        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                            HiveJDBCMessageKey.INITIAL_NAMESPACE_CATALOG_NOT_SET.name());
                    }
                } else {
                    throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                        HiveJDBCMessageKey.INITIAL_NAMESPACE_NOT_SET.name());
                }
            } else {
                m_settings.m_catalog = m_settings.m_platformCatalog;
            }

            // Set the current schema as specified by the config.
            if (!sessionSetupCompletedWithNamespaceConfig && !m_settings.m_Schema.equals("default")) {            	
                try {
                    runSetSchema(m_settings.m_Schema);
                } catch (ErrorException exception) {
                    // on a communication link failure, return to the
                    // enclosing try block in order to throw exception
                    if (MetadataUtils.checkForCommunicationLinkFailure(exception)) {
                        throw exception;
                    }
                    // otherwise warn and change to default

                    this.postGeneralWarning(exception);
                    HiveJDBCExceptionUtils.logException(exception, m_logger);

                    m_settings.m_Schema = "default";
                }

            }

			// Initialize database metadata info
			dbmdInfo = new DatabaseMetadataInfo(m_settings.m_dbmsName,
					m_settings.m_strServerVersion);

        } catch (TTransportException transportException) {
            LogUtilities.logError(transportException, m_logger);
            throw handleTTransportException(transportException, "OpenSession");
        } catch (Exception exception) {
            LogUtilities.logError(exception, m_logger);
            ErrorException generalException;
            if(exception instanceof ErrorException)
            {
                ((ErrorException) exception).loadMessage(
                  DSIDriverSingleton.getInstance().getMessageSource(),
                  DSIDriverSingleton.getInstance().getLocale());
            }
            if (null != exception.getMessage()) {
                generalException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.CONN_SESSION_ERR.name(), exception.getMessage());
            } else {
                generalException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.CONN_SESSION_ERR_NO_DETAIL.name());
            }
            generalException.initCause(exception);
            throw generalException;
        }
    }

	/**
	 * Returns the DBMS product name.
	 *
	 * @return The DBMS product name.
	 */
	protected String getDbmsProdName() throws ErrorException, TException {
		TGetInfoResp tgetInfoResp;
		TGetInfoReq tgetInfoReq = new TGetInfoReq();
		tgetInfoReq.setInfoType(TGetInfoType.CLI_DBMS_NAME);
		tgetInfoReq.setInfoTypeIsSet(true);
		tgetInfoReq.setSessionHandle(m_settings.m_openSessionResp
				.getSessionHandle());
		tgetInfoReq.setSessionHandleIsSet(true);
		tgetInfoResp = m_client.GetInfo(tgetInfoReq);

		String strOperation = "GetInfo - Product Name";
		checkIfRespNull(tgetInfoResp, strOperation);
		checkResponseStatus(tgetInfoResp.getStatus(), strOperation);
		return tgetInfoResp.getInfoValue().getStringValue();
	}

	// Fetches the next results from the server into the buffer.
    protected void handleFetchResultsRequest(RowsetBuffer<HiveServer2BaseBuffer> buffer, HiveOperationContext hiveOperationContext) throws Throwable {
    	buffer.getBuffer().setHiveServer2Buffer(
                m_client.FetchResults(hiveOperationContext.m_fetchResultsReq));
    }

    /**
     * Runs the supplied SQL function on the server and returns one column of the
     * result as a sorted list of strings.
     *
     * @param strSQL The SQL function to run on the server.
     * @param iColumnNumber The index of the column to return.
     *
     * @return The sorted values of the column.
     *
     * @throws ErrorException
     *
     */
    protected ArrayList<String> runCatalogFunction(String strSQL, int iColumnNumber)
    		throws ErrorException, Exception {
    	LogUtilities.logFunctionEntrance(m_logger);		
    	try {
    		LogUtilities.logFunctionEntrance(m_logger, strSQL, iColumnNumber);
    		ArrayList<String> strResultList = new ArrayList<String>();

    		HiveExecutionContext hiveExecContext;
    		hiveExecContext = executeStatement(strSQL, null, null);
    		
    		// With Arrow enabled, fetch the result set metadata first
    		if(m_enableArrow)
    		{
    			getResultSetMetadataInternal(hiveExecContext);
    		}
    		
    		RowsetBuffer<HiveServer2BaseBuffer> resultsBuffer = makeRowsetBuffer(hiveExecContext);

    		do {
    			// Fetch the next block of rows
    			fetchNRows(hiveExecContext, resultsBuffer, m_settings.m_rowsFetchedPerBlock);
    			checkFetchErrors(resultsBuffer);

                // Only proceed if resultsBuffer has more data
                if(resultsBuffer.m_bufferHasMoreRows)
                {
                    int iTotalColumns = resultsBuffer.m_buffer.getNumColumns();
                    if (iTotalColumns <= iColumnNumber) {
                        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                            HiveJDBCMessageKey.CATALOG_FUNCTION_COL_IDX_ERR.name(),
                            new String[] { strSQL, Integer.toString(iColumnNumber),
                                Integer.toString(iTotalColumns) });
                    }

                    strResultList.addAll(resultsBuffer.m_buffer.getStringColumn(iColumnNumber));
                }
    		} while (hiveExecContext.m_serverHasMoreRows);

    		// Done with the query, close it
    		closeOperation(hiveExecContext);

    		Collections.sort(strResultList);

    		return strResultList;

    	} catch (TTransportException transportException) {
            throw handleTTransportException(transportException, "CatalogFunction");
    	}
    }

    /**
     * Runs the 'USE CATALOG' query with the given catalog name.
     *
     * @param strCatalog The name of the catalog for 'USE CATALOG' statement.
     *
     * @throws ErrorException
     */
    protected void runSetCatalog(String strCatalog) throws ErrorException
    {
    	LogUtilities.logFunctionEntrance(m_logger);

    	HiveExecutionContext hiveExecutionContext;

    	hiveExecutionContext = executeStatement("USE CATALOG " + quoteIdentifier(strCatalog), null, null);
    	closeOperation(hiveExecutionContext);
    	synchronized(m_settings)
        {

    		m_settings.m_catalog = strCatalog;
        }
    }
    
    /**
     * Runs the setSchema query with schema as the schema name.
     *
     * @param strSchema The name of the schema for 'USE' statement.
     *
     * @throws ErrorException
     */
    protected void runSetSchema(String strSchema) throws ErrorException
    {
    	LogUtilities.logFunctionEntrance(m_logger);

        HiveExecutionContext hiveExecutionContext;
        
        hiveExecutionContext = executeStatement("USE " + quoteIdentifier(strSchema), null, null);
        closeOperation(hiveExecutionContext);
        synchronized(m_settings)
        {
        	m_settings.m_Schema = strSchema;
        }
    }

    /**
     * Wraps an identifier in backticks, doubling any backticks it contains.
     *
     * @param strIdentifier The identifier to quote.
     *
     * @return The quoted identifier.
     */
    private static String quoteIdentifier(String strIdentifier)
    {
        return "`" + String.valueOf(strIdentifier).replace("`", "``") + "`";
    }
}
