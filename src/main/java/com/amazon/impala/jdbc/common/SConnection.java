/*
 * Adapts a DSI connection to java.sql.Connection. Statement, prepared and callable creation checks
 * that the connection is open and that the result-set arguments are valid, asks the DSI connection
 * for a statement, has the object factory wrap it, and records the wrapper so closeChildObjects
 * can close it later. Transaction calls (auto-commit, commit, rollback, savepoints) run under
 * m_transactionLock and go to the DSI connection. Isolation, read-only, holdability, type map and
 * client info are kept in fields of this object. DSI failures pass through ExceptionConverter with
 * the shared warning listener, and once close sets the closed flag every method that calls
 * checkIfOpen fails.
 */
package com.amazon.impala.jdbc.common;

import com.amazon.impala.dsi.core.impl.DSIConnection;
import com.amazon.impala.dsi.core.impl.DSIDriverSingleton;
import com.amazon.impala.dsi.core.interfaces.IConnection;
import com.amazon.impala.dsi.core.interfaces.IDriver;
import com.amazon.impala.dsi.core.utilities.Variant;
import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.exceptions.JDBCMessageKey;
import com.amazon.impala.jdbc.common.utilities.WrapperUtilities;
import com.amazon.impala.jdbc.interfaces.IDatabaseMetaData;
import com.amazon.impala.jdbc.interfaces.IJDBCCallableStatement;
import com.amazon.impala.jdbc.interfaces.IJDBCConnection;
import com.amazon.impala.jdbc.interfaces.IJDBCObjectFactory;
import com.amazon.impala.jdbc.interfaces.IJDBCPreparedStatement;
import com.amazon.impala.jdbc.interfaces.IJDBCStatement;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ExceptionType;

import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * JDBC connection over a connected DSI connection. The version-specific subclasses add the
 * methods of their JDBC version.
 */
public abstract class SConnection implements IJDBCConnection
{
    /** The DSI connection. */
    protected IConnection m_connection;

    /** Collects the warnings of the connection. */
    protected SWarningListener m_warningListener;

    /** The connection's logger. */
    protected ILogger m_logger;

    /** Guards auto-commit changes against other transaction calls. */
    protected final Object m_transactionLock = new Object();

    /**
     * Kept only to be returned by getURL; nothing in this class parses it.
     */
    private final String m_url;
    /**
     * Null until the package-private setUserName is called; this class never sets it itself.
     */
    private String m_userName = null;
    /**
     * Null when the deprecated two-argument constructor is used, until setJDBCObjectFactory
     * supplies one; every statement and metadata creation goes through it.
     */
    private IJDBCObjectFactory m_objectFactory;
    /**
     * Volatile so a close on one thread is seen by checkIfOpen and isValid on others without
     * locking; once true it is never reset.
     */
    private volatile boolean m_isClosed = false;
    /**
     * Statements created here and not yet removed. The LinkedHashSet keeps creation order for
     * closing and ignores a second add of the same statement; access is synchronized on the set
     * itself.
     */
    private final Set<SStatement> m_statements = new LinkedHashSet<SStatement>();
    /**
     * Created lazily by getMetaData and cached; closeChildObjects closes it and sets it back to
     * null.
     */
    private IDatabaseMetaData m_metadata = null;
    /**
     * Holdability used by every create and prepare overload that takes none; setHoldability
     * changes it only after checkHoldability accepts the value.
     */
    private int m_holdability = ResultSet.CLOSE_CURSORS_AT_COMMIT;
    /**
     * Set in the constructor from supportsTransactions and afterwards only by
     * setTransactionIsolation; it lives only in this object and is not sent to the DSI connection.
     */
    private int m_transactionIsolation;
    private boolean m_isReadOnly = false;
    /**
     * Replaced wholesale by setTypeMap, where a null argument gives a fresh empty map; getTypeMap
     * hands out this same instance.
     */
    private Map<String, Class<?>> m_typeMap = new HashMap<String, Class<?>>();
    /**
     * Client info lives only here; all reads and writes lock on this object, and getClientInfo()
     * returns a copy.
     */
    private final Properties m_clientInfo = new Properties();
    /**
     * Counter behind unnamed savepoints, incremented under m_transactionLock so two threads never
     * get the same number.
     */
    private int m_savepointCount = 0;

    /**
     * Constructor.
     *
     * @param connection     The connected DSI connection.
     * @param url            The URL the connection was made with.
     * @param objectFactory  The factory of the connection's JDBC objects.
     *
     * @throws SQLException never by this class; subclasses may.
     */
    public SConnection(IConnection connection, String url, IJDBCObjectFactory objectFactory)
        throws SQLException
    {
        // m_connection must be set before supportsTransactions runs at the end of the constructor,
        // since that method reads a property from it.
        m_connection = connection;
        m_url = url;
        m_objectFactory = objectFactory;
        m_logger = connection.getConnectionLog();
        IWarningListener listener = connection.getWarningListener();
        // Reuses the DSI connection's listener when it already is an SWarningListener, so DSI
        // warnings and JDBC getWarnings share one list.
        if (listener instanceof SWarningListener)
        {
            m_warningListener = (SWarningListener) listener;
        }
        else
        {
            // Otherwise builds one with the driver's message source and locale, or with nulls when
            // no driver singleton exists, and registers it so the DSI connection reports into it.
            IDriver driver = DSIDriverSingleton.getInstance();
            m_warningListener = (null == driver)
                ? new SWarningListener(null, null)
                : new SWarningListener(driver.getMessageSource(), driver.getLocale());
            connection.registerWarningListener(m_warningListener);
        }
        // Default isolation is READ_COMMITTED when the DSI connection advertises transaction
        // support, otherwise NONE.
        m_transactionIsolation =
            supportsTransactions() ? TRANSACTION_READ_COMMITTED : TRANSACTION_NONE;
    }

    /**
     * Constructor for a connection whose factory is set when the factory wraps it.
     *
     * @param connection  The connected DSI connection.
     * @param url         The URL the connection was made with.
     *
     * @throws SQLException never by this class; subclasses may.
     */
    @Deprecated
    public SConnection(IConnection connection, String url) throws SQLException
    {
        // Leaves the object factory null; it must be set through setJDBCObjectFactory before any
        // statement or metadata is created.
        this(connection, url, null);
    }

    // /////////////////////////////////////////////////////////////////////////////////////////
    // Access for the other JDBC objects.
    // /////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public SWarningListener getWarningListener()
    {
        return m_warningListener;
    }

    @Override
    public IConnection getDSIConnection()
    {
        return m_connection;
    }

    /**
     * @return the DSI connection.
     */
    public IConnection getConnection()
    {
        // Returns the same object as getDSIConnection.
        return m_connection;
    }

    /**
     * @return the factory of the connection's JDBC objects.
     */
    public IJDBCObjectFactory getJDBCObjectFactory()
    {
        return m_objectFactory;
    }

    /**
     * Package-private setter for the factory that the deprecated constructor leaves null.
     */
    void setJDBCObjectFactory(IJDBCObjectFactory objectFactory)
    {
        m_objectFactory = objectFactory;
    }

    /**
     * @return the URL the connection was made with.
     */
    public String getURL()
    {
        return m_url;
    }

    /**
     * @return the user name the connection was made with, or null.
     */
    public String getUserName()
    {
        return m_userName;
    }

    /**
     * Package-private; getUserName returns null until this is called.
     */
    void setUserName(String userName)
    {
        m_userName = userName;
    }

    /**
     * @return the logger of the connection.
     */
    public ILogger getLogger()
    {
        return m_logger;
    }

    /**
     * Closes the statements and the metadata that the connection created.
     */
    @Override
    public void closeChildObjects()
    {
        // Copy and clear under the lock, then close outside it, so a statement close that calls
        // back into removeStatement neither blocks nor changes the list being iterated.
        List<SStatement> statements;
        synchronized (m_statements)
        {
            statements = new ArrayList<SStatement>(m_statements);
            m_statements.clear();
        }
        for (SStatement statement : statements)
        {
            try
            {
                // A failing close is logged and the loop goes on, so one bad statement does not
                // leave the rest open.
                statement.close();
            }
            catch (SQLException e)
            {
                LogUtilities.logError(e, m_logger);
            }
        }
        // Metadata is closed after the statements and cleared, so a later getMetaData would build
        // a new one.
        if (null != m_metadata)
        {
            m_metadata.close();
            m_metadata = null;
        }
    }

    /**
     * Called by register for each statement this connection creates; adding the same statement
     * twice keeps one entry.
     */
    void addStatement(SStatement statement)
    {
        synchronized (m_statements)
        {
            m_statements.add(statement);
        }
    }

    /**
     * Removing a statement that is not in the set does nothing.
     */
    void removeStatement(SStatement statement)
    {
        synchronized (m_statements)
        {
            m_statements.remove(statement);
        }
    }

    /**
     * @throws SQLException CONNECTION_CLOSED if the connection is closed.
     */
    protected void checkIfOpen() throws SQLException
    {
        // Called at the start of nearly every operation so it fails with CONNECTION_CLOSED after
        // close; isClosed, isValid, close, the createClob-style methods and the wrapper methods
        // skip it.
        if (m_isClosed)
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.CONNECTION_CLOSED, m_warningListener, ExceptionType.DEFAULT);
        }
    }

    /**
     * Marks the connection closed without releasing anything.
     */
    protected void markConnectionClosed()
    {
        // Only sets the flag. close calls this before abortInternal, so other calls are already
        // rejected while children are closed and the connection is disconnected.
        m_isClosed = true;
    }

    /**
     * Closes the child objects and disconnects the DSI connection, for abort().
     *
     * @throws SQLException if disconnecting fails.
     */
    protected void abortInternal() throws SQLException
    {
        // Child objects are closed before disconnecting, so statements are released while the DSI
        // connection is still up.
        closeChildObjects();
        try
        {
            m_connection.disconnect();
        }
        catch (Exception e)
        {
            // Any failure from disconnect, checked or unchecked, becomes a SQLException built with
            // the connection's listener and logger.
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    /**
     * @return true if the DSI connection reports transaction support.
     */
    protected boolean supportsTransactions()
    {
        // A nonzero value means capable; a missing property, or one whose getLong fails, counts as
        // no support. For example, 1 gives true and 0 gives false.
        Variant capable = m_connection.getProperty(DSIConnection.CONN_TXN_CAPABLE);
        try
        {
            return null != capable && 0 != capable.getLong();
        }
        catch (Exception e)
        {
            return false;
        }
    }

    // /////////////////////////////////////////////////////////////////////////////////////////
    // java.sql.Connection
    // /////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public Statement createStatement() throws SQLException
    {
        // Defaults are forward-only, read-only and the connection's current holdability.
        return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, m_holdability);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
    {
        return createStatement(resultSetType, resultSetConcurrency, m_holdability);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
        throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, resultSetType, resultSetConcurrency, resultSetHoldability);
        checkIfOpen();
        // Arguments are checked before the DSI statement is created, so a rejected type or
        // concurrency allocates nothing.
        checkResultSetArguments(resultSetType, resultSetConcurrency, resultSetHoldability);
        try
        {
            // The DSI connection makes the statement and the factory wraps it, then register
            // records it so closing the connection closes it too. Any exception here, including a
            // factory result that is not an SStatement, is converted to a SQLException.
            IJDBCStatement statement = m_objectFactory.newStatement(
                m_connection.createStatement(), this, resultSetHoldability);
            return register(statement);
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    @Override
    public IJDBCPreparedStatement prepareStatement(String sql) throws SQLException
    {
        // Delegates with forward-only, read-only and the current holdability, so every prepare
        // overload ends in the four-argument form.
        return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, m_holdability);
    }

    @Override
    public IJDBCPreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, sql, autoGeneratedKeys);
        if (Statement.RETURN_GENERATED_KEYS != autoGeneratedKeys
            && Statement.NO_GENERATED_KEYS != autoGeneratedKeys)
        {
            throw invalidArgument(autoGeneratedKeys, "autoGeneratedKeys");
        }
        // After the check the key request is dropped: the statement is prepared as if plain
        // prepareStatement(sql) had been called.
        checkGeneratedKeysRequest(sql, Statement.RETURN_GENERATED_KEYS == autoGeneratedKeys);
        return prepareStatement(sql);
    }

    @Override
    public IJDBCPreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, sql, columnIndexes);
        // A null or empty index array counts as no key request, so it never reaches the
        // not-capable error.
        checkGeneratedKeysRequest(sql, null != columnIndexes && 0 < columnIndexes.length);
        return prepareStatement(sql);
    }

    @Override
    public IJDBCPreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, sql, columnNames);
        // Same rule with column names: null or empty means no keys were requested.
        checkGeneratedKeysRequest(sql, null != columnNames && 0 < columnNames.length);
        return prepareStatement(sql);
    }

    @Override
    public IJDBCPreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
        throws SQLException
    {
        return prepareStatement(sql, resultSetType, resultSetConcurrency, m_holdability);
    }

    @Override
    public IJDBCPreparedStatement prepareStatement(
        String sql,
        int resultSetType,
        int resultSetConcurrency,
        int resultSetHoldability) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        checkIfOpen();
        checkResultSetArguments(resultSetType, resultSetConcurrency, resultSetHoldability);
        try
        {
            IJDBCPreparedStatement statement = m_objectFactory.newPreparedStatement(
                sql, m_connection.createStatement(), this, resultSetHoldability);
            // register returns the object it was given, so the cast back to the prepared interface
            // holds for what the factory created.
            return (IJDBCPreparedStatement) register(statement);
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException
    {
        // Same defaults as createStatement.
        return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, m_holdability);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
        throws SQLException
    {
        return prepareCall(sql, resultSetType, resultSetConcurrency, m_holdability);
    }

    @Override
    public CallableStatement prepareCall(
        String sql,
        int resultSetType,
        int resultSetConcurrency,
        int resultSetHoldability) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        checkIfOpen();
        checkResultSetArguments(resultSetType, resultSetConcurrency, resultSetHoldability);
        try
        {
            IJDBCCallableStatement statement = m_objectFactory.newCallableStatement(
                sql, m_connection.createStatement(), this, resultSetHoldability);
            return (CallableStatement) register(statement);
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    /**
     * Returns the SQL as the connection would send it to the data source.
     */
    @Override
    public String nativeSQL(String sql) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, sql);
        checkIfOpen();
        try
        {
            // Translation is left entirely to the DSI connection; failures are converted like the
            // other calls.
            return m_connection.toNativeSQL(sql);
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, autoCommit);
        checkIfOpen();
        // Checking support, committing and setting the property happen under the transaction lock,
        // so a commit or rollback on another thread cannot land between them.
        synchronized (m_transactionLock)
        {
            try
            {
                // Turning auto-commit off needs transaction support; turning it on is allowed
                // either way.
                if (!autoCommit && !supportsTransactions())
                {
                    throw ExceptionConverter.getInstance().toSQLException(
                        JDBCMessageKey.DRIVER_NOT_CAPABLE, m_warningListener, ExceptionType.FEATURE_NOT_IMPLEMENTED);
                }
                // Switching from off to on commits the open transaction first; if auto-commit is
                // already on, no commit is sent.
                if (autoCommit && !getAutoCommit())
                {
                    m_connection.commit();
                }
                // Stored as an unsigned 32-bit Variant, 1 for on and 0 for off, which is the form
                // getAutoCommit reads.
                m_connection.setProperty(
                    DSIConnection.CONN_AUTOCOMMIT, new Variant(Variant.TYPE_UINT32, Long.valueOf(autoCommit ? 1L : 0L)));
            }
            catch (Exception e)
            {
                throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
            }
        }
    }

    @Override
    public boolean getAutoCommit() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        checkIfOpen();
        try
        {
            Variant autoCommit = m_connection.getProperty(DSIConnection.CONN_AUTOCOMMIT);
            // A missing property reads as auto-commit on, and any nonzero value also means on.
            return null == autoCommit || 0 != autoCommit.getLong();
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    @Override
    public void commit() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        checkIfOpen();
        synchronized (m_transactionLock)
        {
            try
            {
                m_connection.commit();
            }
            catch (Exception e)
            {
                throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
            }
        }
    }

    @Override
    public void rollback() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        checkIfOpen();
        synchronized (m_transactionLock)
        {
            try
            {
                m_connection.rollback();
            }
            catch (Exception e)
            {
                throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
            }
        }
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, savepoint);
        checkIfOpen();
        synchronized (m_transactionLock)
        {
            try
            {
                // Only the savepoint's name is passed on and its id plays no part. A null
                // savepoint raises a NullPointerException here, which the catch converts.
                m_connection.rollback(savepoint.getSavepointName());
            }
            catch (Exception e)
            {
                throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
            }
        }
    }

    @Override
    public Savepoint setSavepoint() throws SQLException
    {
        final int id;
        synchronized (m_transactionLock)
        {
            // The number is taken under the lock; for example, the third unnamed savepoint is
            // named SAVEPOINT_3 and has id 3.
            id = ++m_savepointCount;
        }
        return createSavepoint("SAVEPOINT_" + id, id);
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException
    {
        // Named savepoints get id 0, which makes their getSavepointId throw DRIVER_NOT_CAPABLE.
        return createSavepoint(name, 0);
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, savepoint);
        checkIfOpen();
        synchronized (m_transactionLock)
        {
            try
            {
                // As with rollback, only the name reaches the DSI connection.
                m_connection.releaseSavepoint(savepoint.getSavepointName());
            }
            catch (Exception e)
            {
                throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
            }
        }
    }

    @Override
    public void close() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // A second close returns at once. The flag is set before any cleanup, so a failing
        // disconnect still leaves the connection marked closed.
        if (m_isClosed)
        {
            return;
        }
        markConnectionClosed();
        abortInternal();
    }

    @Override
    public boolean isClosed() throws SQLException
    {
        // Reports only the local flag and does not probe the DSI connection, unlike isValid.
        return m_isClosed;
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        checkIfOpen();
        // Created on the first call and reused, so repeated calls return the same object until
        // close.
        if (null == m_metadata)
        {
            m_metadata = m_objectFactory.newDatabaseMetaData(this, m_logger);
        }
        return m_metadata;
    }

    /**
     * Records the hint; the data engine does not change how it runs statements for it.
     */
    @Override
    public void setReadOnly(boolean readOnly) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, readOnly);
        checkIfOpen();
        m_isReadOnly = readOnly;
    }

    @Override
    public boolean isReadOnly() throws SQLException
    {
        checkIfOpen();
        return m_isReadOnly;
    }

    /**
     * The DSI connection has no catalogs, so the request is ignored, as JDBC allows.
     */
    @Override
    public void setCatalog(String catalog) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, catalog);
        checkIfOpen();
    }

    /**
     * @return null: the DSI connection has no catalogs.
     */
    @Override
    public String getCatalog() throws SQLException
    {
        checkIfOpen();
        return null;
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, level);
        checkIfOpen();
        // Only the five standard JDBC level constants pass; for example, 3 fails with
        // INVALID_ARGUMENT naming level.
        switch (level)
        {
            case TRANSACTION_NONE:
            case TRANSACTION_READ_UNCOMMITTED:
            case TRANSACTION_READ_COMMITTED:
            case TRANSACTION_REPEATABLE_READ:
            case TRANSACTION_SERIALIZABLE:
                break;
            default:
                throw invalidArgument(level, "level");
        }
        // Any level other than NONE requires transaction support; NONE is accepted even on a
        // capable connection.
        if (TRANSACTION_NONE != level && !supportsTransactions())
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.DRIVER_NOT_CAPABLE, m_warningListener, ExceptionType.FEATURE_NOT_IMPLEMENTED);
        }
        // The level is only recorded; nothing here forwards it to the DSI connection.
        m_transactionIsolation = level;
    }

    @Override
    public int getTransactionIsolation() throws SQLException
    {
        checkIfOpen();
        return m_transactionIsolation;
    }

    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        checkIfOpen();
        // Warnings come from the shared listener, so they include those the DSI connection
        // reported into it.
        return m_warningListener.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException
    {
        checkIfOpen();
        m_warningListener.clear();
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException
    {
        checkIfOpen();
        return m_typeMap;
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException
    {
        checkIfOpen();
        // The given map itself is kept, not copied; a null map resets the field to an empty
        // HashMap.
        m_typeMap = (null == map) ? new HashMap<String, Class<?>>() : map;
    }

    @Override
    public void setHoldability(int holdability) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, holdability);
        checkIfOpen();
        checkHoldability(holdability);
        // Uses the same rule as statement creation: only the two ResultSet holdability constants
        // pass.
        m_holdability = holdability;
    }

    @Override
    public int getHoldability() throws SQLException
    {
        checkIfOpen();
        return m_holdability;
    }

    @Override
    public Clob createClob() throws SQLException
    {
        // LOB, XML and struct creation are not offered; each method throws DRIVER_NOT_CAPABLE as a
        // feature-not-implemented error, even on a closed connection.
        throw notCapable();
    }

    @Override
    public Blob createBlob() throws SQLException
    {
        throw notCapable();
    }

    @Override
    public NClob createNClob() throws SQLException
    {
        throw notCapable();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException
    {
        throw notCapable();
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public boolean isValid(int timeout) throws SQLException
    {
        // A negative timeout fails, and the message states the accepted range of 0 to infinity;
        // any other value is not used.
        if (timeout < 0)
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.INVALID_TIMEOUT, m_warningListener, ExceptionType.DATA,
                String.valueOf(timeout), String.valueOf(0), String.valueOf(Double.POSITIVE_INFINITY));
        }
        // Short-circuits on the closed flag, so a closed connection never reaches isAlive.
        return !m_isClosed && m_connection.isAlive();
    }

    /**
     * Keeps the value on the client; a null value removes the property.
     */
    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException
    {
        // Client-info setters use their own check because they may only throw
        // SQLClientInfoException.
        checkIfOpenForClientInfo();
        synchronized (m_clientInfo)
        {
            if (null == value)
            {
                // A null value removes the key, because Properties cannot hold null values.
                m_clientInfo.remove(name);
            }
            else
            {
                m_clientInfo.setProperty(name, value);
            }
        }
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException
    {
        checkIfOpenForClientInfo();
        synchronized (m_clientInfo)
        {
            // Replaces rather than merges: existing entries are cleared first, and a null argument
            // leaves the info empty.
            m_clientInfo.clear();
            if (null != properties)
            {
                m_clientInfo.putAll(properties);
            }
        }
    }

    @Override
    public String getClientInfo(String name) throws SQLException
    {
        checkIfOpen();
        synchronized (m_clientInfo)
        {
            return m_clientInfo.getProperty(name);
        }
    }

    @Override
    public Properties getClientInfo() throws SQLException
    {
        checkIfOpen();
        synchronized (m_clientInfo)
        {
            // Returns a copy, so callers cannot change the connection's info except through
            // setClientInfo.
            Properties copy = new Properties();
            copy.putAll(m_clientInfo);
            return copy;
        }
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

    // /////////////////////////////////////////////////////////////////////////////////////////
    // Helpers
    // /////////////////////////////////////////////////////////////////////////////////////////

    private Savepoint createSavepoint(final String name, final int id) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, name);
        checkIfOpen();
        // The DSI savepoint is created under the transaction lock; the returned object only
        // remembers the name and id.
        synchronized (m_transactionLock)
        {
            try
            {
                m_connection.createSavepoint(name);
            }
            catch (Exception e)
            {
                throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
            }
        }
        return new Savepoint()
        {
            @Override
            public int getSavepointId() throws SQLException
            {
                // Id 0 marks a named savepoint, which has no number to report.
                if (0 == id)
                {
                    throw notCapable();
                }
                return id;
            }

            @Override
            public String getSavepointName() throws SQLException
            {
                return name;
            }
        };
    }

    private Statement register(IJDBCStatement statement)
    {
        // The cast requires the factory to produce SStatement instances; callers run this inside
        // their try, so a mismatch becomes a SQLException.
        SStatement sStatement = (SStatement) statement;
        addStatement(sStatement);
        return sStatement;
    }

    private void checkResultSetArguments(int type, int concurrency, int holdability) throws SQLException
    {
        // Type is checked first, then concurrency, then holdability. A known but unsupported value
        // such as TYPE_SCROLL_INSENSITIVE or CONCUR_UPDATABLE fails as not capable; an unknown
        // value such as 42 fails as an invalid argument.
        if (ResultSet.TYPE_FORWARD_ONLY != type)
        {
            if (ResultSet.TYPE_SCROLL_INSENSITIVE != type && ResultSet.TYPE_SCROLL_SENSITIVE != type)
            {
                throw invalidArgument(type, "resultSetType");
            }
            throw notCapable();
        }
        if (ResultSet.CONCUR_READ_ONLY != concurrency)
        {
            if (ResultSet.CONCUR_UPDATABLE != concurrency)
            {
                throw invalidArgument(concurrency, "resultSetConcurrency");
            }
            throw notCapable();
        }
        checkHoldability(holdability);
    }

    private void checkHoldability(int holdability) throws SQLException
    {
        if (ResultSet.HOLD_CURSORS_OVER_COMMIT != holdability
            && ResultSet.CLOSE_CURSORS_AT_COMMIT != holdability)
        {
            throw invalidArgument(holdability, "holdability");
        }
    }

    private void checkGeneratedKeysRequest(String sql, boolean keysRequested) throws SQLException
    {
        // The not-capable error is raised only when keys are requested and
        // SStatement.isInsertStatement accepts the SQL; otherwise the request passes silently.
        if (keysRequested && SStatement.isInsertStatement(sql))
        {
            throw notCapable();
        }
    }

    private void checkIfOpenForClientInfo() throws SQLClientInfoException
    {
        if (m_isClosed)
        {
            // The cast relies on ExceptionConverter returning a SQLClientInfoException for the
            // CLIENT_INFO type.
            throw (SQLClientInfoException) ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.CONNECTION_CLOSED, m_warningListener, ExceptionType.CLIENT_INFO);
        }
    }

    private SQLException notCapable()
    {
        // Returned rather than thrown, so callers write throw notCapable() and the compiler sees
        // the method end.
        return ExceptionConverter.getInstance().toSQLException(
            JDBCMessageKey.DRIVER_NOT_CAPABLE, m_warningListener, ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }

    private SQLException invalidArgument(int value, String name)
    {
        // The value and the parameter name go in as message arguments, for example "42" and
        // "resultSetType".
        return ExceptionConverter.getInstance().toSQLException(
            JDBCMessageKey.INVALID_ARGUMENT, m_warningListener, ExceptionType.DEFAULT,
            String.valueOf(value), name);
    }
}
