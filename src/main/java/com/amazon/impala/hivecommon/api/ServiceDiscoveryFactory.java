/*
 * Builds an HS2Client over a binary Thrift protocol, either from a transport to the configured
 * host and port or by walking the servers that a subclass hands out through getNextServer until
 * one connects. createClient chooses the path from the service discovery mode;
 * createTransportFromServers rewrites the host, port and possibly the Kerberos host FQDN in the
 * settings for each attempt, so afterwards they describe the last server tried. Each failed server
 * is wrapped, stored in m_cacheExp and posted as a warning, and throwUnableToDiscoverServersError
 * attaches that stored error as the cause when no server could be used.
 */
package com.amazon.impala.hivecommon.api;

import com.amazon.impala.dsi.core.impl.DSIDriverSingleton;
import com.amazon.impala.hivecommon.AuthMech;
import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.ServiceDiscoveryMode;
import com.amazon.impala.hivecommon.core.CoreUtils;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCExceptionUtils;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TBinaryProtocol;
import com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TProtocol;
import com.amazon.impala.jdbc42.internal.apache.thrift.transport.TTransport;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.WarningCode;
import com.amazon.impala.support.exceptions.ErrorException;

public abstract class ServiceDiscoveryFactory extends HiveServer2ClientFactory
{
    /**
     * Splits a discovered address such as "node1:10000" into host and port.
     */
    protected static final String HOST_PORT_SEPARATOR = ":";
    /**
     * Last per-server connection failure; it is kept on the factory and is not cleared here, so it
     * outlives a single createClient call.
     */
    protected ErrorException m_cacheExp;

    @Override
    public IHiveClient<?> createClient(
        HiveJDBCSettings settings,
        ILogger      logger,
        IWarningListener warningListener)
        throws ErrorException {
        LogUtilities.logFunctionEntrance(logger,settings,logger,warningListener);
        // Declared outside the try so the catch block can close a transport that was opened before
        // a later step failed.
        TTransport transport = null;
        IHiveClient<?> ret = null;
        try {
            if (ServiceDiscoveryMode.NO_SERVICE_DISCOVERY == settings.m_serviceDiscoveryMode)
            {
                transport = createTransport(settings, warningListener.getMessageSource(), warningListener.getLocale(),logger);
            }
            else
            {
                transport = createTransportFromServers(settings, transport, logger, warningListener);
                // A null transport here means getNextServer ran out of addresses without any
                // connection succeeding.
                if (null == transport)
                {
                    throwUnableToDiscoverServersError(settings.m_serviceDiscoveryMode);
                }
            }

            final TProtocol protocol = new TBinaryProtocol(transport);

            ret = new HS2Client(settings, protocol, logger, warningListener);

        } catch( ErrorException e ) {
            // Closes the opened transport when a later step, such as building the HS2Client,
            // throws, so the socket is not left open.
            if( null != transport ) {
                transport.close();
            }
            throw e;
        }

        return ret;
    }

    @Override
    public abstract boolean supportServiceDiscoveryMode(ServiceDiscoveryMode serviceDiscoveryMode, ILogger logger);

    protected TTransport createTransportFromServers(HiveJDBCSettings settings, TTransport transport, ILogger logger,
        IWarningListener warningListener) throws ErrorException {
        LogUtilities.logFunctionEntrance(logger,settings,transport,logger, warningListener);
        // Try each discovered server until a transport is created.
        String serverAddress = null;
        // Captured once before the loop because settings.m_krbHostFQDN is overwritten below;
        // re-reading it would lose the "_HOST" placeholder after the first server.
        final String krbHostFQDN = settings.m_krbHostFQDN;
        // Leaves only when getNextServer returns null or a transport is created, so a subclass
        // that never returns null keeps this loop running while servers keep failing.
        while(true) {
            try {
                serverAddress = getNextServer(settings, logger);
                if( null == serverAddress ) {
                    break;
                }

                // For "node1:10000" this gives host "node1" and port 10000; an address without a
                // port or with a non-numeric one throws here and is handled like any failed
                // connection.
                final String[] serverAddressSyntax = serverAddress.split(HOST_PORT_SEPARATOR);
                settings.m_host = serverAddressSyntax[0];
                settings.m_port = Integer.parseInt(serverAddressSyntax[1]);

                // With Kerberos, the "_HOST" placeholder is replaced by the host of the server
                // currently being tried.
                if (AuthMech.SASL_KERBEROS == settings.m_authMech && krbHostFQDN.equals("_HOST")) {
                    settings.m_krbHostFQDN = settings.m_host;
                }

                LogUtilities.logInfo("Trying to connect to : " + settings.m_host + " on port: "
                    + settings.m_port, logger);
                transport = createTransport(settings, warningListener.getMessageSource(), warningListener.getLocale(),logger);
            } catch (Exception e) {

                // Loads the localized text so e.getMessage() has readable content when embedded in
                // the wrapping exception.
                if(e instanceof ErrorException) {
                    ((ErrorException) e).loadMessage(DSIDriverSingleton.getInstance().getMessageSource(), DSIDriverSingleton.getInstance().getLocale());
                }

                ErrorException wrapException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.CONN_DYNAMIC_DISCOVERY_CONNECTION_ERROR
                                                    .name(),
                            new String[] {
                                String.valueOf(settings.m_serviceDiscoveryMode),
                                serverAddress,
                                e.getMessage()
                            });
                wrapException.initCause(e);
                // Remembered so a later failure path can rethrow it or report it as the cause.
                m_cacheExp = wrapException;
                LogUtilities.logDebug("Unable to connect to server : " + serverAddress, logger);
                logExceptionAndPostWarning(wrapException, logger, warningListener,settings.m_suppressWarningsAsDebugLog);
            }

            // Because the loop exits on the first success, a non-null transport here always comes
            // from this iteration.
            if (null != transport) {
                LogUtilities.logDebug("Connected to server: " + serverAddress, logger);
                break;
            }
        } // end while
        // In ZooKeeper testing mode this method always throws: the cached connection error when
        // nothing connected, otherwise an emulation error naming the last host and port.
        if (settings.m_zookeeperSettings.m_zkTestingEnabled) {
            // In testing mode this always fails: rethrow the cached error if no
            // transport was created, otherwise report the emulation error.
            if (transport == null && m_cacheExp != null) {
                throw m_cacheExp;
            } else {
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.ZOOKEEPER_EMULATION_ERROR
                        .name(),
                    new String[] {
                        settings.m_host, String.valueOf(settings.m_port)
                    });
            }
        } else {
            return transport;
        }
    }

    /**
     * Returns the next "host:port" address to try, or null when there are no more.
     */
    protected abstract String getNextServer(HiveJDBCSettings settings, ILogger logger);

    protected void logExceptionAndPostWarning(ErrorException e, ILogger logger,
        IWarningListener warningListener, boolean suppressWarningsAsDebugLog)
        {
            LogUtilities.logFunctionEntrance(logger,e,logger,warningListener);
            // The localized message becomes the warning text, and the exception is also written to
            // the log.
            String msg = e.getLocalizedMessage();
            CoreUtils.postWarning(e, warningListener, WarningCode.GENERAL_WARNING,
                101, msg, logger, suppressWarningsAsDebugLog
                );
                HiveJDBCExceptionUtils.logException(e, logger);
        }

    protected void throwUnableToDiscoverServersError(ServiceDiscoveryMode serviceDiscoveryMode)
        throws ErrorException {
            ErrorException wrapException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.CONN_DYNAMIC_DISCOVERY_NO_SERVERS
                    .name(),
                new String[] {
                    String.valueOf(serviceDiscoveryMode)
                });
            // Chains the last per-server failure so the no-servers error shows why the final
            // attempt failed.
            if( null != m_cacheExp ) {
                m_cacheExp.loadMessage(DSIDriverSingleton.getInstance().getMessageSource(), DSIDriverSingleton.getInstance().getLocale());
                wrapException.initCause(m_cacheExp);
            }
            throw wrapException;
        }
}
