package com.amazon.impala.jdbc.common;

import com.amazon.impala.dsi.core.interfaces.IDriver;
import com.amazon.impala.dsi.core.utilities.Variant;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The JDBC driver: accepts the URLs of its subprotocol and opens connections through the DSI
 * driver named at initialization.
 */
public abstract class AbstractDriver implements Driver
{
    /** DSI driver property holding the driver version, e.g. "02.06.39.1073". */
    static final int DRIVER_VERSION_PROPERTY = 5;

    /** Whether the driver is registered with the DriverManager. */
    protected static boolean s_isInitialized = false;

    private static String s_dsiDriverClassName = null;

    /**
     * Records the DSI driver class and registers the driver.
     *
     * @param driver              The driver instance.
     * @param dsiDriverClassName  Class of the DSI driver that serves the connections.
     *
     * @throws SQLException if the driver cannot be registered.
     */
    public static void initialize(AbstractDriver driver, String dsiDriverClassName) throws SQLException
    {
        s_dsiDriverClassName = dsiDriverClassName;
        if (!s_isInitialized)
        {
            driver.initializeDriver();
        }
    }

    /**
     * Registers the driver with the DriverManager.
     *
     * @throws SQLException if the driver cannot be registered.
     */
    public abstract void initializeDriver() throws SQLException;

    /**
     * @return the factory of the JDBC objects of a new connection.
     */
    protected abstract JDBCObjectFactory createJDBCObjectFactory();

    /**
     * @return the subprotocol of the driver's URLs ("jdbc:subprotocol:...").
     */
    protected abstract String getSubProtocol();

    /**
     * Parses the part of a URL after "jdbc:subprotocol:".
     *
     * @param subName     The subname.
     * @param properties  Receives the properties in the subname.
     *
     * @return false if the subname is malformed.
     */
    protected abstract boolean parseSubName(String subName, Properties properties);

    /**
     * @return null if the URL is not of this driver's subprotocol, else the connection.
     */
    @Override
    public Connection connect(String url, Properties info) throws SQLException
    {
        Properties urlProperties = parse(url);
        if (null == urlProperties)
        {
            return null;
        }
        return BaseConnectionFactory.connect(
            url, urlProperties, info, s_dsiDriverClassName, createJDBCObjectFactory());
    }

    @Override
    public boolean acceptsURL(String url) throws SQLException
    {
        String prefix = "jdbc:" + getSubProtocol() + ":";
        return null != url && url.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /**
     * @return the properties that the URL sets, with their values.
     */
    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
    {
        Properties urlProperties = parse(url);
        if (null == urlProperties)
        {
            return new DriverPropertyInfo[0];
        }
        DriverPropertyInfo[] result = new DriverPropertyInfo[urlProperties.size()];
        int i = 0;
        for (String name : urlProperties.stringPropertyNames())
        {
            result[i++] = new DriverPropertyInfo(name, urlProperties.getProperty(name));
        }
        return result;
    }

    @Override
    public int getMajorVersion()
    {
        return getVersionPart(0);
    }

    @Override
    public int getMinorVersion()
    {
        return getVersionPart(1);
    }

    /**
     * @return false: the SQL the server accepts is not full SQL-92 Entry Level.
     */
    @Override
    public boolean jdbcCompliant()
    {
        return false;
    }

    private Properties parse(String url) throws SQLException
    {
        return BaseConnectionFactory.parseURL(url, getSubProtocol(), this::parseSubName);
    }

    private static int getVersionPart(int part)
    {
        try
        {
            IDriver driver = BaseConnectionFactory.getDSIDriver(s_dsiDriverClassName);
            Variant version = driver.getProperty(DRIVER_VERSION_PROPERTY);
            return (null == version) ? 0 : CommonUtils.getVersionPart(version.getString(), part);
        }
        catch (Exception e)
        {
            return 0;
        }
    }
}
