// Part of the stand-in for a HiveServer2-protocol server (Impala), not the real server: the server side of SASL PLAIN
// (RFC 4616), which the JDK lacks. The expected password comes from the CallbackHandler given to the transport.
package com.amazon.impala.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.Security;
import java.util.Map;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;
import javax.security.sasl.SaslServerFactory;

/**
 * A SASL PLAIN server: checks the user name and password of the client's one message.
 */
public final class PlainSaslServer implements SaslServer {

    private static final String MECHANISM = "PLAIN";

    private static final String PROVIDER = "StandInPlainSasl";

    private final CallbackHandler m_handler;

    private String m_user;

    private PlainSaslServer(CallbackHandler handler) {
        m_handler = handler;
    }

    /** Makes the PLAIN server known to {@link Sasl#createSaslServer}. */
    static synchronized void register() {
        if (null == Security.getProvider(PROVIDER)) {
            Security.addProvider(new PlainProvider());
        }
    }

    @Override
    public String getMechanismName() {
        return MECHANISM;
    }

    @Override
    public byte[] evaluateResponse(byte[] response) throws SaslException {
        // authzid NUL authcid NUL passwd
        String[] parts = new String(response, StandardCharsets.UTF_8).split("\u0000", -1);
        if (3 != parts.length) {
            throw new SaslException("Malformed PLAIN message");
        }
        NameCallback name = new NameCallback("user", parts[1]);
        PasswordCallback password = new PasswordCallback("password", false);
        try {
            m_handler.handle(new Callback[] { name, password });
        } catch (IOException | UnsupportedCallbackException e) {
            throw new SaslException("PLAIN authentication failed", e);
        }
        char[] expected = password.getPassword();
        if (null == expected || !new String(expected).equals(parts[2])) {
            throw new SaslException("PLAIN authentication failed for user " + parts[1]);
        }
        m_user = parts[1];
        return new byte[0];
    }

    @Override
    public boolean isComplete() {
        return null != m_user;
    }

    @Override
    public String getAuthorizationID() {
        return m_user;
    }

    @Override
    public byte[] unwrap(byte[] incoming, int offset, int len) {
        throw new IllegalStateException("PLAIN has no security layer");
    }

    @Override
    public byte[] wrap(byte[] outgoing, int offset, int len) {
        throw new IllegalStateException("PLAIN has no security layer");
    }

    @Override
    public Object getNegotiatedProperty(String propName) {
        return Sasl.QOP.equals(propName) ? "auth" : null;
    }

    @Override
    public void dispose() {
        m_user = null;
    }

    /** Creates PLAIN servers; named by the provider, so it is public with a public constructor. */
    public static final class Factory implements SaslServerFactory {

        /** Creates the factory. */
        public Factory() {
        }

        @Override
        public SaslServer createSaslServer(String mechanism, String protocol, String serverName, Map<String, ?> props,
            CallbackHandler handler) {
            return MECHANISM.equals(mechanism) ? new PlainSaslServer(handler) : null;
        }

        @Override
        public String[] getMechanismNames(Map<String, ?> props) {
            return new String[] { MECHANISM };
        }
    }

    private static final class PlainProvider extends Provider {
        private static final long serialVersionUID = 1L;

        PlainProvider() {
            super(PROVIDER, 1.0, "SASL PLAIN server of the stand-in server");
            put("SaslServerFactory." + MECHANISM, Factory.class.getName());
        }
    }
}
