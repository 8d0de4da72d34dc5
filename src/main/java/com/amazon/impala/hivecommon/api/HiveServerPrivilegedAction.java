package com.amazon.impala.hivecommon.api;

import com.amazon.impala.hivecommon.HiveCommonJDBC;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.amazon.impala.jdbc42.internal.apache.thrift.transport.TSaslClientTransport;
import com.amazon.impala.jdbc42.internal.apache.thrift.transport.TSocket;
import com.amazon.impala.jdbc42.internal.apache.thrift.transport.TTransport;
import com.amazon.impala.support.IMessageSource;
import com.amazon.impala.support.exceptions.ErrorException;

import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;

import org.ietf.jgss.GSSCredential;

/**
 * Opens the SASL GSSAPI (Kerberos) transport over a socket; run inside Subject.doAs so that the subject's
 * Kerberos credentials are used.
 *
 * @param <T> the transport type.
 */
public class HiveServerPrivilegedAction<T extends TTransport> implements PrivilegedExceptionAction<T>
{
    private T m_transKerberos;
    private final TTransport m_socket;
    private final String m_serviceName;
    private final String m_hostFQDN;
    private final String m_realm;
    private final IMessageSource m_messageSource;
    private final Locale m_locale;
    private final GSSCredential m_credential;

    /**
     * Constructor.
     *
     * @param transport a Kerberos transport already made, or null to make one over the socket.
     * @param socket the socket transport to the server.
     * @param serviceName the Kerberos service name of the server.
     * @param hostFQDN the fully qualified host name of the server in its principal.
     * @param realm the Kerberos realm of the server's principal, or null to take it from the Kerberos configuration.
     * @param messageSource the message source for errors.
     * @param locale the locale for errors.
     * @param credential the user's GSS credential, or null to use the subject's.
     */
    public HiveServerPrivilegedAction(T transport, TTransport socket, String serviceName, String hostFQDN,
        String realm, IMessageSource messageSource, Locale locale, GSSCredential credential)
    {
        m_transKerberos = transport;
        m_socket = socket;
        m_serviceName = serviceName;
        m_hostFQDN = hostFQDN;
        m_realm = realm;
        m_messageSource = messageSource;
        m_locale = locale;
        m_credential = credential;
    }

    /**
     * Makes (if needed) and opens the Kerberos transport.
     *
     * @return the open transport.
     * @throws ErrorException if the authentication fails.
     */
    @Override
    @SuppressWarnings("unchecked")
    public T run() throws ErrorException
    {
        try
        {
            if (null == m_transKerberos)
            {
                Map<String, Object> props = new HashMap<String, Object>();
                props.put(Sasl.QOP, "auth");
                props.put(Sasl.SERVER_AUTH, "true");
                if (null != m_credential)
                {
                    props.put(Sasl.CREDENTIALS, m_credential);
                }
                String host = m_hostFQDN;
                if (HiveCommonJDBC.FQDN_HOST_PLACEHOLDER.equalsIgnoreCase(host))
                {
                    host = ((TSocket) m_socket).getSocket().getInetAddress().getCanonicalHostName();
                }
                SaslClient client = (null == m_realm)
                    ? Sasl.createSaslClient(new String[] {"GSSAPI"}, null, m_serviceName, host, props, null)
                    : new KerberosSaslClient(m_serviceName + "/" + host + "@" + m_realm, m_credential);
                m_transKerberos = (T) new TSaslClientTransport(client, m_socket);
            }
            if (!m_transKerberos.isOpen())
            {
                m_transKerberos.open();
            }
            return m_transKerberos;
        }
        catch (Exception e)
        {
            ErrorException err = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.CONN_KERBEROS_AUTHENTICATION_FAILED.name(), String.valueOf(e.getMessage()));
            err.initCause(e);
            if (null != m_messageSource)
            {
                err.loadMessage(m_messageSource, m_locale);
            }
            throw err;
        }
    }

    /**
     * @return the Kerberos transport, open once run has returned.
     */
    public T getTransKerberos()
    {
        return m_transKerberos;
    }
}
