package com.amazon.impala.hivecommon.api;

import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.exceptions.TETokenExpirationException;
import com.amazon.impala.jdbc.common.OAuthFlow;
import com.amazon.impala.jdbc.oauth.OauthProvider;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCancelDelegationTokenReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCancelDelegationTokenResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCancelOperationReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseOperationReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseOperationResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseSessionReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseSessionResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TExecuteStatementReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TExecuteStatementResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchResultsReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchResultsResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetCatalogsReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetCatalogsResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetColumnsReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetColumnsResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetDelegationTokenReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetDelegationTokenResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetFunctionsReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetFunctionsResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetInfoReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetInfoResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetOperationStatusReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetOperationStatusResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetResultSetMetadataReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetResultSetMetadataResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetSchemasReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetSchemasResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetTableTypesReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetTableTypesResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetTablesReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetTablesResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetTypeInfoReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetTypeInfoResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TOpenSessionReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TOpenSessionResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TRenewDelegationTokenReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TRenewDelegationTokenResp;
import com.amazon.impala.jdbc42.internal.apache.thrift.TException;
import com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TProtocol;
import com.amazon.impala.jdbc42.internal.apache.thrift.transport.TTransportException;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Wrapper class for the different call in client.
 */
public class HS2OAuthClientWrapper extends HS2ClientWrapper
{
  /**
   * The driver log writer object.
   */
  protected ILogger m_logger = null;

  /**
   * The Hive vendor settings for the current connection
   */
  protected HiveJDBCSettings m_settings;
  
  /**
   * OAuthProvider instance.
   */
  private OauthProvider m_oauthProvider;

  public HS2OAuthClientWrapper(TProtocol protocol,
                               ILogger in_logger,
                               HiveJDBCSettings in_settings) throws ErrorException
  {
    super(protocol, in_logger, in_settings);

    LogUtilities.logFunctionEntrance(in_logger, protocol, in_logger, in_settings);

    m_logger = in_logger;
    m_settings = in_settings;
    m_oauthProvider = createOAuthProvider();
  }
 

  @Override
  public TCancelDelegationTokenResp CancelDelegationToken(TCancelDelegationTokenReq tCancelDelegationTokenReq)
      throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger, tCancelDelegationTokenReq);
    synchronized(this) {
      try
      {
        // Execute the thrift call and return the result.
        return super.CancelDelegationToken(tCancelDelegationTokenReq);
      }
      catch (TETokenExpirationException e)
      {
        handleTokenExpiration(e);
        return super.CancelDelegationToken(tCancelDelegationTokenReq);
      }
    }
  }
  
  @Override
  public TCloseOperationResp CloseOperation(TCloseOperationReq tCloseOperationReq) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger, tCloseOperationReq);
    synchronized(this) {
      try {
        // Execute the thrift call and return the result.
        return super.CloseOperation(tCloseOperationReq);
      }
      catch (TETokenExpirationException e)
      {
        handleTokenExpiration(e);
        return super.CloseOperation(tCloseOperationReq);
      }
    }
  }

  @Override
  public TCloseSessionResp CloseSession(TCloseSessionReq tCloseSessionReq) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger, tCloseSessionReq);
    synchronized(this) {
      try
      {
        // Execute the thrift call and return the result.
        return super.CloseSession(tCloseSessionReq);
      }
      catch (TETokenExpirationException e)
      {
        handleTokenExpiration(e);
        return super.CloseSession(tCloseSessionReq);
      }
    }
  }

  @Override
  public TExecuteStatementResp ExecuteStatement(TExecuteStatementReq tExecuteStatementReq)
      throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger, tExecuteStatementReq);
    synchronized(this) {
      try
      {
        // Execute the thrift call and return the result.
        return super.ExecuteStatement(tExecuteStatementReq);
      }
      catch (TETokenExpirationException e)
      {
        handleTokenExpiration(e);
        return super.ExecuteStatement(tExecuteStatementReq);
      }
    }
  }

  @Override
  public TFetchResultsResp FetchResults(TFetchResultsReq tFetchResultsReq) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger, tFetchResultsReq);
    synchronized(this) {
      try
      {
        // Execute the thrift call and return the result.
        return super.FetchResults(tFetchResultsReq);
      }
      catch (TETokenExpirationException e)
      {
        handleTokenExpiration(e);
        return super.FetchResults(tFetchResultsReq);
      }
    }
  }

  @Override
  public TGetCatalogsResp GetCatalogs(TGetCatalogsReq tGetCatalogsReq) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger, tGetCatalogsReq);
    synchronized(this) {
      try
      {
        // Execute the thrift call and return the result.
        return super.GetCatalogs(tGetCatalogsReq);
      }
      catch (TETokenExpirationException e)
      {
        handleTokenExpiration(e);
        return super.GetCatalogs(tGetCatalogsReq);
      }
    }
  }

  @Override
  public TGetColumnsResp GetColumns(TGetColumnsReq tGetColumnsReq) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger, tGetColumnsReq);

    synchronized(this) {
      try
      {
        // Execute the thrift call and return the result.
        return super.GetColumns(tGetColumnsReq);
      }
      catch (TETokenExpirationException e)
      {
        handleTokenExpiration(e);
        return super.GetColumns(tGetColumnsReq);
      }
    }
  }
  
  @Override
  public TGetDelegationTokenResp GetDelegationToken(TGetDelegationTokenReq tGetDelegationTokenReq)
      throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger, tGetDelegationTokenReq);
    synchronized(this) {
      try
      {
        // Execute the thrift call and return the result.
        return super.GetDelegationToken(tGetDelegationTokenReq);
      }
      catch (TETokenExpirationException e)
      {
        handleTokenExpiration(e);
        return super.GetDelegationToken(tGetDelegationTokenReq);
      }
    }
  }

  @Override
  public TGetFunctionsResp GetFunctions(TGetFunctionsReq tGetFunctionsReq) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger, tGetFunctionsReq);
    synchronized(this) {
      try {
        // Execute the thrift call and return the result.
        return super.GetFunctions(tGetFunctionsReq);
      }
      catch (TETokenExpirationException e)
      {
        handleTokenExpiration(e);
        return super.GetFunctions(tGetFunctionsReq);
      }
    }
  }


  @Override
  public TGetInfoResp GetInfo(TGetInfoReq tGetInfoReq) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger, tGetInfoReq);
    synchronized(this) {
      try
      {
        // Execute the thrift call and return the result.
        return super.GetInfo(tGetInfoReq);
      }
      catch (TETokenExpirationException e)
      {
        handleTokenExpiration(e);
        return super.GetInfo(tGetInfoReq);
      }
    }
  }

  @Override
  public TGetOperationStatusResp GetOperationStatus(TGetOperationStatusReq tGetOperationStatusReq)
      throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger, tGetOperationStatusReq);
    synchronized(this) {
      try
      {
        // Execute the thrift call and return the result.
        return super.GetOperationStatus(tGetOperationStatusReq);
      }
      catch (TETokenExpirationException e)
      {
        handleTokenExpiration(e);
        return super.GetOperationStatus(tGetOperationStatusReq);
      }
    }
  }

  @Override
  public TGetResultSetMetadataResp GetResultSetMetadata(TGetResultSetMetadataReq tGetResultSetMetadataReq)
      throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger, tGetResultSetMetadataReq);
    synchronized(this) {
      try
      {
        // Execute the thrift call and return the result.
        return super.GetResultSetMetadata(tGetResultSetMetadataReq);
      }
      catch (TETokenExpirationException e)
      {
        handleTokenExpiration(e);
        return super.GetResultSetMetadata(tGetResultSetMetadataReq);
      }
    }
  }

  @Override
  public TGetSchemasResp GetSchemas(TGetSchemasReq getSchemaReq) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger, getSchemaReq);
    synchronized(this) {
      try
      {
        // Execute the thrift call and return the result.
        return super.GetSchemas(getSchemaReq);
      }
      catch (TETokenExpirationException e)
      {
        handleTokenExpiration(e);
        return super.GetSchemas(getSchemaReq);
      }
    }
  }

  @Override
  public TGetTableTypesResp GetTableTypes(TGetTableTypesReq tGetTableTypesReq) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger, tGetTableTypesReq);
    synchronized(this) {
      try
      {
        // Execute the thrift call and return the result.
        return super.GetTableTypes(tGetTableTypesReq);
      }
      catch (TETokenExpirationException e)
      {
        handleTokenExpiration(e);
        return super.GetTableTypes(tGetTableTypesReq);
      }
    }
  }

  @Override
  public TGetTablesResp GetTables(TGetTablesReq tGetTablesReq) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger, tGetTablesReq);
    synchronized(this) {
      try
      {
        // Execute the thrift call and return the result.
        return super.GetTables(tGetTablesReq);
      }
      catch (TETokenExpirationException e)
      {
        handleTokenExpiration(e);
        return super.GetTables(tGetTablesReq);
      }
    }
  }

  @Override
  public TGetTypeInfoResp GetTypeInfo(TGetTypeInfoReq tGetTypeInfoReq) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger, tGetTypeInfoReq);
    synchronized(this) {
      try
      {
        // Execute the thrift call and return the result.
        return super.GetTypeInfo(tGetTypeInfoReq);
      }
      catch (TETokenExpirationException e)
      {
        handleTokenExpiration(e);
        return super.GetTypeInfo(tGetTypeInfoReq);
      }
    }
  }
  
  @Override
  public TOpenSessionResp OpenSession(TOpenSessionReq tOpenSessionReq) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger, tOpenSessionReq);
    synchronized(this) {
  
      try
      {
        // Obtain the access token and apply the OAuth headers before opening the session.
        validateTokens();
  
        // Execute the thrift call and return the result.
        return super.OpenSession(tOpenSessionReq);
      }
      catch (TETokenExpirationException e)
      {
        handleTokenExpiration(e);
        return super.OpenSession(tOpenSessionReq);
      }
    }
  }
  
  @Override
  public TRenewDelegationTokenResp RenewDelegationToken(TRenewDelegationTokenReq tRenewDelegationTokenReq)
      throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger, tRenewDelegationTokenReq);
    synchronized(this) {
      try
      {
        // Execute the thrift call and return the result.
        return super.RenewDelegationToken(tRenewDelegationTokenReq);
      }
      catch (TETokenExpirationException e)
      {
        handleTokenExpiration(e);
        return super.RenewDelegationToken(tRenewDelegationTokenReq);
      }
    }
  }

  @Override
  public void send_CancelDelegationToken(TCancelDelegationTokenReq tCancelDelegationTokenReq)
      throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);

    // Obtain the access token and apply the OAuth headers before the thrift call.
    validateTokens();

    super.send_CancelDelegationToken(tCancelDelegationTokenReq);
  }

  @Override
  public void send_CancelOperation(TCancelOperationReq tCancelOperationReq) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    // Obtain the access token and apply the OAuth headers before the thrift call.
    validateTokens();

    super.send_CancelOperation(tCancelOperationReq);
  }

  @Override
  public void send_CloseOperation(TCloseOperationReq tCloseOperationReq) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    // Obtain the access token and apply the OAuth headers before the thrift call.
    validateTokens();

    super.send_CloseOperation(tCloseOperationReq);
  }

  @Override
  public void send_CloseSession(TCloseSessionReq tCloseSessionReq) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);

    // Obtain the access token and apply the OAuth headers before the thrift call.
    validateTokens();

    super.send_CloseSession(tCloseSessionReq);
  }  

  @Override
  public void  send_ExecuteStatement(TExecuteStatementReq tExecuteStatementReq) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);

    // Obtain the access token and apply the OAuth headers before the thrift call.
    validateTokens();

    super.send_ExecuteStatement(tExecuteStatementReq);
  }
  
  @Override
  public void  send_FetchResults(TFetchResultsReq tFetchResultsReq) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);

    // Obtain the access token and apply the OAuth headers before the thrift call.
    validateTokens();

    super.send_FetchResults(tFetchResultsReq);
  }

  @Override
  public void  send_GetCatalogs(TGetCatalogsReq tGetCatalogsReq) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);

    // Obtain the access token and apply the OAuth headers before the thrift call.
    validateTokens();

    super.send_GetCatalogs(tGetCatalogsReq);
  }

  @Override
  public void  send_GetColumns(TGetColumnsReq tGetColumnsReq) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);

    // Obtain the access token and apply the OAuth headers before the thrift call.
    validateTokens();

    super.send_GetColumns(tGetColumnsReq);
  }

  @Override
  public void  send_GetDelegationToken(TGetDelegationTokenReq tGetDelegationTokenReq) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);

    // Obtain the access token and apply the OAuth headers before the thrift call.
    validateTokens();

    super.send_GetDelegationToken(tGetDelegationTokenReq);
  }

  @Override
  public void  send_GetFunctions(TGetFunctionsReq tGetFunctionsReq) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);

    // Obtain the access token and apply the OAuth headers before the thrift call.
    validateTokens();

    super.send_GetFunctions(tGetFunctionsReq);
  }

  @Override
  public void  send_GetInfo(TGetInfoReq tGetInfoReq) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);

    // Obtain the access token and apply the OAuth headers before the thrift call.
    validateTokens();

    super.send_GetInfo(tGetInfoReq);
  }

  @Override
  public void  send_GetOperationStatus(TGetOperationStatusReq tGetOperationStatusReq) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);

    // Obtain the access token and apply the OAuth headers before the thrift call.
    validateTokens();

    super.send_GetOperationStatus(tGetOperationStatusReq);
  }

  @Override
  public void  send_GetResultSetMetadata(TGetResultSetMetadataReq tGetResultSetMetadataReq) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);

    // Obtain the access token and apply the OAuth headers before the thrift call.
    validateTokens();

    super.send_GetResultSetMetadata(tGetResultSetMetadataReq);
  }

  @Override
  public void  send_GetSchemas(TGetSchemasReq tGetSchemasReq) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);

    // Obtain the access token and apply the OAuth headers before the thrift call.
    validateTokens();

    super.send_GetSchemas(tGetSchemasReq);
  }

  @Override
  public void  send_GetTableTypes(TGetTableTypesReq tGetTableTypesReq) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);

    // Obtain the access token and apply the OAuth headers before the thrift call.
    validateTokens();

    super.send_GetTableTypes(tGetTableTypesReq);
  }

  @Override
  public void  send_GetTables(TGetTablesReq tGetTablesReq) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);

    // Obtain the access token and apply the OAuth headers before the thrift call.
    validateTokens();

    super.send_GetTables(tGetTablesReq);
  }

  @Override
  public void  send_GetTypeInfo(TGetTypeInfoReq tGetTypeInfoReq) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);

    // Obtain the access token and apply the OAuth headers before the thrift call.
    validateTokens();

    super.send_GetTypeInfo(tGetTypeInfoReq);
  }

  @Override
  public void  send_OpenSession(TOpenSessionReq tOpenSessionReq) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);

    // Obtain the access token and apply the OAuth headers before the thrift call.
    validateTokens();

    super.send_OpenSession(tOpenSessionReq);
  }
  
  @Override
  public void send_RenewDelegationToken(TRenewDelegationTokenReq tRenewDelegationTokenReq)
      throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    // Obtain the access token and apply the OAuth headers before the thrift call.
    validateTokens();

    super.send_RenewDelegationToken( tRenewDelegationTokenReq);
  }  

  /**
   * Obtains the access token from the OAuth provider and applies its headers to the transport.
   * 
   * @throws TException
   *             if the settings or the OAuth provider are missing.
   */
  private boolean validateTokens() throws TException{
    LogUtilities.logFunctionEntrance(m_logger);
    synchronized (this) {
      if (null == m_settings || null == m_settings.m_oAuthSettings || null == m_oauthProvider)
      {
        throw new TTransportException("Failed driver Initialization");
      }

      // Get the relevant saved tokens from OauthProvider
      m_oauthProvider.obtainAccessToken();
      // Apply the provider's custom OAuth headers to the transport.
      setAuthorizationHeader();
      return true;
    }
  }

  /**
   * Handles login retry for login using expired tokens.
   */
  private void handleTokenExpiration(final TETokenExpirationException in_exception) throws TException{
    LogUtilities.logFunctionEntrance(m_logger);

    // Clear the expired tokens if they exist to avoid throwing repeat exceptions.
    if (!m_settings.m_expiredCachedAccessTokenTest.isEmpty() || !m_settings.m_expiredCachedRefreshTokenTest.isEmpty())
    {
      m_settings.m_expiredCachedAccessTokenTest = "";
      m_settings.m_expiredCachedRefreshTokenTest = "";
    }
    
    if ((m_settings.m_oAuthSettings.m_authFlow == OAuthFlow.TOKEN_PASSTHROUGH
        && m_settings.m_oAuthSettings.m_refreshToken == null)
       // Rethrow if the tokens could not be revalidated.
        || !validateTokens())
    {
      throw in_exception;
    }
    LogUtilities.logInfo("Trying again as previous call failed beacuse access token was expired.", m_logger);
  }

  /**
   * Create the OauthProvider instance from the current settings.
   * @return OAuthProvider
   * @throws ErrorException
   */
  protected OauthProvider createOAuthProvider() throws ErrorException
  {
    return OauthProvider.createOAuthProvider(m_settings, m_logger);
  }
    
  /**
   * Sets the custom OAuth headers from the provider on the HTTP transport, if any.
   * @return always false.
   */
  private boolean setAuthorizationHeader()
  {
    HashMap<String, String> customOAuthHeaders = m_oauthProvider.getCustomOAuthHeaders();
    if(getOutputProtocol().getTransport() instanceof TETHttpClient && !customOAuthHeaders.isEmpty()) {
      // Iterator used here so that we can remove the used header from the auth provider.
      for (Iterator<Map.Entry<String, String>> iterator = customOAuthHeaders.entrySet().iterator(); iterator.hasNext();){
        Map.Entry<String, String> entry = iterator.next();
        ((TETHttpClient) getOutputProtocol().getTransport()).setCustomHeader(entry.getKey(), entry.getValue());

        // Delete the header after they are used.
        iterator.remove();
      }
    }

    return false;
  }
}
