/*
 * Supplies JDBC 4.1 database metadata by asking the data engine for metadata result sets and
 * wrapping each one in an S41MetaDataProxy. The three synchronized factory methods differ only in
 * ordering or source: JDBC 4.1 ordering, no ordering, or no engine result at all. Each factory
 * registers its proxy in m_resultSets before returning it. Public methods such as getPseudoColumns
 * check the parent connection, pack their arguments into a list, call a factory and convert any
 * failure into SQLException.
 */
package com.amazon.impala.jdbc.jdbc41;

import com.amazon.impala.dsi.dataengine.interfaces.IDataEngine;
import com.amazon.impala.dsi.dataengine.interfaces.IResultSet;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceID;
import com.amazon.impala.dsi.dataengine.utilities.OrderType;
import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.jdbc.common.SConnection;
import com.amazon.impala.jdbc.common.SDatabaseMetaData;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class S41DatabaseMetaData extends SDatabaseMetaData
{
    public S41DatabaseMetaData(
                                SConnection connection,
                                ILogger     logger) 
    throws SQLException
    {
        super(connection, logger);
    }
    /**
     * Asks for rows in JDBC 4.1 order. argList is cast to ArrayList, so any other List type fails
     * with ClassCastException, which ends up as SQLException. All three factories add to the
     * shared m_resultSets under the same object lock.
     */
    @Override
    protected synchronized ResultSet createMetaDataResult(MetadataSourceID callerId, List<String> argList)
    throws SQLException
    {
        try
        {
            IResultSet metaDataResultSet = ((IDataEngine)m_dataEngine).makeNewMetadataResult(
                                                    callerId,
                                                    (ArrayList<String>)argList,
                                                    getSearchStringEscape(),
                                                    getIdentifierQuoteString(),
                                                    false,
                                                    OrderType.JDBC_41);
            S41MetaDataProxy proxy = new S41MetaDataProxy(this, metaDataResultSet, callerId, m_logger);
            m_resultSets.add(proxy);
            return proxy;
        } catch (Exception exception)
        {
            throw ExceptionConverter.getInstance().toSQLException(exception, m_warningListener);
        }

    }
    /* (non-Javadoc)
     * @see com.amazon.impala.jdbc.common.SDatabaseMetaData#createNullMetaDataResult(com.amazon.impala.dsi.dataengine.utilities.MetadataSourceID)
     */
    @Override
    protected synchronized ResultSet createNullMetaDataResult(MetadataSourceID metaDataResultType)
    throws SQLException
    {
        try
        {
            // Serves metadata calls with no engine result: the proxy receives a null IResultSet
            // but still records the requested result type.
            S41MetaDataProxy proxy = new S41MetaDataProxy(this, null, metaDataResultType, m_logger);
            m_resultSets.add(proxy);
            return proxy;
        } catch (Exception exception)
        {
            throw ExceptionConverter.getInstance().toSQLException(exception, m_warningListener);
        }
    } 

    /**
     * Same as createMetaDataResult except OrderType.NONE, so rows come back in whatever order the
     * engine produces them.
     */
    @Override
    protected synchronized ResultSet createUnorderedMetaDataResult(MetadataSourceID callerId, List<String> argList)
    throws SQLException
    {
        try
        {
            IResultSet metaDataResultSet = ((IDataEngine)m_dataEngine).makeNewMetadataResult(
                                                    callerId,
                                                    (ArrayList<String>)argList,
                                                    getSearchStringEscape(),
                                                    getIdentifierQuoteString(),
                                                    false,
                                                    OrderType.NONE);
            S41MetaDataProxy proxy = new S41MetaDataProxy(this, metaDataResultSet, callerId, m_logger);
            m_resultSets.add(proxy);
            return proxy;
        } catch (Exception exception)
        {
            throw ExceptionConverter.getInstance().toSQLException(exception, m_warningListener);
        }

    }

	@Override
	public int getJDBCMinorVersion() throws SQLException
	{
		try
        {
			LogUtilities.logFunctionEntrance(m_logger);
			// Reports minor version 1 only after the parent connection passes its check.
			this.checkParentConnection();
			return JDBC_MINOR_VERSION;
        }
        catch (Exception exception) 
        {
            throw ExceptionConverter.getInstance().toSQLException(exception,
                                                      m_warningListener,
                                                      m_logger);
        }
	}

	@Override
    public ResultSet getPseudoColumns(   String    catalog,
                                         String    schemaPattern,
                                         String    tableNamePattern,
                                         String    columnNamePattern) throws SQLException
    {
        try
        {
            LogUtilities.logFunctionEntrance(m_logger, catalog, schemaPattern, tableNamePattern, columnNamePattern);
            this.checkParentConnection();

		   // The list is positional: catalog, schema, table, column. Null arguments stay as null
		   // entries rather than being dropped, so the list always holds four elements.
		   ArrayList<String> argList = new ArrayList<String>();

		   argList.add(catalog);
		   argList.add(schemaPattern);
		   argList.add(tableNamePattern);
		   argList.add(columnNamePattern);

            // Uses the ordered factory, so pseudo-column rows follow JDBC 4.1 ordering.
            return (ResultSet)createMetaDataResult(MetadataSourceID.PSEUDO_COLUMNS_JDBC41, argList);
        }
        catch (Exception exception)
        {
            throw ExceptionConverter.getInstance().toSQLException(exception,
                                                        m_warningListener,
                                                        m_logger);
        } 
   }

    private static final int JDBC_MINOR_VERSION = 1;

    /**
     * Answers false with no connection check or logging, so it returns the same result even after
     * the parent connection is closed.
     */
    @Override
    public boolean generatedKeyAlwaysReturned() throws SQLException {
        return false;
    }
};
