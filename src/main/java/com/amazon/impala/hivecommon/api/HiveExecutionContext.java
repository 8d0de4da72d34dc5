/*
 * Operation context for an executed statement: it takes its operation handle from the inherited
 * execute response, and it carries a public flag that starts false.
 */
package com.amazon.impala.hivecommon.api;

import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TOperationHandle;

public class HiveExecutionContext extends HiveOperationContext
{
    public boolean m_isLimitZeroQueryParseFailed = false;

    public HiveExecutionContext(HiveJDBCSettings in_settings)
    {
        super(in_settings);
        m_settings = in_settings;
    }

    @Override
    public TOperationHandle getOperationHandle()
    {
        return m_executeResponse.getOperationHandle();
    }
}
