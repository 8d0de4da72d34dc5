// Part of the stand-in for a HiveServer2-protocol server (Impala), not the real server: its Kerberos side.
// The service principal logs in from its keytab (JAAS, Krb5LoginModule); the binary transport serves the SASL GSSAPI
// mechanism (the JDK's SASL server) as that principal, the HTTP transport checks "Authorization: Negotiate" (SPNEGO)
// with a GSS acceptor. The client's principal becomes the session's user.
package com.amazon.impala.stubs;

import com.amazon.impala.jdbc42.internal.apache.thrift.transport.TSaslServerTransport;
import com.amazon.impala.jdbc42.internal.apache.thrift.transport.TTransport;
import com.amazon.impala.jdbc42.internal.apache.thrift.transport.TTransportException;
import com.amazon.impala.jdbc42.internal.apache.thrift.transport.TTransportFactory;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.sasl.AuthorizeCallback;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;

/**
 * The server's Kerberos service principal, logged in from its keytab.
 */
final class StandInKerberos {

    private static final String NEGOTIATE = "Negotiate ";

    private final String m_service;
    private final Subject m_subject;

    /**
     * Logs the service principal in from its keytab.
     *
     * @param principal the service principal, service/host@REALM.
     * @param keytab the keytab file that holds its key.
     * @throws LoginException when the keytab has no key for the principal.
     */
    StandInKerberos(String principal, String keytab) throws LoginException {
        m_service = principal.split("[/@]")[0];
        Map<String, String> options = new HashMap<String, String>();
        options.put("principal", principal);
        options.put("keyTab", keytab);
        options.put("useKeyTab", "true");
        options.put("storeKey", "true");
        options.put("isInitiator", "false");
        options.put("doNotPrompt", "true");
        AppConfigurationEntry entry = new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options);
        LoginContext login = new LoginContext("stand-in-server", new Subject(), null, new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] { entry };
            }
        });
        login.login();
        m_subject = login.getSubject();
    }

    /** Adds the SASL GSSAPI mechanism, accepting a ticket for the principal's key, to the transport factory. */
    void addTo(TSaslServerTransport.Factory factory) {
        factory.addServerDefinition("GSSAPI", m_service, null, new HashMap<String, String>(), callbacks -> {
            for (Callback callback : callbacks) {
                if (callback instanceof AuthorizeCallback) {
                    AuthorizeCallback authorize = (AuthorizeCallback) callback;
                    authorize.setAuthorized(authorize.getAuthenticationID().equals(authorize.getAuthorizationID()));
                }
            }
        });
    }

    /** The transport factory that runs each SASL handshake as the service principal. */
    TTransportFactory serveAs(TTransportFactory factory) {
        return new TTransportFactory() {
            @Override
            public TTransport getTransport(TTransport trans) throws TTransportException {
                try {
                    return Subject.doAs(m_subject, (PrivilegedExceptionAction<TTransport>) () ->
                        factory.getTransport(trans));
                } catch (PrivilegedActionException e) {
                    throw new TTransportException(e.getException());
                }
            }
        };
    }

    /**
     * Checks an HTTP Authorization header.
     *
     * @return the client's principal when the header carries a SPNEGO token for this principal, else null.
     */
    String accept(String authorization) {
        if (null == authorization || !authorization.regionMatches(true, 0, NEGOTIATE, 0, NEGOTIATE.length())) {
            return null;
        }
        try {
            byte[] token = Base64.getDecoder().decode(authorization.substring(NEGOTIATE.length()).trim());
            return Subject.doAs(m_subject, (PrivilegedExceptionAction<String>) () -> {
                GSSContext context = GSSManager.getInstance().createContext((GSSCredential) null);
                try {
                    context.acceptSecContext(token, 0, token.length);
                    return context.isEstablished() ? context.getSrcName().toString() : null;
                } finally {
                    context.dispose();
                }
            });
        } catch (IllegalArgumentException | PrivilegedActionException e) {
            return null;
        }
    }
}
