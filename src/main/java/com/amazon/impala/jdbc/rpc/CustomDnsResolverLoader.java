/*
 * Turns connection settings into a DnsResolver and resolves host names through it. getDnsResolver
 * loads the configured class by name and checks that it implements CustomDnsResolver. It then
 * builds that class with a no-argument or single String constructor and wraps either the instance
 * or null in an InternalDnsResolver. getResolvedHost asks that resolver for a host's addresses and
 * returns the first one as a textual IP, keeping the original name when nothing comes back.
 */
package com.amazon.impala.jdbc.rpc;

import com.amazon.impala.jdbc.common.CustomNetworkHooksSettings;
import com.amazon.impala.jdbc.core.DSDriver;
import com.amazon.impala.jdbc.exceptions.CommonJDBCMessageKey;
import com.amazon.impala.jdbc.utils.rpc.CustomNetworkHooks;
import com.amazon.impala.jdbc42.internal.apache.http.conn.DnsResolver;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;
import com.interfaces.networking.CustomDnsResolver;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The custom dns resolver loader class
 */
public class CustomDnsResolverLoader extends CustomNetworkHooks {
    /**
     * create dns resolver object.Where there is no custom dns specified by the
     * user, the default dns resolver is the system default dns resolver
     * 
     * @param settings, custom network hooks settings
     * @param customLogger,ILogger
     * @throws ErrorException
     */
    public static DnsResolver getDnsResolver(CustomNetworkHooksSettings settings, ILogger customLogger)
            throws ErrorException {
        LogUtilities.logFunctionEntrance(customLogger, settings);

        CustomDnsResolver customDnsResolver = null;

        // With no class name configured, a null custom resolver is passed on, and the wrapper then
        // uses the system default resolver.
        if (null == settings.m_dnsResolver) {
            customDnsResolver = null;
        } else {
            Class<? extends CustomDnsResolver> customDnsResolverClass = null;
            try {
                // Loading fails here both when the class is missing and when asSubclass rejects a
                // class that does not implement CustomDnsResolver; either case becomes
                // CONN_INVALID_CUSTOM_CLASS with the original exception kept as the cause.
                customDnsResolverClass = Class.forName(settings.m_dnsResolver)
                        .asSubclass(CustomDnsResolver.class);
            } catch (Exception e) {
                ErrorException ex = DSDriver.s_CommonMessages
                        .createGeneralException(CommonJDBCMessageKey.CONN_INVALID_CUSTOM_CLASS.name(), new String[] {
                                settings.m_dnsResolver, e.getClass().getName() });
                ex.initCause(e);
                throw ex;
            }
            // instantiate the custom class
            // with an argument if provided
            try {
                // The argument decides the constructor: null needs a public no-argument one,
                // otherwise a public constructor taking one String; a missing constructor or one
                // that throws is reported as CONN_INVALID_METHOD.
                if (null == settings.m_dnsResolverArg) {
                    customDnsResolver = customDnsResolverClass.getConstructor().newInstance();
                } else {
                    customDnsResolver = customDnsResolverClass.getConstructor(String.class)
                            .newInstance(settings.m_dnsResolverArg);
                }
            } catch (Exception e) {
                ErrorException ex = DSDriver.s_CommonMessages.createGeneralException(
                        CommonJDBCMessageKey.CONN_INVALID_METHOD.name(),
                        new String[] { settings.m_dnsResolver, e.getClass().getName(), settings.m_dnsResolverArg });
                ex.initCause(e);
                throw ex;
            }
        }
        return new InternalDnsResolver(customDnsResolver);
    }

    /**
     * get resolved host
     * 
     * @param dnsResolver
     * @param hostname
     * @param customLogger
     * @throws ErrorException
     */
    public static String getResolvedHost(DnsResolver dnsResolver, String hostname, ILogger customLogger)
            throws ErrorException {
        LogUtilities.logFunctionEntrance(customLogger, dnsResolver, hostname);

        // Starts as the input, so an empty lookup falls back to returning the unresolved name.
        String resolvedHost = hostname;
        try {
            InetAddress[] resolvedAddresses = dnsResolver.resolve(hostname);
            if ((null != resolvedAddresses) && (resolvedAddresses.length > 0)) {
                // Only the first address is used; for example, a lookup that returns two addresses
                // yields the text form of the first, such as a dotted IPv4 string.
                resolvedHost = resolvedAddresses[0].getHostAddress();
            } else {
                String message = "resolved host is null or has zero elements in it.";
                String messageKey = CommonJDBCMessageKey.CONN_UNKNOWN_HOST_EXCEPTION.name();
                ErrorException ex = DSDriver.s_CommonMessages.createGeneralException(messageKey,
                        new String[] { hostname, dnsResolver.getClass().getName(), message });
                // only a warning here; the unresolved hostname is returned
                LogUtilities.logWarning(ex, customLogger);
            }
        } catch (UnknownHostException uhe) {
            // Unlike an empty result, a lookup failure is fatal and is reported with the host, the
            // resolver class and the lookup message.
            ErrorException ex = DSDriver.s_CommonMessages.createGeneralException(
                    CommonJDBCMessageKey.CONN_UNKNOWN_HOST_EXCEPTION.name(),
                    new String[] { hostname, dnsResolver.getClass().getName(), uhe.getMessage() });
            throw ex;
        }

        return resolvedHost;
    }
}
