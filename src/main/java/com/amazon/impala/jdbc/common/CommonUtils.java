package com.amazon.impala.jdbc.common;

import com.amazon.impala.jdbc.core.DSDriver;
import com.amazon.impala.jdbc.exceptions.CommonJDBCMessageKey;
import com.amazon.impala.jdbc42.internal.apache.http.client.methods.HttpRequestBase;
import com.amazon.impala.jdbc42.internal.apache.http.conn.ssl.DefaultHostnameVerifier;
import com.amazon.impala.jdbc42.internal.apache.http.conn.ssl.NoopHostnameVerifier;
import com.amazon.impala.jdbc42.internal.apache.http.conn.ssl.SSLConnectionSocketFactory;
import com.amazon.impala.jdbc42.internal.apache.http.conn.ssl.SSLSocketFactory;
import com.amazon.impala.jdbc42.internal.apache.http.conn.ssl.TrustSelfSignedStrategy;
import com.amazon.impala.jdbc42.internal.apache.http.ssl.SSLContextBuilder;
import com.amazon.impala.support.exceptions.ErrorException;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Calendar;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

/**
 * Helpers shared by the HTTP clients that the driver opens besides the server connection
 * (e.g. to OAuth token endpoints).
 */
public final class CommonUtils
{
    private CommonUtils()
    {
    }

    /**
     * Builds a TLS socket factory for HttpClient connection managers from the given settings.
     *
     * @param host      The host the factory connects to (named in errors).
     * @param settings  The TLS settings; null means the JVM defaults.
     *
     * @return the socket factory.
     *
     * @throws ErrorException if a key or trust store cannot be loaded.
     */
    public static SSLConnectionSocketFactory getSSLConnectionSocketFactory(String host, SSLSettings settings)
        throws ErrorException
    {
        return new SSLConnectionSocketFactory(createSSLContext(host, settings), getHostnameVerifier(settings));
    }

    /**
     * Builds a TLS socket factory of the older HttpClient API from the given settings.
     *
     * @param host      The host the factory connects to (named in errors).
     * @param settings  The TLS settings; null means the JVM defaults.
     *
     * @return the socket factory.
     *
     * @throws ErrorException if a key or trust store cannot be loaded.
     */
    @SuppressWarnings("deprecation")
    public static SSLSocketFactory getSocketFactory(String host, SSLSettings settings) throws ErrorException
    {
        return new SSLSocketFactory(
            createSSLContext(host, settings),
            (null != settings && settings.m_certNamesMismatch)
                ? SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER
                : SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
    }

    /**
     * Tells whether the host of the request is in the proxy ignore list of the settings.
     *
     * @param settings  The proxy settings.
     * @param request   The request.
     *
     * @return true if the request must bypass the proxy.
     */
    public static boolean isHostInProxyBypassList(ProxySettings settings, HttpRequestBase request)
    {
        return null != settings && null != request && null != request.getURI()
            && isHostInProxyIgnoreList(settings.m_proxyIgnoreList, request.getURI().getHost());
    }

    /**
     * Tells whether a host is in a proxy ignore list. An entry matches the host exactly (ignoring
     * case), or, when it starts with '*', any host that ends with the rest of the entry.
     *
     * @param ignoreList  Comma-separated hosts, or null.
     * @param host        The host, or null.
     *
     * @return true if the host must bypass the proxy.
     */
    public static boolean isHostInProxyIgnoreList(String ignoreList, String host)
    {
        if (null == ignoreList || null == host)
        {
            return false;
        }
        String lowerHost = host.toLowerCase(Locale.ENGLISH);
        for (String entry : ignoreList.split(","))
        {
            String pattern = entry.trim().toLowerCase(Locale.ENGLISH);
            if (!pattern.isEmpty()
                && (pattern.startsWith("*") ? lowerHost.endsWith(pattern.substring(1)) : lowerHost.equals(pattern)))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the instant at which the wall-clock time that a date shows in one calendar's time
     * zone is shown in another's (e.g. to read a value in a JDBC getter's calendar).
     *
     * @param value  The date.
     * @param from   The calendar whose time zone shows the date's wall-clock time; null for the
     *               default time zone.
     * @param to     The calendar in whose time zone the result shows the same wall-clock time;
     *               null for the default time zone.
     *
     * @return the milliseconds of the result.
     */
    static long moveToCalendar(java.util.Date value, Calendar from, Calendar to)
    {
        Calendar source = (null == from) ? Calendar.getInstance() : (Calendar) from.clone();
        source.setTime(value);
        Calendar target = (null == to) ? Calendar.getInstance() : (Calendar) to.clone();
        target.clear();
        for (int field : new int[] { Calendar.ERA, Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND })
        {
            target.set(field, source.get(field));
        }
        return target.getTimeInMillis();
    }

    /**
     * @return the number at a position of a dotted version ("02.06.39" gives 2 at 0), or 0.
     */
    static int getVersionPart(String version, int part)
    {
        try
        {
            return Integer.parseInt(version.split("\\.")[part].trim());
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    private static HostnameVerifier getHostnameVerifier(SSLSettings settings)
    {
        if (null != settings && settings.m_certNamesMismatch)
        {
            return NoopHostnameVerifier.INSTANCE;
        }
        return new DefaultHostnameVerifier();
    }

    private static SSLContext createSSLContext(String host, SSLSettings settings) throws ErrorException
    {
        try
        {
            SSLContextBuilder builder = SSLContextBuilder.create();
            if (null != settings)
            {
                KeyStore trustStore = loadKeyStore(
                    settings.m_sslTrustStore,
                    settings.m_sslTrustStorePwd,
                    settings.m_sslTrustStoreType,
                    settings.m_sslTrustStoreProvider);
                if (null != trustStore || settings.m_allowSelfSigned)
                {
                    builder.loadTrustMaterial(
                        trustStore,
                        settings.m_allowSelfSigned ? TrustSelfSignedStrategy.INSTANCE : null);
                }
                KeyStore keyStore = loadKeyStore(
                    settings.m_sslKeyStore,
                    settings.m_sslKeyStorePwd,
                    settings.m_sslKeyStoreType,
                    settings.m_sslKeyStoreProvider);
                if (null != keyStore)
                {
                    builder.loadKeyMaterial(keyStore, toChars(settings.m_sslKeyStorePwd));
                }
            }
            return builder.build();
        }
        catch (Exception e)
        {
            ErrorException ex = DSDriver.s_CommonMessages.createGeneralException(
                CommonJDBCMessageKey.CONN_SSL_PARAMS_NOT_SET.name(),
                new String[] { host, e.getMessage() });
            ex.initCause(e);
            throw ex;
        }
    }

    private static KeyStore loadKeyStore(String path, String password, String type, String provider)
        throws Exception
    {
        if (null == path)
        {
            return null;
        }
        String storeType = (null == type) ? KeyStore.getDefaultType() : type;
        KeyStore store = (null == provider)
            ? KeyStore.getInstance(storeType)
            : KeyStore.getInstance(storeType, provider);
        InputStream in = new FileInputStream(path);
        try
        {
            store.load(in, toChars(password));
        }
        finally
        {
            in.close();
        }
        return store;
    }

    private static char[] toChars(String password)
    {
        return (null == password) ? null : password.toCharArray();
    }
}
