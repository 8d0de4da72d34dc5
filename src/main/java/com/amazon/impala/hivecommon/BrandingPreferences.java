/*
 * Gathers driver-wide defaults as public static final constants with no instance state, covering
 * driver identity and version, authentication, polling, connection settings and feature switches.
 */
package com.amazon.impala.hivecommon;

public final class BrandingPreferences {

    /*
     * Driver Information
     */
    public static final Boolean defaultCatalogSchemaSwitch = false;
    /**
     * Together with the next two lines, this gives the default driver version 2.6.39; the build
     * number is kept as a string rather than an int.
     */
    public static final int defaultDriverMajorVersion = 2;
    public static final int defaultDriverMinorVersion = 6;
    public static final int defaultDriverHotFixVersion = 39;
    public static final String defaultDriverBuildNumber = "1073";
    /**
     * Default identity strings for the driver and its vendor.
     */
    public static final String defaultDriverName = "ImpalaJDBC";
    public static final boolean defaultPreparedMetaLimitZero = false;

    public static final String defaultVendorName = "Amazon";

    public static final boolean defaultThriftSessionTagging = true;

    /**
     * Determines whether checks are bypassed when applying SSPs with queries
     */
    public static final boolean bypassCheckForApplySSPWithQueries = false;

    /**
     * Authentication settings
     */
    public static final AuthMech defaultAuthMech =
            AuthMech.NOAUTH;

    /**
     * Async exec settings
     */
    public static final int defaultAsyncExecPollInterval = 10;

    /**
     * Disable catalog calls made using queries
     */
    public static final boolean disableCatalogCallsUsingQueries = false;

    /**
     * Connection settings
     */
    public static final String defaultConnectionLogFileName = null;
    /**
     * A null default here leaves that item unset.
     */
    public static final String defaultDriverLogName = null;
    public static final String defaultNonRowcountQueryPrefixes = null;
    /**
     * The default connection targets port 10000 over SASL transport, with SSL off.
     */
    public static final int defaultPort = 10000;
    public static final boolean defaultSSLEnabled = false;
    public static final String defaultSubprotocolName = null;
    public static final TransportMode defaultTransportMode = TransportMode.SASL;
    public static final String defaultUID = null;
    /**
     * The native query default is stored as the int 0 rather than as a boolean.
     */
    public static final int defaultUseNativeQuery = 0;
    public static final String driverComponentName = null;
    public static final boolean isPortRequired = true;

    public static final boolean isSuppressWarningAsDebugLog = false;
    public static final boolean enableMapRSasl = false;

    public static final boolean defaultAllowBasicAuthentication = true;
    public static final String defaultOAuth2ClientID = "<OAUTH2_CLIENT_ID>";
    public static final boolean defaultEnableNativeParameterizedQuery = true;
}
