package com.amazon.impala.dsi.core.impl;

import com.amazon.impala.dsi.core.interfaces.IConnection;
import com.amazon.impala.dsi.core.interfaces.IEnvironment;
import com.amazon.impala.dsi.core.utilities.Variant;
import com.amazon.impala.dsi.dataengine.interfaces.IArray;
import com.amazon.impala.dsi.utilities.DSIMessageKey;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;
import com.amazon.impala.support.exceptions.ExceptionType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The base of DSI connections: it keeps the environment, the connection properties and the
 * warning listener.
 */
public abstract class DSIConnection implements IConnection
{
    /** Connection property: auto-commit (1 on, 0 off). */
    public static final int CONN_AUTOCOMMIT = 19;

    /** Connection property: the product name of the data source. */
    public static final int CONN_DBMS_NAME = 41;

    /** Connection property: the product version of the data source. */
    public static final int CONN_DBMS_VER = 42;

    /** Connection property: the transaction capability (0 none). */
    public static final int CONN_TXN_CAPABLE = 136;

    /** Connection property: the current schema; connections with schemas keep it set. */
    public static final int CONN_CURRENT_SCHEMA = 1008;

    private final IEnvironment m_environment;

    private final Map<Integer, Variant> m_properties = new ConcurrentHashMap<Integer, Variant>();

    private IWarningListener m_warningListener = null;

    /**
     * Creates the connection with auto-commit on and no transaction capability.
     *
     * @param environment The environment the connection belongs to.
     * @throws ErrorException If the connection cannot be created.
     */
    protected DSIConnection(IEnvironment environment) throws ErrorException
    {
        m_environment = environment;
        m_properties.put(CONN_AUTOCOMMIT, new Variant(Variant.TYPE_UINT32, Long.valueOf(1L)));
        m_properties.put(CONN_TXN_CAPABLE, new Variant(Variant.TYPE_UINT16, Character.valueOf('\0')));
    }

    /**
     * @return The environment the connection belongs to.
     */
    public IEnvironment getParentEnvironment()
    {
        return m_environment;
    }

    @Override
    public Variant getProperty(int key)
    {
        return m_properties.get(key);
    }

    @Override
    public void setProperty(int key, Variant value) throws ErrorException
    {
        if (null == value)
        {
            m_properties.remove(key);
        }
        else
        {
            m_properties.put(key, value);
        }
    }

    /**
     * Arrays cannot be created on this connection.
     *
     * @throws ErrorException Always (FEATURE_NOT_IMPLEMENTED).
     */
    @Override
    public IArray createArrayOf(String typeName, Object[] elements) throws ErrorException
    {
        throw DSIDriver.s_DSIMessages.createGeneralException(
            DSIMessageKey.NOT_IMPLEMENTED.name(), ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }

    /**
     * @return The statement unchanged: the data source takes it as it is.
     */
    @Override
    public String toNativeSQL(String sql) throws ErrorException
    {
        return sql;
    }

    @Override
    public void registerWarningListener(IWarningListener warningListener)
    {
        m_warningListener = warningListener;
    }

    @Override
    public IWarningListener getWarningListener()
    {
        return m_warningListener;
    }
}
