package com.amazon.impala.hivecommon.api;

/**
 * Represents the SSO settings that are relevant to the connection.  These are all user-configurable except for
 * SSO_DEFAULT_AUTH_FLOW.
 */
public class SSOSettings
{
    public enum SSO_AUTH_FLOW
    {
        /** Connection flow where the user makes use of a redirect URL in a web browser to acquire credentials. **/
        BROWSER,
        /** Connection flow where the user obtains credentials outside of the driver and passes them in. **/
        TOKEN
    }

    /** Default authentication flow for SSO auth-mech **/
    public static final SSO_AUTH_FLOW SSO_DEFAULT_AUTH_FLOW = SSO_AUTH_FLOW.BROWSER;

    /** Default SSO browser local port for browser-based auth flow **/
    public static final int SSO_BROWSER_DEFAULT_PORT = 0;

    /** Default maximum allowed number of consecutive retries when SSO gets CookieMismatch exceptions **/
    public static final int SSO_DEFAULT_MAX_CONSECUTIVE_AUTH_TRIES = 3;

    /** Default value of the browser timeout, in seconds **/
    public static final int SSO_BROWSER_DEFAULT_TIMEOUT_SECS = 2*60;

    /** The authentication flow to use **/
    public SSO_AUTH_FLOW m_authFlow = SSO_DEFAULT_AUTH_FLOW;

    /** For the 'browser' authflow, this indicates the maximum time in ms to wait for the browser redirect to return */
    public int m_ssoBrowserTimeout = (SSO_BROWSER_DEFAULT_TIMEOUT_SECS * 1000);

    /** For the 'browser' authflow, this indicates whether or not the browser timeout takes
     * precedence over the hive SSO timeout value
     */
    public boolean m_ssoBrowserTimeoutPrecedence = false;

    /** For the 'browser' authflow, this indicates the port on which to open the local HTTP server to listen for redirects */
    public int m_ssoLocalPort = SSO_BROWSER_DEFAULT_PORT;

    /** This flag, if set to true, will cause sensitive information like, usernames, and passwords to be logged, to aid
     * in debugging.  These should normally not be logged anywhere for security reasons.
     */
    public boolean m_ssoLogSensitiveInfoForDebug = false;

    /**
     * Maximum number of consecutive retries when SSO gets CookieMismatch exceptions.
     */
    public int m_ssoMaxConsecutiveAuthTries = SSO_DEFAULT_MAX_CONSECUTIVE_AUTH_TRIES;

    // WARNING: DISABLING SECURITY FEATURES ///////////////////

    /**
     * This flag, if set to true, will allow the usage of non-HTTPS redirect URLs.  This is only included for testing reasons and should
     * never be used for security reasons.  By default SSO will require that redirect URLs are SSL:  enabling this will weaken the
     * security surface of your application.
     */
    public boolean m_ssoTestingAllowNonSSL = false;

    /**
     * This flag, if set to true, will use non-standard headers for HTTP traffic:  enabling this may prevent connections with
     * production code.
     */
    public boolean m_ssoTestingUseDevHeaders = false;

    /**
     * This flag, if set to true, will enable the driver to attempt re-authentication during unsafe, non-idempotent API calls:
     * enabling this will allow for more failures to be recovered later in API calls, but makes it more likely for operations to be performed in
     * parallel by the driver.
     */
    public boolean m_ssoReauthUnsafeApiCalls = false;
    ///////////////////////////////////////////////////////////

    /** The time in ms to wait for the browser window close after a successful authentication, by default it is 5000ms */
    public int m_browserCloseWaitTime = 5000;
}
