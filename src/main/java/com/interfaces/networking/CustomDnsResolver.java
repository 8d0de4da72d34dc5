package com.interfaces.networking;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The interface of a user's DNS resolver class (the DnsResolver connection setting). The class
 * needs a public no-argument constructor, or a public constructor taking one String when the
 * DnsResolverArg setting is given.
 */
public interface CustomDnsResolver
{
    /**
     * Resolves a host name to its addresses.
     *
     * @param hostName The host name.
     * @return The addresses of the host; the first one is used.
     * @throws UnknownHostException If the host cannot be resolved.
     */
    InetAddress[] resolve(String hostName) throws UnknownHostException;
}
