/*
 * Wraps a primary-key metadata response so the shared operation-context code can reach its
 * operation handle, and names the operation "PrimaryKey" for error messages.
 */
package com.amazon.impala.hivecommon.api;

import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetPrimaryKeysResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TOperationHandle;

public class HivePrimaryKeyContext extends HiveOperationContext {
    private static final String OPERATION_NAME = "PrimaryKey";

    public TGetPrimaryKeysResp resp = null;

    public HivePrimaryKeyContext(
            final HiveJDBCSettings settings,
            final TGetPrimaryKeysResp newResp) {
        super(settings);

        resp = newResp;
        m_settings = settings;
        m_operation = OPERATION_NAME;
    }

    @Override
    public TOperationHandle getOperationHandle() {
        // The handle comes straight from the stored response, so resp must be non-null before this
        // is called, or it throws NullPointerException.
        return resp.getOperationHandle();
    }
}
