// Part of the stand-in for a HiveServer2-protocol server (Impala), not the real server: the TCLIService RPCs,
// answered by one in-memory H2 database (a connection per session) in the shapes the driver reads.
package com.amazon.impala.stubs;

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
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TDmlResult;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TExecuteStatementReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TExecuteStatementResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchOrientation;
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
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetInfoType;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetInfoValue;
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
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.THandleIdentifier;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TOpenSessionReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TOpenSessionResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TOperationHandle;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TOperationState;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TOperationType;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TProtocolVersion;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TRenewDelegationTokenReq;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TRenewDelegationTokenResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TRowSet;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TSessionHandle;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TStatus;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TStatusCode;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TTypeId;

import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements the generated TCLIService interface on top of H2.
 */
final class StandInService implements TCLIService.Iface {

    private static final AtomicInteger s_databases = new AtomicInteger();

    /** The user that the transport authenticated for the call this thread serves (null: none). */
    static final ThreadLocal<String> s_client = new ThreadLocal<String>();

    private final String m_url;
    private final Connection m_keeper;
    private final TProtocolVersion m_highestProtocol;
    private final String m_version;
    private final long m_delayMs;
    private final String m_user;
    private final String m_password;
    private final ExecutorService m_workers;
    private final Map<UUID, Session> m_sessions = new ConcurrentHashMap<UUID, Session>();
    private final Map<UUID, Operation> m_operations = new ConcurrentHashMap<UUID, Operation>();
    final StandInTokens m_tokens = new StandInTokens();

    /**
     * Creates the service and its H2 database with the schema "default".
     *
     * @param user when not null, OpenSession checks the user name and password it carries.
     */
    StandInService(TProtocolVersion highestProtocol, String version, long delayMs, String user, String password,
        ExecutorService workers) throws SQLException {
        m_highestProtocol = highestProtocol;
        m_version = version;
        m_delayMs = delayMs;
        m_user = user;
        m_password = password;
        m_workers = workers;
        m_url = "jdbc:h2:mem:standin" + s_databases.incrementAndGet()
            + ";DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
        m_keeper = connect();
        try (Statement st = m_keeper.createStatement()) {
            st.execute("CREATE SCHEMA IF NOT EXISTS \"default\"");
        }
    }

    /** Closes every session and drops the database. */
    void close() {
        for (UUID id : new ArrayList<UUID>(m_sessions.keySet())) {
            closeSession(id);
        }
        try (Statement st = m_keeper.createStatement()) {
            st.execute("SHUTDOWN");
        } catch (SQLException e) {
            // The database is gone either way.
        }
    }

    @Override
    public TOpenSessionResp OpenSession(TOpenSessionReq req) {
        TOpenSessionResp resp = new TOpenSessionResp();
        try {
            if (null != m_user && !(m_user.equals(req.getUsername()) && m_password.equals(req.getPassword()))) {
                throw new Refusal("Invalid user name or password", "28000");
            }
            TProtocolVersion asked = req.getClient_protocol();
            TProtocolVersion protocol =
                (asked.getValue() < m_highestProtocol.getValue()) ? asked : m_highestProtocol;
            List<TGetInfoValue> infos = new ArrayList<TGetInfoValue>();
            if (req.isSetGetInfos()) {
                for (TGetInfoType type : req.getGetInfos()) {
                    infos.add(TGetInfoValue.stringValue(info(type)));
                }
            }
            Connection conn = connect();
            try (Statement st = conn.createStatement()) {
                st.execute("SET SCHEMA \"default\"");
            }
            Session session = new Session(conn, protocol, s_client.get());
            if (req.isSetConfiguration()) {
                session.m_options.putAll(req.getConfiguration());
            }
            UUID id = UUID.randomUUID();
            m_sessions.put(id, session);
            resp.setServerProtocolVersion(protocol);
            resp.setSessionHandle(new TSessionHandle(handleId(id)));
            resp.setConfiguration(new HashMap<String, String>(session.m_options));
            if (req.isSetGetInfos()) {
                resp.setGetInfos(infos);
            }
            resp.setStatus(ok());
        } catch (SQLException e) {
            resp.setStatus(new Refusal(e).m_status);
        } catch (Refusal r) {
            resp.setStatus(r.m_status);
        }
        return resp;
    }

    @Override
    public TCloseSessionResp CloseSession(TCloseSessionReq req) {
        TCloseSessionResp resp = new TCloseSessionResp(ok());
        try {
            session(req.getSessionHandle());
            closeSession(id(req.getSessionHandle().getSessionId()));
        } catch (Refusal r) {
            resp.setStatus(r.m_status);
        }
        return resp;
    }

    @Override
    public TGetInfoResp GetInfo(TGetInfoReq req) {
        try {
            session(req.getSessionHandle());
            return new TGetInfoResp(ok(), TGetInfoValue.stringValue(info(req.getInfoType())));
        } catch (Refusal r) {
            return new TGetInfoResp(r.m_status, TGetInfoValue.stringValue(""));
        }
    }

    @Override
    public TExecuteStatementResp ExecuteStatement(TExecuteStatementReq req) {
        TExecuteStatementResp resp = new TExecuteStatementResp();
        try {
            final Operation op = new Operation(session(req.getSessionHandle()), TOperationType.EXECUTE_STATEMENT,
                req.getStatement());
            if (req.isRunAsync()) {
                m_workers.execute(() -> execute(op));
            } else {
                execute(op);
                try {
                    op.m_handle.setHasResultSet(op.checkFinished().m_hasResultSet);
                } catch (Refusal r) {
                    op.close();
                    throw r;
                }
            }
            resp.setOperationHandle(op.m_handle);
            resp.setStatus(ok());
        } catch (Refusal r) {
            resp.setStatus(r.m_status);
        }
        return resp;
    }

    @Override
    public TGetTypeInfoResp GetTypeInfo(TGetTypeInfoReq req) {
        TGetTypeInfoResp resp = new TGetTypeInfoResp(ok());
        try {
            resp.setOperationHandle(metadata(req.getSessionHandle(), TOperationType.GET_TYPE_INFO,
                md -> read(md.getTypeInfo())));
        } catch (Refusal r) {
            resp.setStatus(r.m_status);
        }
        return resp;
    }

    @Override
    public TGetCatalogsResp GetCatalogs(TGetCatalogsReq req) {
        TGetCatalogsResp resp = new TGetCatalogsResp(ok());
        try {
            resp.setOperationHandle(metadata(req.getSessionHandle(), TOperationType.GET_CATALOGS,
                md -> read(md.getCatalogs())));
        } catch (Refusal r) {
            resp.setStatus(r.m_status);
        }
        return resp;
    }

    @Override
    public TGetSchemasResp GetSchemas(final TGetSchemasReq req) {
        TGetSchemasResp resp = new TGetSchemasResp(ok());
        try {
            resp.setOperationHandle(metadata(req.getSessionHandle(), TOperationType.GET_SCHEMAS, md -> {
                StandInResult result = read(md.getSchemas(null, lower(req.getSchemaName())));
                result.dropRows(0, StandInSql.SYSTEM_SCHEMA);
                return result;
            }));
        } catch (Refusal r) {
            resp.setStatus(r.m_status);
        }
        return resp;
    }

    @Override
    public TGetTablesResp GetTables(final TGetTablesReq req) {
        TGetTablesResp resp = new TGetTablesResp(ok());
        try {
            resp.setOperationHandle(metadata(req.getSessionHandle(), TOperationType.GET_TABLES, md -> {
                String[] types = null;
                if (req.isSetTableTypes()) {
                    types = req.getTableTypes().toArray(new String[0]);
                    for (int i = 0; i < types.length; i++) {
                        types[i] = "TABLE".equalsIgnoreCase(types[i]) ? "BASE TABLE" : types[i].toUpperCase();
                    }
                }
                StandInResult result = read(md.getTables(null, lower(req.getSchemaName()),
                    lower(req.getTableName()), types));
                result.dropRows(1, StandInSql.SYSTEM_SCHEMA);
                result.replace(3, "BASE TABLE", "TABLE");
                return result;
            }));
        } catch (Refusal r) {
            resp.setStatus(r.m_status);
        }
        return resp;
    }

    @Override
    public TGetTableTypesResp GetTableTypes(TGetTableTypesReq req) {
        TGetTableTypesResp resp = new TGetTableTypesResp(ok());
        try {
            resp.setOperationHandle(metadata(req.getSessionHandle(), TOperationType.GET_TABLE_TYPES, md -> {
                StandInResult result = read(md.getTableTypes());
                result.replace(0, "BASE TABLE", "TABLE");
                return result;
            }));
        } catch (Refusal r) {
            resp.setStatus(r.m_status);
        }
        return resp;
    }

    @Override
    public TGetColumnsResp GetColumns(final TGetColumnsReq req) {
        TGetColumnsResp resp = new TGetColumnsResp(ok());
        try {
            resp.setOperationHandle(metadata(req.getSessionHandle(), TOperationType.GET_COLUMNS, md -> {
                StandInResult result = read(md.getColumns(null, lower(req.getSchemaName()),
                    lower(req.getTableName()), lower(req.getColumnName())));
                result.dropRows(1, StandInSql.SYSTEM_SCHEMA);
                // TYPE_NAME in the server's unqualified type names, from DATA_TYPE and COLUMN_SIZE.
                for (Object[] row : result.m_rows) {
                    long size = (null == row[6]) ? 0 : ((Number) row[6]).longValue();
                    row[5] = StandInResult.typeName(StandInResult.typeId((Integer) row[4], size), size, 0, false)
                        .toUpperCase();
                }
                return result;
            }));
        } catch (Refusal r) {
            resp.setStatus(r.m_status);
        }
        return resp;
    }

    @Override
    public TGetFunctionsResp GetFunctions(final TGetFunctionsReq req) {
        TGetFunctionsResp resp = new TGetFunctionsResp(ok());
        try {
            resp.setOperationHandle(metadata(req.getSessionHandle(), TOperationType.GET_FUNCTIONS, md -> {
                StandInResult result = StandInSql.functions(md.getConnection(), lower(req.getSchemaName()),
                    lower(req.getFunctionName()));
                result.smallIntsToInts();
                return result;
            }));
        } catch (Refusal r) {
            resp.setStatus(r.m_status);
        }
        return resp;
    }

    @Override
    public TGetPrimaryKeysResp GetPrimaryKeys(final TGetPrimaryKeysReq req) {
        TGetPrimaryKeysResp resp = new TGetPrimaryKeysResp(ok());
        try {
            resp.setOperationHandle(metadata(req.getSessionHandle(), TOperationType.UNKNOWN, md -> {
                StandInResult result = read(md.getPrimaryKeys(null, lower(req.getSchemaName()),
                    lower(req.getTableName())));
                result.smallIntsToInts();
                return result;
            }));
        } catch (Refusal r) {
            resp.setStatus(r.m_status);
        }
        return resp;
    }

    @Override
    public TGetCrossReferenceResp GetCrossReference(final TGetCrossReferenceReq req) {
        TGetCrossReferenceResp resp = new TGetCrossReferenceResp(ok());
        try {
            resp.setOperationHandle(metadata(req.getSessionHandle(), TOperationType.UNKNOWN, md -> {
                StandInResult result = read(md.getCrossReference(null, lower(req.getParentSchemaName()),
                    lower(req.getParentTableName()), null, lower(req.getForeignSchemaName()),
                    lower(req.getForeignTableName())));
                result.smallIntsToInts();
                return result;
            }));
        } catch (Refusal r) {
            resp.setStatus(r.m_status);
        }
        return resp;
    }

    @Override
    public TGetOperationStatusResp GetOperationStatus(TGetOperationStatusReq req) {
        TGetOperationStatusResp resp = new TGetOperationStatusResp(ok());
        try {
            Operation op = operation(req.getOperationHandle());
            synchronized (op) {
                resp.setOperationState(op.m_state);
                resp.setOperationStarted(op.m_started);
                if (0 != op.m_completed) {
                    resp.setOperationCompleted(op.m_completed);
                }
                if (TOperationState.FINISHED_STATE == op.m_state) {
                    resp.setHasResultSet(op.m_result.m_hasResultSet);
                    if (op.m_dml) {
                        resp.setNumModifiedRows(op.m_result.m_updateCount);
                    }
                } else if (TOperationState.ERROR_STATE == op.m_state) {
                    resp.setErrorMessage(op.m_error.getMessage());
                    resp.setSqlState(op.m_error.getSQLState());
                    resp.setErrorCode(op.m_error.getErrorCode());
                }
            }
        } catch (Refusal r) {
            resp.setStatus(r.m_status);
        }
        return resp;
    }

    @Override
    public TCancelOperationResp CancelOperation(TCancelOperationReq req) {
        TCancelOperationResp resp = new TCancelOperationResp(ok());
        try {
            operation(req.getOperationHandle()).cancel();
        } catch (Refusal r) {
            resp.setStatus(r.m_status);
        }
        return resp;
    }

    @Override
    public TCloseOperationResp CloseOperation(TCloseOperationReq req) {
        TCloseOperationResp resp = new TCloseOperationResp(ok());
        try {
            operation(req.getOperationHandle()).close();
        } catch (Refusal r) {
            resp.setStatus(r.m_status);
        }
        return resp;
    }

    @Override
    public TCloseImpalaOperationResp CloseImpalaOperation(TCloseImpalaOperationReq req) {
        TCloseImpalaOperationResp resp = new TCloseImpalaOperationResp(ok());
        try {
            Operation op = operation(req.getOperationHandle());
            synchronized (op) {
                if (TOperationState.FINISHED_STATE == op.m_state && op.m_dml) {
                    resp.setDml_result(new TDmlResult(
                        Collections.singletonMap("", Long.valueOf(op.m_result.m_updateCount))));
                }
            }
            op.close();
        } catch (Refusal r) {
            resp.setStatus(r.m_status);
        }
        return resp;
    }

    @Override
    public TGetResultSetMetadataResp GetResultSetMetadata(TGetResultSetMetadataReq req) {
        TGetResultSetMetadataResp resp = new TGetResultSetMetadataResp(ok());
        try {
            Operation op = operation(req.getOperationHandle());
            op.awaitDone();
            resp.setSchema(op.checkFinished().toSchema());
        } catch (Refusal r) {
            resp.setStatus(r.m_status);
        }
        return resp;
    }

    @Override
    public TFetchResultsResp FetchResults(TFetchResultsReq req) {
        TFetchResultsResp resp = new TFetchResultsResp(ok());
        try {
            Operation op = operation(req.getOperationHandle());
            // FETCH_FIRST rewinds the cursor to row 0 whenever it is asked for, with no
            // precondition; Impala accepts a restarted fetch only when query result caching is
            // enabled for the query, and otherwise answers with an error status.
            boolean first = TFetchOrientation.FETCH_FIRST == req.getOrientation();
            int max = (int) Math.min(Integer.MAX_VALUE, Math.max(0, req.getMaxRows()));
            if (1 == req.getFetchType()) {
                resp.setResults(op.fetchLog(first, max));
                resp.setHasMoreRows(false);
            } else {
                op.awaitDone();
                synchronized (op) {
                    StandInResult result = op.checkFinished();
                    if (first) {
                        op.m_cursor = 0;
                    }
                    resp.setResults(result.toRowSet(op.m_cursor, max, op.m_session.isColumnar()));
                    op.m_cursor = Math.min(result.m_rows.size(), op.m_cursor + max);
                    resp.setHasMoreRows(op.m_cursor < result.m_rows.size());
                }
            }
        } catch (Refusal r) {
            resp.setStatus(r.m_status);
        }
        return resp;
    }

    @Override
    public TGetDelegationTokenResp GetDelegationToken(TGetDelegationTokenReq req) {
        TGetDelegationTokenResp resp = new TGetDelegationTokenResp(ok());
        try {
            session(req.getSessionHandle());
            resp.setDelegationToken(m_tokens.issue(req.getOwner(), req.getRenewer()));
        } catch (Refusal r) {
            resp.setStatus(r.m_status);
        }
        return resp;
    }

    @Override
    public TCancelDelegationTokenResp CancelDelegationToken(TCancelDelegationTokenReq req) {
        TCancelDelegationTokenResp resp = new TCancelDelegationTokenResp(ok());
        try {
            session(req.getSessionHandle());
            if (!m_tokens.cancel(req.getDelegationToken())) {
                throw new Refusal("Invalid delegation token", "HY000");
            }
        } catch (Refusal r) {
            resp.setStatus(r.m_status);
        }
        return resp;
    }

    @Override
    public TRenewDelegationTokenResp RenewDelegationToken(TRenewDelegationTokenReq req) {
        TRenewDelegationTokenResp resp = new TRenewDelegationTokenResp(ok());
        try {
            session(req.getSessionHandle());
            if (!m_tokens.renew(req.getDelegationToken())) {
                throw new Refusal("Invalid delegation token", "HY000");
            }
        } catch (Refusal r) {
            resp.setStatus(r.m_status);
        }
        return resp;
    }

    /** Runs a statement after the delay; the dialect's own statements go to the mapping, the rest to H2. */
    private void execute(Operation op) {
        Session session = op.m_session;
        try {
            // With a positive delay, every statement first waits up to m_delayMs before it runs,
            // unlike the real server, which has no such fixed wait; a cancel or close during the
            // wait releases the latch, and the statement is then never run.
            if (0 < m_delayMs && op.m_done.await(m_delayMs, TimeUnit.MILLISECONDS)) {
                return;
            }
            StandInResult result = StandInSql.runDialect(session.m_conn, session.m_options, op.m_sql);
            if (null == result) {
                Statement st = session.m_conn.createStatement();
                try {
                    if (!op.running(st)) {
                        return;
                    }
                    result = st.execute(StandInSql.toH2(op.m_sql))
                        ? StandInResult.read(st.getResultSet()) : StandInResult.noRows(st.getUpdateCount());
                } finally {
                    st.close();
                }
            }
            op.finish(result, StandInSql.isDml(op.m_sql) && !result.m_hasResultSet);
        } catch (SQLException e) {
            op.fail(e);
        } catch (InterruptedException e) {
            op.fail(new SQLException("Interrupted", "HY008"));
        } catch (RuntimeException e) {
            op.fail(new SQLException(e.toString(), "HY000", e));
        }
    }

    /** Answers a metadata call at once from H2's catalog. */
    private TOperationHandle metadata(TSessionHandle handle, TOperationType type, Lookup lookup) throws Refusal {
        Session session = session(handle);
        Operation op = new Operation(session, type, type.name());
        try {
            op.finish(lookup.run(session.m_conn.getMetaData()), false);
        } catch (SQLException e) {
            op.close();
            throw new Refusal(e);
        }
        return op.m_handle;
    }

    private static StandInResult read(ResultSet rs) throws SQLException {
        try {
            return StandInResult.read(rs);
        } finally {
            rs.close();
        }
    }

    private static String lower(String name) {
        return (null == name) ? null : name.toLowerCase();
    }

    private String info(TGetInfoType type) throws Refusal {
        switch (type) {
            case CLI_DBMS_NAME:
            case CLI_SERVER_NAME:
                return "Impala";
            case CLI_DBMS_VER:
                return m_version;
            default:
                throw new Refusal("Unsupported info type: " + type, "HY096");
        }
    }

    private Connection connect() throws SQLException {
        return new org.h2.Driver().connect(m_url, new Properties());
    }

    private void closeSession(UUID id) {
        Session session = m_sessions.remove(id);
        if (null == session) {
            return;
        }
        for (Operation op : new ArrayList<Operation>(m_operations.values())) {
            if (op.m_session == session) {
                op.close();
            }
        }
        try {
            session.m_conn.close();
        } catch (SQLException e) {
            // Closed either way.
        }
    }

    private Session session(TSessionHandle handle) throws Refusal {
        UUID id = id(handle.getSessionId());
        Session session = m_sessions.get(id);
        if (null == session) {
            throw new Refusal("Invalid session id: " + id, "HY000");
        }
        return session;
    }

    private Operation operation(TOperationHandle handle) throws Refusal {
        UUID id = id(handle.getOperationId());
        Operation op = m_operations.get(id);
        if (null == op) {
            throw new Refusal("Invalid query handle: " + id, "HY000");
        }
        return op;
    }

    private static THandleIdentifier handleId(UUID id) {
        ByteBuffer guid = ByteBuffer.allocate(16);
        guid.putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits()).flip();
        UUID secret = UUID.randomUUID();
        ByteBuffer secretBytes = ByteBuffer.allocate(16);
        secretBytes.putLong(secret.getMostSignificantBits()).putLong(secret.getLeastSignificantBits()).flip();
        return new THandleIdentifier(guid, secretBytes);
    }

    private static UUID id(THandleIdentifier handle) {
        ByteBuffer guid = ByteBuffer.wrap(handle.getGuid());
        return new UUID(guid.getLong(), guid.getLong());
    }

    private static TStatus ok() {
        return new TStatus(TStatusCode.SUCCESS_STATUS);
    }

    /** A metadata lookup on H2's catalog. */
    private interface Lookup {
        StandInResult run(DatabaseMetaData md) throws SQLException;
    }

    /** An RPC answered with an error status. */
    private static final class Refusal extends Exception {
        private static final long serialVersionUID = 1L;

        final TStatus m_status = new TStatus(TStatusCode.ERROR_STATUS);

        Refusal(String message, String sqlState) {
            super(message);
            m_status.setErrorMessage(message);
            m_status.setSqlState(sqlState);
        }

        Refusal(SQLException e) {
            this(e.getMessage(), e.getSQLState());
            m_status.setErrorCode(e.getErrorCode());
        }
    }

    /** A session: its H2 connection, protocol version, query options and the user the transport authenticated. */
    private static final class Session {
        final Connection m_conn;
        final TProtocolVersion m_protocol;
        final Map<String, String> m_options = new ConcurrentHashMap<String, String>();
        final String m_user;

        Session(Connection conn, TProtocolVersion protocol, String user) {
            m_conn = conn;
            m_protocol = protocol;
            m_user = user;
        }

        boolean isColumnar() {
            return m_protocol.getValue() >= TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V6.getValue();
        }
    }

    /** An operation: a statement or metadata call, its state, result, log and fetch position. */
    private final class Operation {
        final UUID m_id = UUID.randomUUID();
        final Session m_session;
        final String m_sql;
        final TOperationHandle m_handle;
        final CountDownLatch m_done = new CountDownLatch(1);
        final List<String> m_log = new ArrayList<String>();
        final long m_started = System.currentTimeMillis();
        TOperationState m_state = TOperationState.RUNNING_STATE;
        StandInResult m_result;
        SQLException m_error;
        Statement m_statement;
        boolean m_dml;
        long m_completed;
        int m_cursor;
        int m_logCursor;

        Operation(Session session, TOperationType type, String sql) {
            m_session = session;
            m_sql = sql;
            m_handle = new TOperationHandle(handleId(m_id), type, true);
            m_log.add("Query submitted" + ((null == session.m_user) ? "" : " by " + session.m_user) + ": " + sql);
            m_operations.put(m_id, this);
        }

        /** Records the H2 statement that runs; false when the operation was cancelled or closed meanwhile. */
        synchronized boolean running(Statement st) {
            m_statement = st;
            return TOperationState.RUNNING_STATE == m_state;
        }

        synchronized void finish(StandInResult result, boolean dml) {
            if (TOperationState.RUNNING_STATE == m_state) {
                m_result = result;
                m_dml = dml;
                m_log.add(result.m_hasResultSet ? "Query finished: " + result.m_rows.size() + " row(s)"
                    : "Query finished: " + Math.max(0, result.m_updateCount) + " row(s) modified");
                end(TOperationState.FINISHED_STATE);
            }
        }

        synchronized void fail(SQLException e) {
            if (TOperationState.RUNNING_STATE == m_state) {
                m_error = e;
                m_log.add("Query failed: " + e.getMessage());
                end(TOperationState.ERROR_STATE);
            }
        }

        /** Cancels a running statement, H2 included. */
        synchronized void cancel() {
            if (TOperationState.RUNNING_STATE == m_state) {
                if (null != m_statement) {
                    try {
                        m_statement.cancel();
                    } catch (SQLException e) {
                        // Cancelled as far as the client is concerned.
                    }
                }
                m_log.add("Query cancelled");
                end(TOperationState.CANCELED_STATE);
            }
        }

        void close() {
            cancel();
            synchronized (this) {
                m_state = TOperationState.CLOSED_STATE;
            }
            m_operations.remove(m_id);
        }

        private void end(TOperationState state) {
            m_state = state;
            m_completed = System.currentTimeMillis();
            m_done.countDown();
        }

        void awaitDone() throws Refusal {
            try {
                m_done.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new Refusal("Interrupted", "HY008");
            }
        }

        /** The result of a finished operation; an error status for a failed or cancelled one. */
        synchronized StandInResult checkFinished() throws Refusal {
            if (TOperationState.ERROR_STATE == m_state) {
                throw new Refusal(m_error);
            }
            if (TOperationState.FINISHED_STATE != m_state) {
                throw new Refusal("Query was cancelled or closed", "HY008");
            }
            return m_result;
        }

        /** The log lines from the start or from the last ones handed out; at most max lines, all for 0. */
        synchronized TRowSet fetchLog(boolean first, int max) {
            StandInResult lines = new StandInResult();
            lines.addColumn("log", TTypeId.STRING_TYPE, Integer.MAX_VALUE, 0);
            int from = first ? 0 : m_logCursor;
            for (String line : m_log.subList(from, (0 == max) ? m_log.size() : Math.min(m_log.size(), from + max))) {
                lines.m_rows.add(new Object[] { line });
            }
            m_logCursor = from + lines.m_rows.size();
            return lines.toRowSet(0, lines.m_rows.size(), m_session.isColumnar());
        }
    }
}
