package com.amazon.impala.jdbc.common;

import com.amazon.impala.dsi.core.impl.DSIDriverSingleton;
import com.amazon.impala.dsi.core.interfaces.IConnection;
import com.amazon.impala.dsi.core.interfaces.IDriver;
import com.amazon.impala.dsi.core.interfaces.IEnvironment;
import com.amazon.impala.dsi.core.utilities.ConnSettingRequestMap;
import com.amazon.impala.dsi.core.utilities.Variant;
import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.exceptions.JDBCMessageKey;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ExceptionBuilder;
import com.amazon.impala.support.exceptions.ExceptionType;

import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Makes JDBC connections for the driver and the data sources: loads the DSI driver, opens a DSI
 * connection with the connection properties as its settings, and wraps it in an SConnection.
 */
public class BaseConnectionFactory
{
    /** Builds the errors of the connection layer (JDBC component). */
    public static ExceptionBuilder s_Messages = new ExceptionBuilder(ExceptionConverter.JDBC_COMPONENT_ID);

    private static final String USER_ID = "UID";

    private static final String PASSWORD = "PWD";

    private static IEnvironment s_environment = null;

    private BaseConnectionFactory()
    {
    }

    /**
     * Checks a URL against a subprotocol and parses the rest of it.
     *
     * @param url          The URL.
     * @param subProtocol  The subprotocol, as in "jdbc:subprotocol:subname".
     * @param parser       Parses the subname into properties; false if it is malformed.
     *
     * @return the properties in the URL, or null if the URL is not of the subprotocol.
     *
     * @throws SQLException INVALID_URL if the subname is malformed.
     */
    static Properties parseURL(String url, String subProtocol, SubNameParser parser) throws SQLException
    {
        String prefix = "jdbc:" + subProtocol + ":";
        if (null == url || !url.regionMatches(true, 0, prefix, 0, prefix.length()))
        {
            return null;
        }
        Properties properties = new Properties();
        if (!parser.parseSubName(url.substring(prefix.length()), properties))
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.INVALID_URL, null, ExceptionType.DEFAULT, url);
        }
        return properties;
    }

    /**
     * Opens a connection.
     *
     * @param url                 The URL of the connection.
     * @param urlProperties       The properties the URL sets; they win over the others.
     * @param properties          Further properties (e.g. from DriverManager); "user" and
     *                            "password" stand for UID and PWD. May be null.
     * @param dsiDriverClassName  Class of the DSI driver.
     * @param objectFactory       Builds the JDBC objects of the connection.
     *
     * @return the connection.
     *
     * @throws SQLException if the connection cannot be opened.
     */
    static SConnection connect(
        String url,
        Properties urlProperties,
        Properties properties,
        String dsiDriverClassName,
        JDBCObjectFactory objectFactory) throws SQLException
    {
        Map<String, String> settings = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        if (null != properties)
        {
            for (String name : properties.stringPropertyNames())
            {
                settings.put(name, properties.getProperty(name));
            }
        }
        String user = settings.remove("user");
        String password = settings.remove("password");
        for (String name : urlProperties.stringPropertyNames())
        {
            settings.put(name, urlProperties.getProperty(name));
        }
        putIfAbsent(settings, USER_ID, user);
        putIfAbsent(settings, PASSWORD, password);

        IDriver driver = getDSIDriver(dsiDriverClassName);
        SWarningListener warningListener =
            new SWarningListener(driver.getMessageSource(), driver.getLocale());
        IConnection dsiConnection = null;
        try
        {
            LogUtilities.logFunctionEntrance(driver.getDriverLog());
            ConnSettingRequestMap requestMap = new ConnSettingRequestMap();
            for (Map.Entry<String, String> setting : settings.entrySet())
            {
                requestMap.setProperty(setting.getKey(), new Variant(setting.getValue()));
            }
            dsiConnection = getEnvironment(driver).createConnection();
            dsiConnection.registerWarningListener(warningListener);
            dsiConnection.connect(requestMap);
            SConnection connection = objectFactory.newConnection(dsiConnection, url);
            connection.setUserName(settings.get(USER_ID));
            return connection;
        }
        catch (Exception e)
        {
            if (null != dsiConnection)
            {
                try
                {
                    dsiConnection.disconnect();
                }
                catch (Exception closeError)
                {
                    LogUtilities.logError(closeError, driver.getDriverLog());
                }
            }
            throw ExceptionConverter.getInstance().toSQLException(e, warningListener, driver.getDriverLog());
        }
    }

    /**
     * Gets the DSI driver, creating it on first use.
     *
     * @param dsiDriverClassName Class of the DSI driver.
     *
     * @return the DSI driver.
     *
     * @throws SQLException if the driver class cannot be instantiated.
     */
    static IDriver getDSIDriver(String dsiDriverClassName) throws SQLException
    {
        synchronized (DSIDriverSingleton.class)
        {
            IDriver driver = DSIDriverSingleton.getInstance();
            if (null == driver)
            {
                try
                {
                    driver = (IDriver) Class.forName(dsiDriverClassName).getConstructor().newInstance();
                }
                catch (Exception e)
                {
                    throw ExceptionConverter.getInstance().toSQLException(e, null);
                }
                DSIDriverSingleton.setInstance(driver);
                s_environment = null;
            }
            return driver;
        }
    }

    private static IEnvironment getEnvironment(IDriver driver) throws Exception
    {
        synchronized (DSIDriverSingleton.class)
        {
            if (null == s_environment)
            {
                s_environment = driver.createEnvironment();
            }
            return s_environment;
        }
    }

    private static void putIfAbsent(Map<String, String> settings, String name, String value)
    {
        if (null != value && 0 != value.length() && !settings.containsKey(name))
        {
            settings.put(name, value);
        }
    }

    /**
     * Parses the subname of a URL; implemented by the driver and the data sources.
     */
    interface SubNameParser
    {
        /**
         * @param subName     The part of the URL after "jdbc:subprotocol:".
         * @param properties  Receives the properties in the subname.
         *
         * @return false if the subname is malformed.
         */
        boolean parseSubName(String subName, Properties properties);
    }
}
