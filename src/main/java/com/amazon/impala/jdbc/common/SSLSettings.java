package com.amazon.impala.jdbc.common;

/**
 * Holds the TLS settings of one endpoint (the server, or an OAuth token endpoint).
 */
public class SSLSettings
{
    /** Whether TLS is used. */
    public boolean m_enableSSL = false;

    /** Whether self-signed server certificates are accepted. */
    public boolean m_allowSelfSigned = false;

    /** Whether a host name that does not match the certificate is accepted. */
    public boolean m_certNamesMismatch = false;

    /** Whether the host name is checked against the subject alternative names only. */
    public boolean m_hostNameInSAN = false;

    /** Path of the key store, or null. */
    public String m_sslKeyStore = null;

    /** Password of the key store, or null. */
    public String m_sslKeyStorePwd = null;

    /** Type of the key store (JKS when null). */
    public String m_sslKeyStoreType = null;

    /** Security provider of the key store, or null. */
    public String m_sslKeyStoreProvider = null;

    /** Path of the trust store, or null for the JVM default. */
    public String m_sslTrustStore = null;

    /** Password of the trust store, or null. */
    public String m_sslTrustStorePwd = null;

    /** Type of the trust store (JKS when null). */
    public String m_sslTrustStoreType = null;

    /** Security provider of the trust store, or null. */
    public String m_sslTrustStoreProvider = null;
}
