package com.amazon.impala.jdbc.common;

/**
 * Holds the proxy settings of a connection.
 */
public class ProxySettings
{
    /**
     * The kind of proxy.
     */
    public enum ProxyType
    {
        /** HTTP proxy (CONNECT tunnel for binary transports). */
        DS_PT_HTTP,

        /** SOCKS proxy. */
        DS_PT_SOCKS
    }

    /**
     * How the driver authenticates to the proxy.
     */
    public enum ProxyAuthentication
    {
        /** No authentication. */
        NONE,

        /** Basic authentication with m_proxyUid and m_proxyPwd. */
        BASIC
    }

    /** Whether a proxy is used. */
    public boolean m_useProxy = false;

    /** The kind of proxy. */
    public ProxyType m_proxyType = ProxyType.DS_PT_HTTP;

    /** Host of the proxy. */
    public String m_proxyHost = null;

    /** Port of the proxy. */
    public int m_proxyPort = 0;

    /** How the driver authenticates to the proxy. */
    public ProxyAuthentication m_proxyAuth = ProxyAuthentication.NONE;

    /** User name for the proxy. */
    public String m_proxyUid = null;

    /** Password for the proxy. */
    public String m_proxyPwd = null;

    /** Comma-separated hosts that bypass the proxy; an entry may start with '*' as a wildcard. */
    public String m_proxyIgnoreList = null;

    /** Whether the server host is in m_proxyIgnoreList. */
    public boolean m_isHostInProxyIgnoreList = false;

    /** Whether requests other than those to the server (e.g. OAuth token requests) skip the proxy. */
    public boolean m_disableProxyForCloudFetch = false;
}
