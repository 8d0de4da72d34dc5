package com.amazon.impala.hivecommon.utils.kerberos;

import com.amazon.impala.jdbc42.internal.apache.commons.codec.binary.Base64;
import com.amazon.impala.jdbc42.internal.apache.http.HttpException;
import com.amazon.impala.jdbc42.internal.apache.http.HttpRequest;
import com.amazon.impala.jdbc42.internal.apache.http.HttpRequestInterceptor;
import com.amazon.impala.jdbc42.internal.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Adds a SPNEGO (Kerberos) "Authorization: Negotiate" header to each HTTP request to the server.
 */
public class KerberosHttpInterceptor implements HttpRequestInterceptor
{
    private static final String SPNEGO_OID = "1.3.6.1.5.5.2";

    private static final String KRB5_PRINCIPAL_NAME_OID = "1.2.840.113554.1.2.2.1";

    private final String m_serviceName;
    private final String m_hostFQDN;
    private final String m_realm;
    private final Subject m_subject;

    /**
     * Constructor.
     *
     * @param serviceName the Kerberos service name of the server.
     * @param hostFQDN the fully qualified host name in the server's principal.
     * @param realm the Kerberos realm of the server's principal, or null to take it from the Kerberos configuration.
     * @param subject the subject whose credentials are used, or null for the calling context's.
     */
    public KerberosHttpInterceptor(String serviceName, String hostFQDN, String realm, Subject subject)
    {
        m_serviceName = serviceName;
        m_hostFQDN = hostFQDN;
        m_realm = realm;
        m_subject = subject;
    }

    @Override
    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException
    {
        try
        {
            PrivilegedExceptionAction<String> action = new PrivilegedExceptionAction<String>()
            {
                @Override
                public String run() throws Exception
                {
                    return createToken();
                }
            };
            String token = (null == m_subject) ? action.run() : Subject.doAs(m_subject, action);
            request.setHeader("Authorization", "Negotiate " + token);
        }
        catch (Exception e)
        {
            Exception cause = (e instanceof PrivilegedActionException)
                ? ((PrivilegedActionException) e).getException() : e;
            throw new HttpException("Failed to create the Kerberos token: " + cause.getMessage(), cause);
        }
    }

    private String createToken() throws Exception
    {
        GSSManager manager = GSSManager.getInstance();
        GSSName server = (null == m_realm)
            ? manager.createName(m_serviceName + "@" + m_hostFQDN, GSSName.NT_HOSTBASED_SERVICE)
            : manager.createName(m_serviceName + "/" + m_hostFQDN + "@" + m_realm, new Oid(KRB5_PRINCIPAL_NAME_OID));
        GSSContext gss = manager.createContext(server, new Oid(SPNEGO_OID), null, GSSContext.DEFAULT_LIFETIME);
        try
        {
            gss.requestMutualAuth(false);
            byte[] token = gss.initSecContext(new byte[0], 0, 0);
            return new String(Base64.encodeBase64(token), "US-ASCII");
        }
        finally
        {
            gss.dispose();
        }
    }
}
