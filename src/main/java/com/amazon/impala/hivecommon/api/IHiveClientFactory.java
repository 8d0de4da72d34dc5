package com.amazon.impala.hivecommon.api;

import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.ServiceDiscoveryMode;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * Creates the clients that talk to the server.
 */
public interface IHiveClientFactory
{
    /**
     * Connects to the server described by the settings and opens a session.
     *
     * @param settings the connection settings.
     * @param logger the connection logger.
     * @param warningListener the listener that receives the connection's warnings.
     * @return the connected client.
     * @throws ErrorException if the connection fails.
     */
    IHiveClient<? extends IHiveServerBuffer> createClient(
        HiveJDBCSettings settings,
        ILogger logger,
        IWarningListener warningListener) throws ErrorException;

    /**
     * @return true if the factory can find servers with the given service discovery mode.
     */
    boolean supportServiceDiscoveryMode(ServiceDiscoveryMode mode, ILogger logger);
}
