/*
 * Wraps a GetTables response as an operation context, so its operation handle comes from that
 * response and its operation name is fixed to GetTables.
 */
package com.amazon.impala.hivecommon.api;

import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetTablesResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TOperationHandle;

/**
 * Holds the state of a GetTables operation.
 */
public class HiveTableContext extends HiveOperationContext {
    private static final String OPERATION_NAME = "GetTables";

    public TGetTablesResp resp = null;

    /**
     * Constructor.
     */
    public HiveTableContext(HiveJDBCSettings settings, TGetTablesResp response) {
        super(settings);
        resp = response;
        m_settings = settings;
        m_operation = OPERATION_NAME;
    }

    @Override
    public TOperationHandle getOperationHandle() {
        // The handle is read from resp on each call, so assigning resp changes what is returned.
        return resp.getOperationHandle();
    }
}
