/*
 * Builds result sets for the JDBC 4.2 DatabaseMetaData calls: createMetaDataResult asks the data
 * engine for a metadata result in JDBC 4.2 order and wraps it in a Hive42MetaDataProxy bound to
 * the parent connection kept at construction.
 */
package com.amazon.impala.hivecommon.jdbc42;

import com.amazon.impala.dsi.dataengine.interfaces.IDataEngine;
import com.amazon.impala.dsi.dataengine.interfaces.IResultSet;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceID;
import com.amazon.impala.dsi.dataengine.utilities.OrderType;
import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.hivecommon.core.HiveJDBCStatement;
import com.amazon.impala.jdbc.common.SConnection;
import com.amazon.impala.jdbc.jdbc42.S42DatabaseMetaData;
import com.amazon.impala.support.ILogger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class Hive42DatabaseMetaData extends S42DatabaseMetaData {
	
	/**
	 * Kept because the proxy needs an SConnection to build its Hive42Statement.
	 */
	SConnection parent_Conn;

	public Hive42DatabaseMetaData(SConnection parentConnection, ILogger logger) throws SQLException {
		super(parentConnection, logger);
		this.parent_Conn = parentConnection;
	}
	
	@Override
	protected synchronized ResultSet createMetaDataResult(MetadataSourceID metadataSourceID,
			List<String> searchAttributes) throws SQLException {
		IResultSet fetchResult = null;
		try {
			// The search attributes are cast to ArrayList, so callers must pass one; a
			// ClassCastException otherwise is caught below and converted to SQLException.
			fetchResult = ((IDataEngine) m_dataEngine).makeNewMetadataResult(metadataSourceID,
					(ArrayList<String>) searchAttributes, getSearchStringEscape(), getIdentifierQuoteString(), false,
					OrderType.JDBC_42);
			ResultSet resultSet = new Hive42MetaDataProxy(this, fetchResult, metadataSourceID,
					(HiveJDBCStatement) m_parentStatement, parent_Conn, m_logger);
			m_resultSets.add(resultSet);

			return resultSet;
		} 
		catch (Exception e) {
			throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener);
		}
	}

}
