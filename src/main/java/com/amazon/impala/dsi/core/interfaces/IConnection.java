package com.amazon.impala.dsi.core.interfaces;

import com.amazon.impala.dsi.core.utilities.ConnSettingRequestMap;
import com.amazon.impala.dsi.core.utilities.Variant;
import com.amazon.impala.dsi.dataengine.interfaces.IArray;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * A DSI connection to the data source: it connects with the settings of the URL and properties,
 * holds the connection properties and creates statements.
 */
public interface IConnection
{
    /**
     * Connects with the given settings.
     *
     * @param settings The connection settings.
     * @throws ErrorException If the connection fails.
     */
    void connect(ConnSettingRequestMap settings) throws ErrorException;

    /**
     * Ends the connection to the data source.
     *
     * @throws ErrorException If the connection cannot be ended cleanly.
     */
    void disconnect() throws ErrorException;

    /**
     * @return True if the connection to the data source still works.
     */
    boolean isAlive();

    /**
     * @return A new statement.
     * @throws ErrorException If the statement cannot be created.
     */
    IStatement createStatement() throws ErrorException;

    /**
     * Creates an array value.
     *
     * @param typeName The type name of the elements.
     * @param elements The elements.
     * @return The array.
     * @throws ErrorException If arrays of the type cannot be created.
     */
    IArray createArrayOf(String typeName, Object[] elements) throws ErrorException;

    /**
     * @param key The number of a connection property.
     * @return The value, or null if the property is not set.
     */
    Variant getProperty(int key);

    /**
     * @param key The number of a connection property.
     * @param value The value.
     * @throws ErrorException If the property does not take the value.
     */
    void setProperty(int key, Variant value) throws ErrorException;

    /**
     * Starts a transaction.
     *
     * @throws ErrorException If transactions are not supported.
     */
    void beginTransaction() throws ErrorException;

    /**
     * Commits the transaction.
     *
     * @throws ErrorException If transactions are not supported.
     */
    void commit() throws ErrorException;

    /**
     * Rolls the transaction back.
     *
     * @throws ErrorException If transactions are not supported.
     */
    void rollback() throws ErrorException;

    /**
     * Rolls the transaction back to a savepoint.
     *
     * @param name The savepoint.
     * @throws ErrorException If savepoints are not supported.
     */
    void rollback(String name) throws ErrorException;

    /**
     * Creates a savepoint.
     *
     * @param name The savepoint.
     * @throws ErrorException If savepoints are not supported.
     */
    void createSavepoint(String name) throws ErrorException;

    /**
     * Releases a savepoint.
     *
     * @param name The savepoint.
     * @throws ErrorException If savepoints are not supported.
     */
    void releaseSavepoint(String name) throws ErrorException;

    /**
     * @param warningListener Receives the warnings of the connection.
     */
    void registerWarningListener(IWarningListener warningListener);

    /**
     * @return The listener that receives the warnings of the connection, or null.
     */
    IWarningListener getWarningListener();

    /**
     * @return The connection log.
     */
    ILogger getConnectionLog();

    /**
     * @param sql A SQL statement as the application writes it.
     * @return The statement as the connection would send it to the data source.
     * @throws ErrorException If the statement cannot be translated.
     */
    String toNativeSQL(String sql) throws ErrorException;
}
