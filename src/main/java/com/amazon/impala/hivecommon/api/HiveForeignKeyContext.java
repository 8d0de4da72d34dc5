/*
 * Wraps a Thrift cross-reference response as an operation context named ForeignKey, so shared
 * operation code can reach the server-side operation through the handle stored in that response.
 */
package com.amazon.impala.hivecommon.api;

import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetCrossReferenceResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TOperationHandle;

public class HiveForeignKeyContext extends HiveOperationContext
{
    private static final String OPERATION_NAME = "ForeignKey";

    public TGetCrossReferenceResp resp = null;

    public HiveForeignKeyContext(HiveJDBCSettings in_settings, TGetCrossReferenceResp in_resp)
    {
        super(in_settings);
        resp = in_resp;
        m_settings = in_settings;
        m_operation = OPERATION_NAME;
    }

    @Override
    public TOperationHandle getOperationHandle()
    {
        // Read from resp on each call, so a null resp given to the constructor fails here, not at
        // construction.
        return resp.getOperationHandle();
    }
}
