package com.amazon.impala.jdbc.common;

/**
 * Parameters of a TLS transport: key store, trust store and the certificate checks to relax.
 */
public class SSLTransportParameters
{
    private String m_keyStore;
    private String m_keyStorePassword;
    private String m_keyStoreType;
    private String m_keyStoreProvider;

    private String m_trustStore;
    private String m_trustStorePassword;
    private String m_trustStoreType;
    private String m_trustStoreProvider;

    private boolean m_requireClientAuth = false;
    private boolean m_allowSelfSigned = false;
    private boolean m_certNamesMismatch = false;
    private boolean m_hostNameInSAN = false;

    /**
     * Sets the key store.
     *
     * @param keyStore        Path of the key store.
     * @param password        Password of the key store.
     * @param keyManagerType  Key manager algorithm; the default one is used.
     * @param keyStoreType    Key store type, or null for the default.
     * @param provider        Security provider, or null.
     */
    public void setKeyStore(
        String keyStore,
        String password,
        String keyManagerType,
        String keyStoreType,
        String provider)
    {
        m_keyStore = keyStore;
        m_keyStorePassword = password;
        m_keyStoreType = keyStoreType;
        m_keyStoreProvider = provider;
    }

    /**
     * Sets the trust store.
     *
     * @param trustStore        Path of the trust store.
     * @param password          Password of the trust store.
     * @param trustManagerType  Trust manager algorithm; the default one is used.
     * @param trustStoreType    Trust store type, or null for the default.
     * @param provider          Security provider, or null.
     */
    public void setTrustStore(
        String trustStore,
        String password,
        String trustManagerType,
        String trustStoreType,
        String provider)
    {
        m_trustStore = trustStore;
        m_trustStorePassword = password;
        m_trustStoreType = trustStoreType;
        m_trustStoreProvider = provider;
    }

    /** Sets whether the client must authenticate with a certificate. */
    public void requireClientAuth(boolean requireClientAuth)
    {
        m_requireClientAuth = requireClientAuth;
    }

    /** Sets whether self-signed server certificates are accepted. */
    public void allowSelfSigned(boolean allowSelfSigned)
    {
        m_allowSelfSigned = allowSelfSigned;
    }

    /** Sets whether a host name that does not match the certificate is accepted. */
    public void certNamesMismatch(boolean certNamesMismatch)
    {
        m_certNamesMismatch = certNamesMismatch;
    }

    /** Sets whether the host name is checked against the subject alternative names only. */
    public void hostNameInSAN(boolean hostNameInSAN)
    {
        m_hostNameInSAN = hostNameInSAN;
    }

    /** @return the key store path, or null. */
    public String getKeyStore()
    {
        return m_keyStore;
    }

    /** @return the key store password, or null. */
    public String getKeyStorePassword()
    {
        return m_keyStorePassword;
    }

    /** @return the key store type, or null. */
    public String getKeyStoreType()
    {
        return m_keyStoreType;
    }

    /** @return the key store provider, or null. */
    public String getKeyStoreProvider()
    {
        return m_keyStoreProvider;
    }

    /** @return the trust store path, or null. */
    public String getTrustStore()
    {
        return m_trustStore;
    }

    /** @return the trust store password, or null. */
    public String getTrustStorePassword()
    {
        return m_trustStorePassword;
    }

    /** @return the trust store type, or null. */
    public String getTrustStoreType()
    {
        return m_trustStoreType;
    }

    /** @return the trust store provider, or null. */
    public String getTrustStoreProvider()
    {
        return m_trustStoreProvider;
    }

    /** @return whether the client must authenticate with a certificate. */
    public boolean isClientAuthRequired()
    {
        return m_requireClientAuth;
    }

    /** @return whether self-signed server certificates are accepted. */
    public boolean isAllowSelfSigned()
    {
        return m_allowSelfSigned;
    }

    /** @return whether a host name that does not match the certificate is accepted. */
    public boolean isCertNamesMismatch()
    {
        return m_certNamesMismatch;
    }

    /** @return whether the host name is checked against the subject alternative names only. */
    public boolean isHostNameInSAN()
    {
        return m_hostNameInSAN;
    }
}
