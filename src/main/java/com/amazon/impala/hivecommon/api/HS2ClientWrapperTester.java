/*
 * Wraps another HS2 client: each call overridden here, in both the single-step form and the split
 * send_/recv_ form, is logged on entry and then forwarded to that delegate. Before forwarding, a
 * few single-step calls read flags from the shared settings object and may throw instead. These
 * are the primary-key and cross-reference lookups, operation status, statement execution and
 * session opening. OpenSession is the one call that can change a real response, replacing the
 * server protocol version after the delegate returns. The superclass is built from the same
 * protocol, logger and settings, but requests made through these overrides go to the delegate.
 */
package com.amazon.impala.hivecommon.api;

import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCancelDelegationTokenReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCancelDelegationTokenResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCancelOperationReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCancelOperationResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseImpalaOperationReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseImpalaOperationResp;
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
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetCrossReferenceReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetCrossReferenceResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetDelegationTokenReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetDelegationTokenResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetFunctionsReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetFunctionsResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetInfoReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetInfoResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetOperationStatusReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetOperationStatusResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetPrimaryKeysReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetPrimaryKeysResp;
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
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TProtocolVersion;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TRenewDelegationTokenReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TRenewDelegationTokenResp;
import com.amazon.impala.jdbc42.internal.apache.thrift.TApplicationException;
import com.amazon.impala.jdbc42.internal.apache.thrift.TException;
import com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TProtocol;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;

/**
 * Tester class that delegates to an HS2ClientWrapper and throws exceptions
 * when the corresponding test settings are enabled.
 */

public class HS2ClientWrapperTester extends HS2ClientWrapper {
  /**
   * Receives every forwarded request. The injected failures are checked before it is called, so
   * when a check throws the delegate sees nothing. OpenSession is the exception, because it calls
   * the delegate first.
   */
  private HS2ClientWrapper m_client;
  /**
   * Same object handed to the superclass. Flags are read on every call rather than copied at
   * construction, so a flag changed on this object later applies to the next call.
   */
  private HiveJDBCSettings m_settings;

  /**
   * Builds the superclass from the protocol, logger and settings, and keeps the client and
   * settings for delegation. Every override dereferences the client, so a null client fails with a
   * NullPointerException on the first call rather than here.
   */
  public HS2ClientWrapperTester(final TProtocol iprot, final ILogger logger, final TEHTTPSettings tochko, HS2ClientWrapper client,
                        HiveJDBCSettings settings) {
    super(iprot, logger, settings);
    m_client = client;
    m_settings = settings;
  }

  /**
   * The three checks run in a fixed order, so when several flags are on, the first match decides
   * the exception. For example, with m_pkfkApiNotSupportedTest and m_enableTestSetAsyncPkFk both
   * true, a synchronous request gets the application exception, not the runAsync message. Only a
   * request that passes all three checks reaches the delegate.
   */
  @Override
  public TGetCrossReferenceResp GetCrossReference(TGetCrossReferenceReq req) throws TException {
    LogUtilities.logFunctionEntrance(m_logger, req);

    if (m_settings.m_pkfkApiNotSupportedTest) {
      // Thrown before any request field is inspected, so the request's content never matters while
      // this flag is on. The result is an application exception with type code 1 rather than a
      // plain TException.
      throw new TApplicationException(1);
    }

    // Fires only when the flag is on and the request is synchronous. An asynchronous request falls
    // through to the direct-results check.
    if (!req.isRunAsync() && m_settings.m_enableTestSetAsyncPkFk) {
      // foreign key runAsync must be set to true in TGetCrossReferenceReq.
      throw new TException("foreign key runAsync not set");
    }
    // isSetGetDirectResults tests whether the field is present, not what it holds, so any request
    // carrying a direct-results struct passes.
    if (!req.isSetGetDirectResults() && m_settings.m_enableTestGetDirectResultsPkFk) {
      // foreign key directResults must be set in TGetCrossReferenceReq.
      throw new TException("foreign key Direct Results not set");
    }
    return m_client.GetCrossReference(req);
  }

  /**
   * Unlike the key-lookup checks, this one reads no request field. With the flag on, every status
   * poll through this method fails, including polls for operations that have nothing to do with
   * keys.
   */
  @Override
  public TGetOperationStatusResp GetOperationStatus(TGetOperationStatusReq req) throws TException {
    LogUtilities.logFunctionEntrance(m_logger, req);

    if (m_settings.m_enableTestGetOperationStatusOnRunAsyncPkFk) {
      throw new TException("throws exception for GetOperationStatus");
    }
    return m_client.GetOperationStatus(req);
  }

  /**
   * Same three checks, in the same order and driven by the same flags as GetCrossReference; only
   * the messages differ. Turning one flag on therefore affects both calls.
   */
  @Override
  public TGetPrimaryKeysResp GetPrimaryKeys(TGetPrimaryKeysReq req) throws TException {
    LogUtilities.logFunctionEntrance(m_logger, req);

    if (m_settings.m_pkfkApiNotSupportedTest) {
      throw new TApplicationException(1);
    }

    if (!req.isRunAsync() && m_settings.m_enableTestSetAsyncPkFk) {
      // primary key runAsync must be set to true in TGetPrimaryKeysReq.
      throw new TException("Primary key runAsync not set");
    }

    if (!req.isSetGetDirectResults() && m_settings.m_enableTestGetDirectResultsPkFk) {
      // primary key directResults must be set in TGetPrimaryKeysReq.
      throw new TException("Primary key Direct Results not set");
    }
    return m_client.GetPrimaryKeys(req);
  }

  /**
   * Passes on the caller's wrapper argument, not this instance, so the delegate's retry logic
   * receives whichever wrapper the caller named. The method is synchronized on this tester, so
   * concurrent retries made through it run one at a time.
   */
  @Override
  public synchronized Object executeWithRetry(final TCLIFunction func, final Object req,
                                       final HS2ClientWrapper wrapper) throws TException {
    // Logs entry without the request, unlike the key-lookup overrides, which pass the request to
    // the log.
    LogUtilities.logFunctionEntrance(m_logger);
    return m_client.executeWithRetry(func, req, wrapper);
  }

  @Override
  public TCancelDelegationTokenResp CancelDelegationToken(TCancelDelegationTokenReq req) throws TException {
    // The request goes to the entrance log before forwarding. No flag is consulted for
    // delegation-token calls.
    LogUtilities.logFunctionEntrance(m_logger, req);
    return m_client.CancelDelegationToken(req);
  }

  @Override
  public TCloseOperationResp CloseOperation(TCloseOperationReq req) throws TException {
    // Forwards with no checks. Closing an operation whose status polls are being failed still
    // reaches the server.
    LogUtilities.logFunctionEntrance(m_logger);
    return m_client.CloseOperation(req);
  }

  @Override
  public TCloseImpalaOperationResp CloseImpalaOperation(TCloseImpalaOperationReq req) throws TException {
    LogUtilities.logFunctionEntrance(m_logger);
    return m_client.CloseImpalaOperation(req);
  }

  /**
   * Forwards with no checks, so a session can always be closed through this wrapper whatever the
   * flags say.
   */
  @Override
  public TCloseSessionResp CloseSession(TCloseSessionReq req) throws TException {
    LogUtilities.logFunctionEntrance(m_logger);
    return m_client.CloseSession(req);
  }

  /**
   * With error emulation on and a non-empty exclusion setting, any statement whose text contains
   * that setting as a substring is rejected before reaching the delegate. The match is on
   * substrings, not tokens: a setting of "abc" rejects both "SET abc=1" and "SELECT xabcx".
   */
  @Override
  public TExecuteStatementResp ExecuteStatement(TExecuteStatementReq req) throws TException {
    LogUtilities.logFunctionEntrance(m_logger);
    // The length test matters because String.contains of an empty string is true for every string.
    // Without it, an empty setting would reject every statement whenever emulation is on.
    if(m_settings.m_enableErrorEmulation &&
       m_settings.m_testConfigExclusionFromSSP.length()>0 &&
       req.getStatement().contains(m_settings.m_testConfigExclusionFromSSP)){
      throw new TException("Connection variable should not be in TOpenSessionReq when executing statement.");
    }
    return m_client.ExecuteStatement(req);
  }

  /**
   * Fetches pass straight through, so the results of a statement that passed the exclusion check
   * come back unaltered.
   */
  @Override
  public TFetchResultsResp FetchResults(TFetchResultsReq req) throws TException {
    LogUtilities.logFunctionEntrance(m_logger);
    return m_client.FetchResults(req);
  }

  @Override
  public TGetCatalogsResp GetCatalogs(TGetCatalogsReq req) throws TException {
    LogUtilities.logFunctionEntrance(m_logger);
    return m_client.GetCatalogs(req);
  }

  @Override
  public TGetColumnsResp GetColumns(TGetColumnsReq req) throws TException {
    LogUtilities.logFunctionEntrance(m_logger);
    return m_client.GetColumns(req);
  }

  @Override
  public TGetDelegationTokenResp GetDelegationToken(TGetDelegationTokenReq req) throws TException {
    LogUtilities.logFunctionEntrance(m_logger);
    return m_client.GetDelegationToken(req);
  }

  @Override
  public TGetFunctionsResp GetFunctions(TGetFunctionsReq req) throws TException {
    LogUtilities.logFunctionEntrance(m_logger);
    return m_client.GetFunctions(req);
  }

  @Override
  public TGetInfoResp GetInfo(TGetInfoReq req) throws TException {
    LogUtilities.logFunctionEntrance(m_logger);
    return m_client.GetInfo(req);
  }

  /**
   * Metadata lookups log the request and forward it without any emulation check.
   */
  @Override
  public TGetResultSetMetadataResp GetResultSetMetadata(TGetResultSetMetadataReq req) throws TException {
    LogUtilities.logFunctionEntrance(m_logger, req);
    return m_client.GetResultSetMetadata(req);
  }

  @Override
  public TGetSchemasResp GetSchemas(TGetSchemasReq req) throws TException {
    LogUtilities.logFunctionEntrance(m_logger, req);
    return m_client.GetSchemas(req);
  }

  @Override
  public TGetTableTypesResp GetTableTypes(TGetTableTypesReq req) throws TException {
    LogUtilities.logFunctionEntrance(m_logger, req);
    return m_client.GetTableTypes(req);
  }

  @Override
  public TGetTablesResp GetTables(TGetTablesReq req) throws TException {
    LogUtilities.logFunctionEntrance(m_logger, req);
    return m_client.GetTables(req);
  }

  @Override
  public TGetTypeInfoResp GetTypeInfo(TGetTypeInfoReq req) throws TException {
    LogUtilities.logFunctionEntrance(m_logger, req);
    return m_client.GetTypeInfo(req);
  }

  /**
   * Steps run in a fixed order: the delegate is called first, then the version override is
   * applied, then the exclusion check runs. Because of that order, the server has already handled
   * the open request by the time either emulation step acts.
   */
  @Override
  public TOpenSessionResp OpenSession(TOpenSessionReq req) throws TException {
    LogUtilities.logFunctionEntrance(m_logger, req);
    TOpenSessionResp resp = m_client.OpenSession(req);

    // Replaces the version the server reported with the configured one. A negative setting, such
    // as -1, leaves the server's value untouched. A setting of 0 or above is looked up in
    // TProtocolVersion and written into the response, so callers negotiate against the emulated
    // value.
    if(m_settings.m_enableErrorEmulation &&
      0 <= m_settings.m_emulateServerProtocolVersion){
      // Verify the SSPV negotiation functionality
      resp.setServerProtocolVersion(
        TProtocolVersion.findByValue(m_settings.m_emulateServerProtocolVersion));
    }

    // Matches exact keys of the connection-property map, unlike the substring match in
    // ExecuteStatement, so a property named "abcd" does not trigger a setting of "abc". The
    // non-empty guard skips the check when no setting is configured.
    if(m_settings.m_enableErrorEmulation &&
       m_settings.m_testConfigExclusionFromSSP.length()>0 &&
       req.getConnectionProperties().containsKey(m_settings.m_testConfigExclusionFromSSP)){
      throw new TException("Connection variable should not be in TOpenSessionReq when opening session.");
    }
    // Returns the delegate's response object, with its protocol version possibly rewritten in
    // place.
    return resp;
  }

  /**
   * Renewal is forwarded unchanged, with the request logged first.
   */
  @Override
  public TRenewDelegationTokenResp RenewDelegationToken(TRenewDelegationTokenReq req) throws TException {
    LogUtilities.logFunctionEntrance(m_logger, req);
    return m_client.RenewDelegationToken(req);
  }

  /**
   * Each recv_ reads from the delegate, so it pairs with the matching send_ made through this
   * wrapper, which also reaches the delegate. Thrift's generated clients require send_ to come
   * before recv_ for the same call.
   */
  @Override
  public TCancelDelegationTokenResp recv_CancelDelegationToken() throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    return m_client.recv_CancelDelegationToken();
  }

  @Override
  public TCancelOperationResp recv_CancelOperation() throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    return m_client.recv_CancelOperation();
  }

  @Override
  public TCloseOperationResp recv_CloseOperation() throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    return m_client.recv_CloseOperation();
  }

  @Override
  public TCloseImpalaOperationResp recv_CloseImpalaOperation() throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    return m_client.recv_CloseImpalaOperation();
  }

  @Override
  public TCloseSessionResp recv_CloseSession() throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    return m_client.recv_CloseSession();
  }

  @Override
  public TExecuteStatementResp recv_ExecuteStatement() throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    return m_client.recv_ExecuteStatement();
  }

  @Override
  public TFetchResultsResp recv_FetchResults() throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    return m_client.recv_FetchResults();
  }

  @Override
  public TGetCatalogsResp recv_GetCatalogs() throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    return m_client.recv_GetCatalogs();
  }

  @Override
  public TGetColumnsResp recv_GetColumns() throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    return m_client.recv_GetColumns();
  }

  /**
   * Responses on this split path are not checked against the key-lookup flags, which only act in
   * GetCrossReference.
   */
  @Override
  public com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetCrossReferenceResp recv_GetCrossReference() throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    return m_client.recv_GetCrossReference();
  }

  @Override
  public TGetDelegationTokenResp recv_GetDelegationToken() throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    return m_client.recv_GetDelegationToken();
  }

  @Override
  public TGetFunctionsResp recv_GetFunctions() throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    return m_client.recv_GetFunctions();
  }

  @Override
  public TGetInfoResp recv_GetInfo() throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    return m_client.recv_GetInfo();
  }

  /**
   * The status flag is not consulted here, so split-path polling succeeds even when
   * GetOperationStatus would throw.
   */
  @Override
  public TGetOperationStatusResp recv_GetOperationStatus() throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    return m_client.recv_GetOperationStatus();
  }

  @Override
  public com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetPrimaryKeysResp recv_GetPrimaryKeys() throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    return m_client.recv_GetPrimaryKeys();
  }

  @Override
  public TGetResultSetMetadataResp recv_GetResultSetMetadata() throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    return m_client.recv_GetResultSetMetadata();
  }

  @Override
  public TGetSchemasResp recv_GetSchemas() throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    return m_client.recv_GetSchemas();
  }

  @Override
  public TGetTableTypesResp recv_GetTableTypes() throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    return m_client.recv_GetTableTypes();
  }

  @Override
  public TGetTablesResp recv_GetTables() throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    return m_client.recv_GetTables();
  }

  @Override
  public TGetTypeInfoResp recv_GetTypeInfo() throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    return m_client.recv_GetTypeInfo();
  }

  /**
   * No protocol-version override on this path: the response is returned exactly as the delegate
   * produced it.
   */
  @Override
  public TOpenSessionResp recv_OpenSession() throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    return m_client.recv_OpenSession();
  }

  @Override
  public TRenewDelegationTokenResp recv_RenewDelegationToken() throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    return m_client.recv_RenewDelegationToken();
  }

  /**
   * Each send_ writes the request through the delegate and returns without a response. The caller
   * must then call the matching recv_ to read it.
   */
  @Override
  public void send_CancelDelegationToken(TCancelDelegationTokenReq args) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    m_client.send_CancelDelegationToken(args);
  }

  @Override
  public void send_CancelOperation(TCancelOperationReq args) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    m_client.send_CancelOperation(args);
  }

  @Override
  public void send_CloseOperation(TCloseOperationReq args) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    m_client.send_CloseOperation(args);
  }

  @Override
  public void send_CloseImpalaOperation(TCloseImpalaOperationReq args) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    m_client.send_CloseImpalaOperation(args);
  }

  @Override
  public void send_CloseSession(TCloseSessionReq args) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    m_client.send_CloseSession(args);
  }

  /**
   * The exclusion substring check is not applied here, so statements sent this way reach the
   * delegate even when ExecuteStatement would reject them.
   */
  @Override
  public void send_ExecuteStatement(TExecuteStatementReq args) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    m_client.send_ExecuteStatement(args);
  }

  @Override
  public void send_FetchResults(TFetchResultsReq args) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    m_client.send_FetchResults(args);
  }

  @Override
  public void send_GetCatalogs(TGetCatalogsReq args) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    m_client.send_GetCatalogs(args);
  }

  @Override
  public void send_GetColumns(TGetColumnsReq args) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    m_client.send_GetColumns(args);
  }

  /**
   * None of the three key-lookup checks apply on the send side, so any request shape is forwarded.
   */
  @Override
  public void send_GetCrossReference(TGetCrossReferenceReq args) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    m_client.send_GetCrossReference(args);
  }

  @Override
  public void send_GetDelegationToken(TGetDelegationTokenReq args) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    m_client.send_GetDelegationToken(args);
  }

  @Override
  public void send_GetFunctions(TGetFunctionsReq args) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    m_client.send_GetFunctions(args);
  }

  @Override
  public void send_GetInfo(TGetInfoReq args) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    m_client.send_GetInfo(args);
  }

  /**
   * Unlike GetOperationStatus, no flag can make this send fail.
   */
  @Override
  public void send_GetOperationStatus(TGetOperationStatusReq args) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    m_client.send_GetOperationStatus(args);
  }

  /**
   * Sent unchecked, like send_GetCrossReference, whatever the key-lookup flags say.
   */
  @Override
  public void send_GetPrimaryKeys(TGetPrimaryKeysReq args) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    m_client.send_GetPrimaryKeys(args);
  }

  @Override
  public void send_GetResultSetMetadata(TGetResultSetMetadataReq args) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    m_client.send_GetResultSetMetadata(args);
  }

  @Override
  public void send_GetSchemas(TGetSchemasReq args) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    m_client.send_GetSchemas(args);
  }

  @Override
  public void send_GetTableTypes(TGetTableTypesReq args) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    m_client.send_GetTableTypes(args);
  }

  @Override
  public void send_GetTables(TGetTablesReq args) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    m_client.send_GetTables(args);
  }

  @Override
  public void send_GetTypeInfo(TGetTypeInfoReq args) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    m_client.send_GetTypeInfo(args);
  }

  /**
   * Connection properties are not checked here, so an excluded key reaches the delegate on this
   * path.
   */
  @Override
  public void send_OpenSession(TOpenSessionReq args) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    m_client.send_OpenSession(args);
  }

  /**
   * Forwarded unchanged; the delegation-token calls have no emulation on either path.
   */
  @Override
  public void send_RenewDelegationToken(TRenewDelegationTokenReq args) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    m_client.send_RenewDelegationToken(args);
  }
}
