package com.amazon.impala.jdbc.common;

import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.exceptions.JDBCMessageKey;
import com.amazon.impala.jdbc.common.utilities.WrapperUtilities;
import com.amazon.impala.support.exceptions.ExceptionType;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;

/**
 * Data source of the driver: opens connections, plain or pooled, to the URL it is given.
 */
public abstract class AbstractDataSource implements DataSource, ConnectionPoolDataSource
{
    private static String s_dsiDriverClassName = null;

    private String m_url = null;
    private String m_user = null;
    private String m_password = null;
    private int m_loginTimeout = 0;
    private PrintWriter m_logWriter = null;

    /**
     * Records the DSI driver class that serves the data sources' connections.
     *
     * @param dsiDriverClassName Class of the DSI driver.
     */
    public static void initialize(String dsiDriverClassName)
    {
        s_dsiDriverClassName = dsiDriverClassName;
    }

    /**
     * @return the factory of the JDBC objects of a new connection.
     */
    protected abstract JDBCObjectFactory createJDBCObjectFactory();

    /**
     * @return the subprotocol of the URLs ("jdbc:subprotocol:...").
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
     * @param url The URL that connections are opened to.
     */
    public void setURL(String url)
    {
        m_url = url;
    }

    /**
     * @return the URL that connections are opened to.
     */
    public String getURL()
    {
        return m_url;
    }

    /**
     * @param user The user name of the connections (the URL's UID wins over it).
     */
    public void setUser(String user)
    {
        m_user = user;
    }

    /**
     * @return the user name of the connections.
     */
    public String getUser()
    {
        return m_user;
    }

    /**
     * @param password The password of the connections (the URL's PWD wins over it).
     */
    public void setPassword(String password)
    {
        m_password = password;
    }

    @Override
    public Connection getConnection() throws SQLException
    {
        return getConnection(m_user, m_password);
    }

    @Override
    public Connection getConnection(String user, String password) throws SQLException
    {
        return connect(user, password);
    }

    @Override
    public PooledConnection getPooledConnection() throws SQLException
    {
        return getPooledConnection(m_user, m_password);
    }

    @Override
    public PooledConnection getPooledConnection(String user, String password) throws SQLException
    {
        SConnection connection = connect(user, password);
        try
        {
            return connection.getJDBCObjectFactory().newPooledConnection(connection);
        }
        catch (SQLException e)
        {
            connection.close();
            throw e;
        }
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException
    {
        return m_logWriter;
    }

    /**
     * Records the writer; the driver logs through its own loggers.
     */
    @Override
    public void setLogWriter(PrintWriter out) throws SQLException
    {
        m_logWriter = out;
    }

    /**
     * Records the timeout; the connection's own timeout settings limit how long it takes.
     */
    @Override
    public void setLoginTimeout(int seconds) throws SQLException
    {
        m_loginTimeout = seconds;
    }

    @Override
    public int getLoginTimeout() throws SQLException
    {
        return m_loginTimeout;
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return WrapperUtilities.isWrapperFor(iface, this);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        return WrapperUtilities.unwrap(iface, this);
    }

    private SConnection connect(String user, String password) throws SQLException
    {
        Properties urlProperties = BaseConnectionFactory.parseURL(m_url, getSubProtocol(), this::parseSubName);
        if (null == urlProperties)
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.INVALID_URL, null, ExceptionType.DEFAULT, String.valueOf(m_url));
        }
        Properties properties = new Properties();
        if (null != user)
        {
            properties.setProperty("user", user);
        }
        if (null != password)
        {
            properties.setProperty("password", password);
        }
        return BaseConnectionFactory.connect(
            m_url, urlProperties, properties, s_dsiDriverClassName, createJDBCObjectFactory());
    }
}
