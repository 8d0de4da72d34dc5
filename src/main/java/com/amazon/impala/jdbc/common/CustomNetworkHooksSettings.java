package com.amazon.impala.jdbc.common;

/**
 * Holds the user's custom network hooks: a DNS resolver class and a socket factory class.
 */
public class CustomNetworkHooksSettings
{
    /** Class name of the custom DNS resolver, or null for the system resolver. */
    public String m_dnsResolver = null;

    /** String argument for the DNS resolver's constructor, or null for the no-argument one. */
    public String m_dnsResolverArg = null;

    /** Class name of the custom javax.net.SocketFactory, or null. */
    public String m_socketFactory = null;

    /** String argument for the socket factory's constructor, or null for the no-argument one. */
    public String m_socketFactoryArg = null;

    /** The server host after resolution through the DNS resolver. */
    public String m_resolvedHost = null;
}
