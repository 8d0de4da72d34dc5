package com.amazon.impala.impala.core;

import com.amazon.impala.hivecommon.IServerVersionUtils;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonConnection;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * The connection to an Impala server.
 */
public class ImpalaJDBCDSIConnection extends HiveJDBCCommonConnection
{
    /** The session configuration key that names the user a query runs as. */
    private static final String IMPALA_DELEGATION_UID_KEY = "impala.doas.user";

    /**
     * Constructor.
     *
     * @param environment the parent environment.
     * @throws ErrorException if the connection cannot be created.
     */
    public ImpalaJDBCDSIConnection(ImpalaJDBCEnvironment environment) throws ErrorException
    {
        super(environment);
    }

    @Override
    protected IServerVersionUtils createServerVersionUtils()
    {
        return new ImpalaJDBCServerVersionUtils();
    }

    @Override
    protected String getDelegationUIDPropertyKey()
    {
        return IMPALA_DELEGATION_UID_KEY;
    }
}
