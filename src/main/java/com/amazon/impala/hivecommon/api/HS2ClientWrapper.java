/*
 * Wraps the generated Thrift CLI service client so that each blocking service call passes through
 * one retry loop, and some calls can be answered by test emulation flags without reaching the
 * server. Each public API override logs its request and may return a canned response. Otherwise it
 * hands an anonymous TCLIFunction to executeWithRetry, which invokes a private call* helper that
 * reaches the superclass implementation. In Thrift's generated client that implementation calls
 * send_ then recv_, which this class overrides to run under the wrapper's own lock, the same
 * monitor executeWithRetry holds. The only shared state is the TEHTTPSettings and HiveJDBCSettings
 * objects from the settings constructor. executeWithRetry writes the current API name and
 * error-emulation choice into them before each attempt, and the retry settings read them back when
 * deciding whether to resend.
 */
package com.amazon.impala.hivecommon.api;

import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.HttpErrorEmulationSettings;
import com.amazon.impala.hivecommon.HttpRetrySettings;
import com.amazon.impala.hivecommon.exceptions.TEHttpRetryException;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TBoolColumn;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCLIService;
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
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TColumn;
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
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TRenewDelegationTokenReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TRenewDelegationTokenResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TRowSet;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TStatus;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TStatusCode;
import com.amazon.impala.jdbc42.internal.apache.thrift.TException;
import com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TProtocol;
import com.amazon.impala.jdbc42.internal.apache.thrift.transport.TTransportException;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;

//CHECKSTYLE:OFF
public class HS2ClientWrapper extends TCLIService.Client {

    /**
     * Encapsulates a Thrift client function.
     *
     */
    interface TCLIFunction {
        /**
         * Performs exactly one attempt of the call. The wrapper is passed in so the anonymous
         * implementations inside this class can reach its private call* helpers. A
         * TEHttpRetryException thrown here is what executeWithRetry treats as a possibly retryable
         * failure.
         */
        Object clientCall(Object req, HS2ClientWrapper client) throws TException;
        /**
         * The returned name is both stored as the current API call on the HTTP settings and used
         * as the key into the error-emulation map, so renaming it changes which emulation entry
         * applies.
         */
        String getApiCallName();
    }

    /**
     * Used by every override for entrance logging; it can be null only if a caller passes null,
     * since no constructor here checks it.
     */
    protected ILogger m_logger;



    /**
     * Leaves m_teHttpSettings and m_settings null, so executeWithRetry makes a single direct
     * attempt and all emulation branches are skipped.
     */
    public HS2ClientWrapper(TProtocol prot, ILogger logger) {
        super(prot);
        m_logger = logger;
    }

    /**
     * settings must not be null because its HTTP settings are read immediately. Both fields keep
     * references to the caller's objects, so flag changes made here, such as clearing the
     * invalid-session test flags, are seen by other holders of the same settings.
     */
    public HS2ClientWrapper(TProtocol prot, ILogger logger, HiveJDBCSettings settings) {
        super(prot);
        m_logger = logger;
        m_teHttpSettings = settings.m_thriftHTTPSettings;
        m_settings = settings;
    }

    // Accepts a distinct output protocol.
    public HS2ClientWrapper(TProtocol iprot, TProtocol oprot, ILogger logger) {
        // As with the first constructor, neither settings field is set, so calls made through this
        // instance get no retries and no emulation.
        super(iprot, oprot);
        m_logger = logger;
    }

    /**
     * {@inheritDoc}
     */
    public TCancelDelegationTokenResp CancelDelegationToken(TCancelDelegationTokenReq req) throws TException {
        // Logs the request itself, unlike the send_ and recv_ overrides, which log entrance
        // without arguments.
        LogUtilities.logFunctionEntrance(m_logger, req);
        // The cast is safe because the anonymous function below returns whatever
        // callCancelDelegationToken returned. executeWithRetry itself returns null only if the
        // loop ends without a result, which the shown paths do not do.
        return (TCancelDelegationTokenResp) executeWithRetry(new TCLIFunction() {
            public Object clientCall(final Object req, final HS2ClientWrapper client)
                    throws TException {
                // Goes through the private helper rather than this class's CancelDelegationToken,
                // so the retry loop does not re-enter itself on each attempt.
                return client.callCancelDelegationToken((TCancelDelegationTokenReq) req);
            }

            public String getApiCallName() {
                return "CancelDelegationToken";
            }
        }, req, this);
    }

    /**
     * {@inheritDoc}
     */
    public TCloseOperationResp CloseOperation(TCloseOperationReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger, req);
        return (TCloseOperationResp) executeWithRetry(new TCLIFunction() {
            public Object clientCall(final Object req, final HS2ClientWrapper client)
                    throws TException {
                return client.callCloseOperation((TCloseOperationReq) req);
            }

            public String getApiCallName() {
                return "CloseOperation";
            }
        }, req, this);
    }

    /**
     * {@inheritDoc}
     */
    public TCloseImpalaOperationResp CloseImpalaOperation(TCloseImpalaOperationReq req) throws TException {
        // Uses its own emulation key, separate from CloseOperation, so emulated HTTP errors
        // configured for one do not fire for the other.
        LogUtilities.logFunctionEntrance(m_logger, req);
        return (TCloseImpalaOperationResp) executeWithRetry(new TCLIFunction() {
            public Object clientCall(final Object req, final HS2ClientWrapper client)
                    throws TException {
                return client.callCloseImpalaOperation((TCloseImpalaOperationReq) req);
            }

            public String getApiCallName() {
                return "CloseImpalaOperation";
            }
        }, req, this);
    }

    /**
     * {@inheritDoc}
     */
    public TCloseSessionResp CloseSession(TCloseSessionReq req) throws TException {
        // No invalid-session emulation is applied here, so a session can still be closed on the
        // server while that test flag is set.
        LogUtilities.logFunctionEntrance(m_logger, req);
        return (TCloseSessionResp) executeWithRetry(new TCLIFunction() {
            public Object clientCall(final Object req, final HS2ClientWrapper client)
                    throws TException {
                return client.callCloseSession((TCloseSessionReq) req);
            }

            public String getApiCallName() {
                return "CloseSession";
            }
        }, req, this);
    }

    /**
     * {@inheritDoc}
     */
    public TExecuteStatementResp ExecuteStatement(TExecuteStatementReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger, req);

        // When the invalid-session test flag is on, the server is never contacted and the caller
        // gets an error status instead. Recording that the error was emulated lets the next
        // OpenSession switch the test off so the reconnect succeeds.
        if (null != m_settings && m_settings.m_enableInvalidSessionIdErrorTesting){
            m_settings.m_isInvalidSessionIdErrorEmulatedBefore = true;
            // Only the status is set; the response carries no operation handle, which is what a
            // failed execute looks like to the caller.
            TExecuteStatementResp resp = new TExecuteStatementResp();
            resp.setStatus(getTStatusForInvalidSessionIdError());
            return resp;
        }

        return (TExecuteStatementResp) executeWithRetry(new TCLIFunction() {
            public Object clientCall(final Object req, final HS2ClientWrapper client)
                    throws TException {
                return client.callExecuteStatement((TExecuteStatementReq) req);
            }

            public String getApiCallName() {
                return "ExecuteStatement";
            }
        }, req, this);
    }

    /**
     * {@inheritDoc}
     */
    public TFetchResultsResp FetchResults(TFetchResultsReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger, req);

        // Test path that returns empty result blocks before any real fetch. For example, with
        // m_emulateZeroRowBlocks at 3 and the fetched counter at 0, the first three FetchResults
        // calls each get an empty block and raise the counter to 3. The fourth call fails the
        // comparison and goes to the server.
        if (null != m_teHttpSettings && m_teHttpSettings.m_enableZeroRowsTesting && m_teHttpSettings.m_emulateZeroRowBlocks > m_teHttpSettings.m_resultSetBlocksFetched) {
            TFetchResultsResp resp = new TFetchResultsResp();
            // Reporting more rows keeps the caller fetching, so it reaches the real results after
            // the emulated empty blocks.
            resp.setHasMoreRows(true);
            TRowSet rowSet = new TRowSet();
            TColumn column = new TColumn();
            // Setting the boolean member gives the union column a concrete type with zero values,
            // so the row set has one column and zero rows rather than a column with no type.
            column.setBoolVal(new TBoolColumn());
            rowSet.addToColumns(column);
            resp.setResults(rowSet);
            // A success status makes the empty block look like a normal batch instead of an error.
            resp.setStatus(new TStatus(TStatusCode.SUCCESS_STATUS));
            // Counting here, and only on the emulated path, caps the number of fake blocks at
            // m_emulateZeroRowBlocks.
            m_teHttpSettings.m_resultSetBlocksFetched++;
            return resp;
        }

        // Real fetches do not advance m_resultSetBlocksFetched, so the counter measures emulated
        // blocks only.
        return (TFetchResultsResp) executeWithRetry(new TCLIFunction() {
            public Object clientCall(final Object req, final HS2ClientWrapper client)
                    throws TException {
                return client.callFetchResults((TFetchResultsReq) req);
            }

            public String getApiCallName() {
                return "FetchResults";
            }
        }, req, this);
    }

    /**
     * {@inheritDoc}
     */
    public TGetCatalogsResp GetCatalogs(TGetCatalogsReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger, req);
        return (TGetCatalogsResp) executeWithRetry(new TCLIFunction() {
            public Object clientCall(final Object req, final HS2ClientWrapper client)
                    throws TException {
                return client.callGetCatalogs((TGetCatalogsReq) req);
            }

            public String getApiCallName() {
                return "GetCatalogs";
            }
        }, req, this);
    }

    /**
     * {@inheritDoc}
     */
    public TGetColumnsResp GetColumns(TGetColumnsReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger, req);
        return (TGetColumnsResp) executeWithRetry(new TCLIFunction() {
            public Object clientCall(final Object req, final HS2ClientWrapper client)
                    throws TException {
                return client.callGetColumns((TGetColumnsReq) req);
            }

            public String getApiCallName() {
                return "GetColumns";
            }
        }, req, this);
    }

    /**
     * {@inheritDoc}
     */
    public TGetCrossReferenceResp GetCrossReference(TGetCrossReferenceReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger, req);
        return (TGetCrossReferenceResp) executeWithRetry(new TCLIFunction() {
            public Object clientCall(final Object req, final HS2ClientWrapper client)
                    throws TException {
                return client.callGetCrossReference((TGetCrossReferenceReq) req);
            }

            public String getApiCallName() {
                return "GetCrossReference";
            }
        }, req, this);
    }

    /**
     * {@inheritDoc}
     */
    public TGetDelegationTokenResp GetDelegationToken(TGetDelegationTokenReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger, req);
        return (TGetDelegationTokenResp) executeWithRetry(new TCLIFunction() {
            public Object clientCall(final Object req, final HS2ClientWrapper client)
                    throws TException {
                return client.callGetDelegationToken((TGetDelegationTokenReq) req);
            }

            public String getApiCallName() {
                return "GetDelegationToken";
            }
        }, req, this);
    }

    /**
     * {@inheritDoc}
     */
    public TGetFunctionsResp GetFunctions(TGetFunctionsReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger, req);
        // Same invalid-session emulation as ExecuteStatement, applied to function metadata
        // requests.
        if (null != m_settings && m_settings.m_enableInvalidSessionIdErrorTesting) {
            m_settings.m_isInvalidSessionIdErrorEmulatedBefore = true;
            TGetFunctionsResp resp = new TGetFunctionsResp();
            resp.setStatus(getTStatusForInvalidSessionIdError());
            return resp;
        }

        return (TGetFunctionsResp) executeWithRetry(new TCLIFunction() {
            public Object clientCall(final Object req, final HS2ClientWrapper client)
                    throws TException {
                return client.callGetFunctions((TGetFunctionsReq) req);
            }

            public String getApiCallName() {
                return "GetFunctions";
            }
        }, req, this);
    }

    /**
     * {@inheritDoc}
     */
    public TGetInfoResp GetInfo(TGetInfoReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger, req);
        return (TGetInfoResp) executeWithRetry(new TCLIFunction() {
            public Object clientCall(final Object req, final HS2ClientWrapper client)
                    throws TException {
                return client.callGetInfo((TGetInfoReq) req);
            }

            public String getApiCallName() {
                return "GetInfo";
            }
        }, req, this);
    }

    /**
     * {@inheritDoc}
     */
    public TGetOperationStatusResp GetOperationStatus(TGetOperationStatusReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger, req);
        // Each status poll is a separate executeWithRetry call. Retry settings are reset per poll,
        // and any emulation index for "GetOperationStatus" advances once per attempt of each poll.
        return (TGetOperationStatusResp) executeWithRetry(new TCLIFunction() {
            public Object clientCall(final Object req, final HS2ClientWrapper client)
                    throws TException {
                return client.callGetOperationStatus((TGetOperationStatusReq) req);
            }

            public String getApiCallName() {
                return "GetOperationStatus";
            }
        }, req, this);
    }

    /**
     * {@inheritDoc}
     */
    public TGetPrimaryKeysResp GetPrimaryKeys(TGetPrimaryKeysReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger, req);
        return (TGetPrimaryKeysResp) executeWithRetry(new TCLIFunction() {
            public Object clientCall(final Object req, final HS2ClientWrapper client)
                    throws TException {
                return client.callGetPrimaryKeys((TGetPrimaryKeysReq) req);
            }

            public String getApiCallName() {
                return "GetPrimaryKeys";
            }
        }, req, this);
    }

    /**
     * {@inheritDoc}
     */
    public TGetResultSetMetadataResp GetResultSetMetadata(TGetResultSetMetadataReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger, req);
        return (TGetResultSetMetadataResp) executeWithRetry(new TCLIFunction() {
            public Object clientCall(final Object req, final HS2ClientWrapper client)
                    throws TException {
                return client.callGetResultSetMetadata((TGetResultSetMetadataReq) req);
            }

            public String getApiCallName() {
                return "GetResultSetMetadata";
            }
        }, req, this);
    }

    /**
     * {@inheritDoc}
     */
    public TGetSchemasResp GetSchemas(TGetSchemasReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger, req);
        return (TGetSchemasResp) executeWithRetry(new TCLIFunction() {
            public Object clientCall(final Object req, final HS2ClientWrapper client)
                    throws TException {
                return client.callGetSchemas((TGetSchemasReq) req);
            }

            public String getApiCallName() {
                return "GetSchemas";
            }
        }, req, this);
    }

    /**
     * {@inheritDoc}
     */
    public TGetTableTypesResp GetTableTypes(TGetTableTypesReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger, req);
        return (TGetTableTypesResp) executeWithRetry(new TCLIFunction() {
            public Object clientCall(final Object req, final HS2ClientWrapper client)
                    throws TException {
                return client.callGetTableTypes((TGetTableTypesReq) req);
            }

            public String getApiCallName() {
                return "GetTableTypes";
            }
        }, req, this);
    }

    /**
     * {@inheritDoc}
     */
    public TGetTablesResp GetTables(TGetTablesReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger, req);

        // Same invalid-session emulation as ExecuteStatement, applied to table metadata requests.
        if (null != m_settings && m_settings.m_enableInvalidSessionIdErrorTesting) {
            m_settings.m_isInvalidSessionIdErrorEmulatedBefore = true;
            TGetTablesResp resp = new TGetTablesResp();
            resp.setStatus(getTStatusForInvalidSessionIdError());
            return resp;
        }

        return (TGetTablesResp) executeWithRetry(new TCLIFunction() {
            public Object clientCall(final Object req, final HS2ClientWrapper client)
                    throws TException {
                return client.callGetTables((TGetTablesReq) req);
            }

            public String getApiCallName() {
                return "GetTables";
            }
        }, req, this);
    }

    /**
     * {@inheritDoc}
     */
    public TGetTypeInfoResp GetTypeInfo(TGetTypeInfoReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger, req);
        return (TGetTypeInfoResp) executeWithRetry(new TCLIFunction() {
            public Object clientCall(final Object req, final HS2ClientWrapper client)
                    throws TException {
                return client.callGetTypeInfo((TGetTypeInfoReq) req);
            }

            public String getApiCallName() {
                return "GetTypeInfo";
            }
        }, req, this);
    }

    /**
     * {@inheritDoc}
     */
    public TOpenSessionResp OpenSession(TOpenSessionReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger, req);

        //clear Invalid Session Id Error testing flags for reopening session
        if (null != m_settings && m_settings.m_enableInvalidSessionIdErrorTesting &&
            m_settings.m_isInvalidSessionIdErrorEmulatedBefore) {
            // Both flags are cleared only if an emulated error has already been returned. The test
            // therefore produces one round of invalid-session failures and then a normal
            // reconnect. If OpenSession runs before any emulated call, testing stays enabled.
            m_settings.m_isInvalidSessionIdErrorEmulatedBefore = false;
            m_settings.m_enableInvalidSessionIdErrorTesting = false;
        }

        // OpenSession itself is never emulated, so the reopen after an emulated invalid-session
        // error goes to the server.
        return (TOpenSessionResp) executeWithRetry(new TCLIFunction() {
            public Object clientCall(final Object req, final HS2ClientWrapper client)
                    throws TException {
                return client.callOpenSession((TOpenSessionReq) req);
            }

            public String getApiCallName() {
                return "OpenSession";
            }
        }, req, this);
    }

    /**
     * {@inheritDoc}
     */
    public TRenewDelegationTokenResp RenewDelegationToken(TRenewDelegationTokenReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger, req);
        // Plain pass-through into the retry loop with no emulation shortcut.
        return (TRenewDelegationTokenResp) executeWithRetry(new TCLIFunction() {
            public Object clientCall(final Object req, final HS2ClientWrapper client)
                    throws TException {
                return client.callRenewDelegationToken((TRenewDelegationTokenReq) req);
            }

            public String getApiCallName() {
                return "RenewDelegationToken";
            }
        }, req, this);
    }

    /**
     * {@inheritDoc}
     */
    public TCancelDelegationTokenResp recv_CancelDelegationToken() throws TException {
        // Locks on the same monitor as the synchronized executeWithRetry. Java monitors are
        // reentrant, so this succeeds when reached from inside the retry loop, while other threads
        // must wait for it.
        LogUtilities.logFunctionEntrance(m_logger);
        synchronized(this) {
            return super.recv_CancelDelegationToken();
        }
    }

    /**
     * {@inheritDoc}
     */
    public TCancelOperationResp recv_CancelOperation() throws TException {
        // CancelOperation has no retrying override in this class, so its send and receive each
        // take the lock on their own rather than inside executeWithRetry.
        LogUtilities.logFunctionEntrance(m_logger);
        synchronized(this) {
            return super.recv_CancelOperation();
        }
    }

    /**
     * {@inheritDoc}
     */
    public TCloseOperationResp recv_CloseOperation() throws TException {
        LogUtilities.logFunctionEntrance(m_logger);
        synchronized(this) {
            return super.recv_CloseOperation();
        }
    }

    /**
     * {@inheritDoc}
     */
    public TCloseImpalaOperationResp recv_CloseImpalaOperation() throws TException {
        LogUtilities.logFunctionEntrance(m_logger);
        synchronized(this) {
            return super.recv_CloseImpalaOperation();
        }
    }

    /**
     * {@inheritDoc}
     */
    public TCloseSessionResp recv_CloseSession() throws TException {
        LogUtilities.logFunctionEntrance(m_logger);
        synchronized(this) {
            return super.recv_CloseSession();
        }
    }

    /**
     * {@inheritDoc}
     */
    public TExecuteStatementResp recv_ExecuteStatement() throws TException {
        LogUtilities.logFunctionEntrance(m_logger);
        synchronized(this) {
            return super.recv_ExecuteStatement();
        }
    }

    /**
     * {@inheritDoc}
     */
    public TFetchResultsResp recv_FetchResults() throws TException {
        LogUtilities.logFunctionEntrance(m_logger);
        synchronized(this) {
            // Reads a result block from the input protocol under the lock, so two threads cannot
            // interleave reads of different replies on one connection.
            return super.recv_FetchResults();
        }
    }

    /**
     * {@inheritDoc}
     */
    public TGetCatalogsResp recv_GetCatalogs() throws TException {
        LogUtilities.logFunctionEntrance(m_logger);
        synchronized(this) {
            return super.recv_GetCatalogs();
        }
    }

    /**
     * {@inheritDoc}
     */
    public TGetColumnsResp recv_GetColumns() throws TException {
        LogUtilities.logFunctionEntrance(m_logger);
        synchronized(this) {
            return super.recv_GetColumns();
        }
    }

    /**
     * {@inheritDoc}
     */
    public TGetCrossReferenceResp recv_GetCrossReference() throws TException {
        LogUtilities.logFunctionEntrance(m_logger);
        synchronized(this) {
            return super.recv_GetCrossReference();
        }
    }

    /**
     * {@inheritDoc}
     */
    public TGetDelegationTokenResp recv_GetDelegationToken() throws TException {
        LogUtilities.logFunctionEntrance(m_logger);
        synchronized(this) {
            return super.recv_GetDelegationToken();
        }
    }

    /**
     * {@inheritDoc}
     */
    public TGetFunctionsResp recv_GetFunctions() throws TException {
        LogUtilities.logFunctionEntrance(m_logger);
        synchronized(this) {
            return super.recv_GetFunctions();
        }
    }

    /**
     * {@inheritDoc}
     */
    public TGetInfoResp recv_GetInfo() throws TException {
        LogUtilities.logFunctionEntrance(m_logger);
        synchronized(this) {
            return super.recv_GetInfo();
        }
    }

    /**
     * {@inheritDoc}
     */
    public TGetOperationStatusResp recv_GetOperationStatus() throws TException {
        LogUtilities.logFunctionEntrance(m_logger);
        synchronized(this) {
            return super.recv_GetOperationStatus();
        }
    }

    /**
     * {@inheritDoc}
     */
    public TGetPrimaryKeysResp recv_GetPrimaryKeys() throws TException {
        LogUtilities.logFunctionEntrance(m_logger);
        synchronized(this) {
            return super.recv_GetPrimaryKeys();
        }
    }

    /**
     * {@inheritDoc}
     */
    public TGetResultSetMetadataResp recv_GetResultSetMetadata() throws TException {
        LogUtilities.logFunctionEntrance(m_logger);
        synchronized(this) {
            return super.recv_GetResultSetMetadata();
        }
    }

    /**
     * {@inheritDoc}
     */
    public TGetSchemasResp recv_GetSchemas() throws TException {
        LogUtilities.logFunctionEntrance(m_logger);
        synchronized(this) {
            return super.recv_GetSchemas();
        }
    }

    /**
     * {@inheritDoc}
     */
    public TGetTableTypesResp recv_GetTableTypes() throws TException {
        LogUtilities.logFunctionEntrance(m_logger);
        synchronized(this) {
            return super.recv_GetTableTypes();
        }
    }

    /**
     * {@inheritDoc}
     */
    public TGetTablesResp recv_GetTables() throws TException {
        LogUtilities.logFunctionEntrance(m_logger);
        synchronized(this) {
            return super.recv_GetTables();
        }
    }

    /**
     * {@inheritDoc}
     */
    public TGetTypeInfoResp recv_GetTypeInfo() throws TException {
        LogUtilities.logFunctionEntrance(m_logger);
        synchronized(this) {
            return super.recv_GetTypeInfo();
        }
    }

    /**
     * {@inheritDoc}
     */
    public TOpenSessionResp recv_OpenSession() throws TException {
        LogUtilities.logFunctionEntrance(m_logger);
        synchronized(this) {
            // Runs under the lock whether reached through executeWithRetry or through a direct
            // superclass call.
            return super.recv_OpenSession();
        }
    }

    /**
     * {@inheritDoc}
     */
    public TRenewDelegationTokenResp recv_RenewDelegationToken() throws TException {
        LogUtilities.logFunctionEntrance(m_logger);
        synchronized(this) {
            return super.recv_RenewDelegationToken();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void send_CancelDelegationToken(TCancelDelegationTokenReq req) throws TException {
        // Serialising writes keeps one request's message from being interleaved with another
        // thread's request on the shared output protocol.
        LogUtilities.logFunctionEntrance(m_logger);
        synchronized(this) {
            super.send_CancelDelegationToken(req);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void send_CancelOperation(TCancelOperationReq req) throws TException {
        // Reached by a CancelOperation call on the superclass path, since the wrapper adds no
        // retry handling for it.
        LogUtilities.logFunctionEntrance(m_logger);
        synchronized(this) {
            super.send_CancelOperation(req);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void send_CloseOperation(TCloseOperationReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger);
        synchronized(this) {
            super.send_CloseOperation(req);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void send_CloseImpalaOperation(TCloseImpalaOperationReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger);
        synchronized(this) {
            super.send_CloseImpalaOperation(req);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void send_CloseSession(TCloseSessionReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger);
        synchronized(this) {
            super.send_CloseSession(req);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void send_ExecuteStatement(TExecuteStatementReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger);
        synchronized(this) {
            super.send_ExecuteStatement(req);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void send_FetchResults(TFetchResultsReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger);
        synchronized(this) {
            super.send_FetchResults(req);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void send_GetCatalogs(TGetCatalogsReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger);
        synchronized(this) {
            super.send_GetCatalogs(req);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void send_GetColumns(TGetColumnsReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger);
        synchronized(this) {
            super.send_GetColumns(req);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void send_GetCrossReference(TGetCrossReferenceReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger);
        synchronized(this) {
            super.send_GetCrossReference(req);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void send_GetDelegationToken(TGetDelegationTokenReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger);
        synchronized(this) {
            super.send_GetDelegationToken(req);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void send_GetFunctions(TGetFunctionsReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger);
        synchronized(this) {
            super.send_GetFunctions(req);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void send_GetInfo(TGetInfoReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger);
        synchronized(this) {
            super.send_GetInfo(req);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void send_GetOperationStatus(TGetOperationStatusReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger);
        synchronized(this) {
            super.send_GetOperationStatus(req);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void send_GetPrimaryKeys(TGetPrimaryKeysReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger);
        synchronized(this) {
            super.send_GetPrimaryKeys(req);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void send_GetResultSetMetadata(TGetResultSetMetadataReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger);
        synchronized(this) {
            super.send_GetResultSetMetadata(req);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void send_GetSchemas(TGetSchemasReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger);
        synchronized(this) {
            super.send_GetSchemas(req);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void send_GetTableTypes(TGetTableTypesReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger);
        synchronized(this) {
            super.send_GetTableTypes(req);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void send_GetTables(TGetTablesReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger);
        synchronized(this) {
            super.send_GetTables(req);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void send_GetTypeInfo(TGetTypeInfoReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger);
        synchronized(this) {
            super.send_GetTypeInfo(req);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void send_OpenSession(TOpenSessionReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger);
        synchronized(this) {
            super.send_OpenSession(req);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void send_RenewDelegationToken(TRenewDelegationTokenReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger);
        synchronized(this) {
            super.send_RenewDelegationToken(req);
        }
    }

    /**
     * Calling super here is required. The overridden CancelDelegationToken would route back into
     * executeWithRetry, so each attempt would recurse instead of reaching the wire.
     */
    private TCancelDelegationTokenResp callCancelDelegationToken(TCancelDelegationTokenReq req)throws TException {
        return super.CancelDelegationToken(req);
    }

    private TCloseOperationResp callCloseOperation(TCloseOperationReq req)throws TException {
        return super.CloseOperation(req);
    }

    private TCloseImpalaOperationResp callCloseImpalaOperation(TCloseImpalaOperationReq req)throws TException {
        return super.CloseImpalaOperation(req);
    }

    private TCloseSessionResp callCloseSession(TCloseSessionReq req)throws TException {
        return super.CloseSession(req);
    }

    private TExecuteStatementResp callExecuteStatement(TExecuteStatementReq req)throws TException {
        return super.ExecuteStatement(req);
    }

    private TFetchResultsResp callFetchResults(TFetchResultsReq req)throws TException {
        // Only reached after the zero-rows emulation check in FetchResults has passed, so emulated
        // empty blocks never reach the server.
        return super.FetchResults(req);
    }

    private TGetCatalogsResp callGetCatalogs(TGetCatalogsReq req)throws TException {
        return super.GetCatalogs(req);
    }

    private TGetColumnsResp callGetColumns(TGetColumnsReq req)throws TException {
        return super.GetColumns(req);
    }

    private TGetCrossReferenceResp callGetCrossReference(TGetCrossReferenceReq req)throws TException {
        return super.GetCrossReference(req);
    }

    private TGetDelegationTokenResp callGetDelegationToken(TGetDelegationTokenReq req)throws TException {
        return super.GetDelegationToken(req);
    }

    private TGetFunctionsResp callGetFunctions(TGetFunctionsReq req)throws TException {
        return super.GetFunctions(req);
    }

    private TGetInfoResp callGetInfo(TGetInfoReq req)throws TException {
        return super.GetInfo(req);
    }

    private TGetOperationStatusResp callGetOperationStatus(TGetOperationStatusReq req)throws TException {
        return super.GetOperationStatus(req);
    }

    private TGetPrimaryKeysResp callGetPrimaryKeys(TGetPrimaryKeysReq req)throws TException {
        return super.GetPrimaryKeys(req);
    }

    private TGetResultSetMetadataResp callGetResultSetMetadata(TGetResultSetMetadataReq req)throws TException {
        return super.GetResultSetMetadata(req);
    }

    private TGetSchemasResp callGetSchemas(TGetSchemasReq req)throws TException {
        return super.GetSchemas(req);
    }

    private TGetTableTypesResp callGetTableTypes(TGetTableTypesReq req)throws TException {
        return super.GetTableTypes(req);
    }

    private TGetTablesResp callGetTables(TGetTablesReq req)throws TException {
        return super.GetTables(req);
    }

    private TGetTypeInfoResp callGetTypeInfo(TGetTypeInfoReq req)throws TException {
        return super.GetTypeInfo(req);
    }

    private TOpenSessionResp callOpenSession(TOpenSessionReq req)throws TException {
        // Goes through the superclass so the send_ and recv_ overrides still apply their lock.
        TOpenSessionResp resp = super.OpenSession(req);
        return resp;
    }

    private TRenewDelegationTokenResp callRenewDelegationToken(TRenewDelegationTokenReq req)throws TException {
        return super.RenewDelegationToken(req);
    }

    /**
     * Runs one logical API call, repeating attempts while shouldReexecuteRequest approves. The
     * method is synchronized on this wrapper, so concurrent API calls on one instance run one at a
     * time. Every caller in this class passes this as authClient.
     */
    public synchronized Object executeWithRetry(final TCLIFunction call,
                                        final Object req, final HS2ClientWrapper authClient) throws TException {

        Object result = null;
        // Without HTTP settings there is no retry or emulation. The single attempt's exceptions,
        // including TEHttpRetryException, reach the caller unchanged.
        if (null == authClient.m_teHttpSettings) {
            return call.clientCall(req, authClient);
        }
        // Stored so the retry settings can see which API is running when shouldRetry is asked.
        authClient.m_teHttpSettings.m_currentAPICall = call.getApiCallName();
        // Each retry setting is reset once per logical call, before the first attempt and not
        // between attempts. Whatever it tracks therefore spans all attempts of this call and
        // starts fresh for the next one.
        for (HttpRetrySettings settings : m_teHttpSettings.m_httpRetrySettingsList){
            settings.reset();
        }
        boolean reExecute = true;
        while (reExecute) {
            // Looked up on every attempt so the emulation choice can differ from one attempt to
            // the next.
            HttpErrorEmulationSettings emulationSettings = authClient.m_teHttpSettings.m_httpErrorEmulationSettingsMap.get(call.getApiCallName());
            if (null!= emulationSettings) {

                // The index is never reset here, so it counts attempts of this API across all
                // calls. shouldEmulateError decides from the updated value; an index of 0 becomes
                // 1 on the first attempt.
                emulationSettings.m_apiIndex++;
                if (emulationSettings.shouldEmulateError()) {
                    // Published on the settings for the duration of this attempt, so code sharing
                    // the settings can tell whether and how to emulate an HTTP error.
                    authClient.m_teHttpSettings.m_currentHttpErrorEmulationSettings = emulationSettings;
                } else {
                    authClient.m_teHttpSettings.m_currentHttpErrorEmulationSettings = null;
                }
            }else{
                // Cleared so emulation chosen for an earlier call or attempt is not applied to
                // this one.
                authClient.m_teHttpSettings.m_currentHttpErrorEmulationSettings = null;
            }

            try {
                result = call.clientCall(req, authClient);
                // Any successful attempt ends the loop, whatever status the response carries,
                // because server-level error statuses are returned rather than thrown.
                reExecute = false;
            } catch (TEHttpRetryException ex) {
                // Only TEHttpRetryException is caught. Any other TException leaves the loop on the
                // first attempt with no retry.
                reExecute = shouldReexecuteRequest(ex);
                if (reExecute == false) {
                    String retryAfterErrorMessage = "";
                    // -1 is the value treated as no retry-after time. Any other value means the
                    // server asked for a delayed retry that no enabled setting accepted.
                    if (-1 != ex.retryAfterTime) {
                        //If we did not retry, and got a retry after time, we received a retry after response
                        //without enabling retry after. Throw error to tell user how to enable.
                        for (HttpRetrySettings setting : m_teHttpSettings.m_httpRetrySettingsList) {
                            // The first setting that is disabled and whose code ranges contain the
                            // error code supplies the hint. For a setting key K the prefix reads
                            // "K is disabled, but received a HTTP retry after response. Configure
                            // these values with K and KTimeout. Error from server: ".
                            if (false == setting.m_enableRetry &&
                                setting.m_codeRanges.IsNumberInIntervals(ex.errorCode)) {
                                retryAfterErrorMessage = setting.m_httpRetryType.m_httpRetryTypeKey + " is disabled, but received a HTTP retry after response. " +
                                        "Configure these values with " + setting.m_httpRetryType.m_httpRetryTypeKey +
                                        " and " + setting.m_httpRetryType.m_httpRetryTypeKey + "Timeout" + ". " +
                                        "Error from server: ";
                                break;
                            }
                        }
                    }
                    // The retry exception is replaced by a transport exception. Only its message
                    // is carried over, with the prefix empty when no disabled setting matched.
                    throw new TTransportException(retryAfterErrorMessage + ex.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Builds the error status shared by the three invalid-session emulation branches: error code,
     * SQL state and message, with no server involvement.
     */
    private TStatus getTStatusForInvalidSessionIdError() {
        LogUtilities.logFunctionEntrance(m_logger);
        TStatus errorStatus = new TStatus();
        errorStatus.setErrorMessage("Invalid session id");
        errorStatus.setSqlState("HY000");
        errorStatus.setStatusCode(TStatusCode.ERROR_STATUS);
        return errorStatus;
    }

    /**
     * Package-private and null unless the settings constructor was used. executeWithRetry and
     * shouldReexecuteRequest treat null as no retry and no emulation.
     */
    TEHTTPSettings m_teHttpSettings;
    /**
     * Holds the invalid-session test flags that ExecuteStatement, GetFunctions, GetTables and
     * OpenSession read and change.
     */
    private HiveJDBCSettings m_settings;

    /**
     * Returns true as soon as any retry setting accepts the failure, passing it the current API
     * name and query from the HTTP settings. List order matters, because later settings'
     * shouldRetry is not called once an earlier one says yes.
     */
    protected boolean shouldReexecuteRequest(final TEHttpRetryException ex) throws TException {
        boolean resendRequest = false;
        // A missing exception or missing settings means no resend, so the caller rethrows.
        if (null == ex || null == m_teHttpSettings) {
            return resendRequest;
        }
        for (HttpRetrySettings setting : m_teHttpSettings.m_httpRetrySettingsList) {
            if (setting.shouldRetry(m_teHttpSettings.m_currentAPICall, m_teHttpSettings.m_currentQuery, ex)) {
                return true;
            }
        }

        // Reached when no setting accepted, which includes an empty retry settings list.
        return resendRequest;
    }
}
//CHECKSTYLE:ON
