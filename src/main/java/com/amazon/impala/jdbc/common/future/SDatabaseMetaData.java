package com.amazon.impala.jdbc.common.future;

import com.amazon.impala.dsi.core.interfaces.IStatement;
import com.amazon.impala.dsi.dataengine.interfaces.future.IDataEngine;
import com.amazon.impala.dsi.dataengine.interfaces.future.IResultSet;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceID;
import com.amazon.impala.dsi.dataengine.utilities.OrderType;
import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.jdbc.common.BaseDatabaseMetaData;
import com.amazon.impala.jdbc.common.SConnection;
import com.amazon.impala.jdbc.common.utilities.future.ClientInfoPropertiesMetadataSource;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Metadata object factory and handler (proxy).
 *
 */
public abstract class SDatabaseMetaData extends BaseDatabaseMetaData<IDataEngine> {

    //--------------------------------------------------------------------------
    // Constructor(s)

    /**
     * Constructor for this class.
     *
     * @param parentConnection The parent connection of this object.
     * @param logger           The logger for this class.
     *
     * @throws SQLException Thrown if there is an error in creating this object.
     */
    protected SDatabaseMetaData(SConnection parentConnection, ILogger logger)
        throws SQLException
    {
        super(parentConnection, logger);
    }

    //--------------------------------------------------------------------------
    // Protected Methods

    /**
     * Create the data engine.
     *
     * @param statement The statement to work with.
     *
     * @return The data engine.
     *
     * @throws ErrorException Thrown if there is an error creating the data
     engine.
     */
    @Override
    protected IDataEngine createDataEngine(IStatement statement)
        throws ErrorException {
        return (IDataEngine)m_parentStatement.createDataEngine();
    }

    /**
     * Close the data engine.
     *
     */
    @Override
    protected void closeDataEngine(IDataEngine dataEngine) {
        dataEngine.close();
    }

    /**
     * Create a new metadata result.
     *
     * @param catalog
     *        The catalog.
     * @param tables
     *        The tables.
     * @param orderType
     *        The type of order.
     *
     * @return The IResultSet.
     *
     * @throws ErrorException
     *         Thrown if there is an error creating the metadata result set.
     */
    protected IResultSet createDSIMetadataResult(
        MetadataSourceID catalog,
        List<String> tables,
        OrderType orderType) throws ErrorException, SQLException {
        return m_dataEngine.makeNewMetadataResult(new IDataEngine.MetadataParameters(catalog, tables,
            getSearchStringEscape(), getIdentifierQuoteString(), false, orderType));
    }

    /**
     * Wrap the given IResultSet into an appropriate ResultSet.
     *
     * @param dsiResultSet The IResultSet.
     * @param catalog      The catalog for this metadata operation.
     *
     * @return The result.
     *
     * @throws SQLException if there is an error with the mapping.
     */
    protected abstract ResultSet wrapDSIMetadataResultSet(
        IResultSet dsiResultSet,
        MetadataSourceID catalog)
        throws SQLException;

    /**
     * Wrap the given IResultSet into an appropriate ResultSet.
     *
     * @param dsiResultSet The IResultSet.
     *
     * @return The result.
     *
     * @throws SQLException if there is an error with the mapping.
     */
    protected abstract ResultSet wrapDSIResultSet(
        IResultSet dsiResultSet)
        throws SQLException;

    /**
     * Get the JDBC order type based on the JDBC Version.
     *
     * @return The OrderType.
     */
    protected abstract OrderType getJDBCOrderType();

    /**
     * Create a new metadata result.
     *
     * @param catalog
     *        The catalog.
     * @param tables
     *        The tables.
     * @param orderType
     *        The type of order.
     *
     * @return The ResultSet.
     *
     * @throws SQLException
     *         Thrown if there is an error creating the metadata result set.
     */
    protected ResultSet doCreateMetadataResult(
        MetadataSourceID catalog,
        List<String> tables,
        OrderType orderType) throws SQLException {
        try {
            return wrapDSIMetadataResultSet(createDSIMetadataResult(catalog, tables, orderType), catalog);
        }
        catch (ErrorException e) {
            throw ExceptionConverter.getInstance().toSQLException(
                e, m_parentStatement.getWarningListener());
        }
    }

    /**
     * Create a new metadata result.
     *
     * @param catalog
     *        The catalog.
     * @param tables
     *        The tables.
     *
     * @return The ResultSet.
     *
     * @throws SQLException
     *         Thrown if there is an error creating the metadata result set.
     */
    @Override
    protected ResultSet createMetaDataResult(
        MetadataSourceID catalog,
        List<String> tables) throws SQLException {
        return doCreateMetadataResult(catalog, tables, getJDBCOrderType());
    }

    /**
     * Create a new unordered metadata result.
     *
     * @param catalog
     *        The catalog.
     * @param tables
     *        The tables.
     *
     * @return The ResultSet.
     *
     * @throws SQLException
     *         Thrown if there is an error creating the metadata result set.
     */
    @Override
    protected ResultSet createUnorderedMetaDataResult(
        MetadataSourceID catalog,
        List<String> tables) throws SQLException {
        return doCreateMetadataResult(catalog, tables, OrderType.NONE);
    }

    @Override
    protected ResultSet createNullMetaDataResult(
        MetadataSourceID catalog) throws SQLException {
        return wrapDSIMetadataResultSet(null, catalog);
    }

    @Override
    public ResultSet getClientInfoProperties() throws SQLException {
        return wrapDSIResultSet(
            new ClientInfoPropertiesMetadataSource(m_parentConnection.getConnection().getClientInfoProperties(),
                m_parentConnection.getWarningListener()));
    }
}
