/*
 * Wraps a get-schemas metadata response so the shared operation-context code can reach its
 * operation handle, and names the operation "GetSchemas" for error messages.
 */
package com.amazon.impala.hivecommon.api;

import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetSchemasResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TOperationHandle;

public class HiveSchemaContext extends HiveOperationContext {
    private static final String OPERATION_NAME = "GetSchemas";

    public TGetSchemasResp resp = null;

    public HiveSchemaContext(
            final HiveJDBCSettings settings,
            final TGetSchemasResp newResp) {
        super(settings);

        resp = newResp;
        m_settings = settings;
        m_operation = OPERATION_NAME;
    }

    @Override
    public TOperationHandle getOperationHandle() {
        // The handle is read from resp on each call, so replacing resp later changes which
        // operation this context refers to.
        return resp.getOperationHandle();
    }
}
