/*
 * Wraps a Thrift GetFunctions response as an operation context named GetFunctions, giving shared
 * operation code the handle carried in that response.
 */
package com.amazon.impala.hivecommon.api;

import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetFunctionsResp;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TOperationHandle;

public class HiveFunctionContext extends HiveOperationContext
{
    private static final String OPERATION_NAME = "GetFunctions";

    public TGetFunctionsResp resp = null;

    public HiveFunctionContext(HiveJDBCSettings in_settings, TGetFunctionsResp in_resp)
    {
        super(in_settings);
        resp = in_resp;
        m_settings = in_settings;
        m_operation = OPERATION_NAME;
    }

    @Override
    public TOperationHandle getOperationHandle()
    {
        // Read from resp at call time, so a null resp passed in fails only when the handle is
        // asked for.
        return resp.getOperationHandle();
    }
}
