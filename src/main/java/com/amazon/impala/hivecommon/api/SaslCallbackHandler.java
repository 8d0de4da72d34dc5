package com.amazon.impala.hivecommon.api;

import com.amazon.impala.hivecommon.HiveJDBCSettings;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.RealmCallback;

/**
 * CallbackHandler for use with Sasl
 */
public class SaslCallbackHandler implements CallbackHandler
{
    /*****************************************************************/

    /**********************
     * Constructor
     **********************/

    /**
     * Creates a CallbackHandler with the information from the provided settings object.
     *
     * @param settings
     *            settings object
     */
    public SaslCallbackHandler(HiveJDBCSettings settings)
    {
        m_settings = settings;
    }

    /**
     * Creates a CallbackHandler with the information contained in the specified DelegationToken.
     *
     * @param token
     *            delegation token from which to get authentication information
     */
    public SaslCallbackHandler(DelegationToken token)
    {
        if(null != token)
        {
            m_tokenUsername = token.getIdentifier();
            m_tokenPassword = token.getPassword();
        }
    }

    /*****************************************************************/

    /**********************
     * Member Variables
     **********************/

    /** Settings */
    private HiveJDBCSettings m_settings;

    /** Authentication username from a delegation token */
    private String m_tokenUsername = null;

    /** Authentication password from a delegation token */
    private char[] m_tokenPassword = null;

    /*****************************************************************/

    /**********************
     * handle
     **********************/

    /**
     * Supplies the username, password or realm requested by each callback.
     *
     * @param callbacks
     *            authentication callback
     *
     * @throws IOException
     *             unhandled callback errors
     * @throws UnsupportedCallbackException
     *             unhandled callback errors
     */
    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
    {
        for(Callback callback : callbacks)
        {
            if(callback instanceof NameCallback)
            {
                // Handle callback for username
                if(null != m_tokenUsername)
                {
                    // Authenticate using a delegation token
                    ((NameCallback)callback).setName(m_tokenUsername);
                }
                else if ((null != m_settings) && (null != m_settings.m_username))
                {
                    // Authenticate using a username
                    ((NameCallback)callback).setName(m_settings.m_username);
                }
                else
                {
                    // Authenticate anonymously
                    ((NameCallback)callback).setName("anonymous");
                }
            }
            else if(callback instanceof PasswordCallback)
            {
                // Handle callback for password
                if(null != m_tokenPassword)
                {
                    // Authenticate using a delegation token
                    ((PasswordCallback)callback).setPassword(m_tokenPassword);
                }
                else if ((null != m_settings) && (null != m_settings.m_password))
                {
                    // Check for password
                    ((PasswordCallback)callback).setPassword(m_settings.m_password.toCharArray());
                }
                else
                {
                    // Use default password for anonymous user
                    ((PasswordCallback)callback).setPassword("anonymous".toCharArray());
                }
            }
            else if((callback instanceof RealmCallback) && (null == m_settings))
            {
                // Handle RealmCallback for a delegation token
                ((RealmCallback)callback).setText(((RealmCallback)callback).getDefaultText());
            }
            else
            {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }
}
