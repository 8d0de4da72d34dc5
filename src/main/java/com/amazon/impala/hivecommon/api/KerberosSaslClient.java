package com.amazon.impala.hivecommon.api;

import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * The client side of the SASL GSSAPI mechanism (RFC 4752) towards a Kerberos service principal named in full
 * (service/host@REALM); the JDK's GSSAPI client takes only service@host and the realm from the Kerberos
 * configuration. No security layer is negotiated (quality of protection "auth").
 */
class KerberosSaslClient implements SaslClient
{
    private static final String KRB5_MECHANISM_OID = "1.2.840.113554.1.2.2";

    private static final String KRB5_PRINCIPAL_NAME_OID = "1.2.840.113554.1.2.2.1";

    private static final byte NO_SECURITY_LAYER = 1;

    private final GSSContext m_context;

    private boolean m_complete;

    /**
     * Constructor.
     *
     * @param principal the server's principal, service/host@REALM.
     * @param credential the user's GSS credential, or null to use the subject's.
     * @throws SaslException if the principal or the credential can't be used.
     */
    KerberosSaslClient(String principal, GSSCredential credential) throws SaslException
    {
        try
        {
            GSSManager manager = GSSManager.getInstance();
            m_context = manager.createContext(
                manager.createName(principal, new Oid(KRB5_PRINCIPAL_NAME_OID)),
                new Oid(KRB5_MECHANISM_OID),
                credential,
                GSSContext.INDEFINITE_LIFETIME);
            m_context.requestMutualAuth(true);
        }
        catch (GSSException e)
        {
            throw new SaslException("GSS initiate failed", e);
        }
    }

    @Override
    public String getMechanismName()
    {
        return "GSSAPI";
    }

    @Override
    public boolean hasInitialResponse()
    {
        return true;
    }

    @Override
    public byte[] evaluateChallenge(byte[] challenge) throws SaslException
    {
        try
        {
            if (!m_context.isEstablished())
            {
                byte[] token = m_context.initSecContext(challenge, 0, challenge.length);
                return (null == token) ? new byte[0] : token;
            }
            // The server offers its security layers and buffer size; the answer takes none.
            byte[] offer = m_context.unwrap(challenge, 0, challenge.length, new MessageProp(0, false));
            if (4 != offer.length || 0 == (offer[0] & NO_SECURITY_LAYER))
            {
                throw new SaslException("The server offers no GSSAPI authentication without a security layer");
            }
            byte[] answer = new byte[] {NO_SECURITY_LAYER, 0, 0, 0};
            m_complete = true;
            return m_context.wrap(answer, 0, answer.length, new MessageProp(0, false));
        }
        catch (GSSException e)
        {
            throw new SaslException("GSS initiate failed", e);
        }
    }

    @Override
    public boolean isComplete()
    {
        return m_complete;
    }

    @Override
    public byte[] unwrap(byte[] incoming, int offset, int len) throws SaslException
    {
        throw new SaslException("No security layer was negotiated");
    }

    @Override
    public byte[] wrap(byte[] outgoing, int offset, int len) throws SaslException
    {
        throw new SaslException("No security layer was negotiated");
    }

    @Override
    public Object getNegotiatedProperty(String propName)
    {
        return (m_complete && Sasl.QOP.equals(propName)) ? "auth" : null;
    }

    @Override
    public void dispose() throws SaslException
    {
        try
        {
            m_context.dispose();
        }
        catch (GSSException e)
        {
            throw new SaslException("GSS dispose failed", e);
        }
    }
}
