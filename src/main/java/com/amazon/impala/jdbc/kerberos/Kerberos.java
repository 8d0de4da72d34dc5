package com.amazon.impala.jdbc.kerberos;

import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;

import java.security.AccessController;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Obtains the Kerberos subject a connection authenticates as, through JAAS.
 */
public final class Kerberos
{
    /** The entry of the JAAS configuration the driver logs in with. */
    public static final String JAAS_CONFIG_ENTRY = "Client";

    private static final String KRB5_LOGIN_MODULE = "com.sun.security.auth.module.Krb5LoginModule";

    private Kerberos()
    {
    }

    /**
     * @return the subject of the calling code's access control context if it holds a Kerberos principal, else
     *         null.
     */
    @SuppressWarnings("removal")
    public static Subject getSubjectViaAccessControlContext(ILogger logger)
    {
        LogUtilities.logFunctionEntrance(logger);
        Subject subject = Subject.getSubject(AccessController.getContext());
        if (null == subject || subject.getPrincipals(KerberosPrincipal.class).isEmpty())
        {
            return null;
        }
        return subject;
    }

    /**
     * Logs in with the "Client" entry of the JAAS configuration the environment provides
     * (java.security.auth.login.config).
     *
     * @return the logged-in subject.
     * @throws LoginException if there is no such entry or the login fails.
     */
    public static Subject getSubjectViaEnvJAASConfig(ILogger logger) throws LoginException
    {
        LogUtilities.logFunctionEntrance(logger);
        LoginContext context = new LoginContext(JAAS_CONFIG_ENTRY);
        context.login();
        return context.getSubject();
    }

    /**
     * Logs in with the Kerberos ticket cache of the user (KRB5CCNAME, or the default cache), without prompting.
     *
     * @return the logged-in subject.
     * @throws LoginException if the cache holds no usable ticket.
     */
    public static Subject getSubjectViaTicketCache(ILogger logger) throws LoginException
    {
        LogUtilities.logFunctionEntrance(logger);
        final Map<String, String> options = new HashMap<String, String>();
        options.put("useTicketCache", "true");
        options.put("doNotPrompt", "true");
        options.put("renewTGT", "false");
        String cache = System.getenv("KRB5CCNAME");
        if (null != cache && !cache.isEmpty())
        {
            options.put("ticketCache", cache.startsWith("FILE:") ? cache.substring("FILE:".length()) : cache);
        }
        Configuration config = new Configuration()
        {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name)
            {
                return new AppConfigurationEntry[] {new AppConfigurationEntry(
                    KRB5_LOGIN_MODULE, AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
            }
        };
        LoginContext context = new LoginContext(JAAS_CONFIG_ENTRY, new Subject(), null, config);
        context.login();
        return context.getSubject();
    }
}
