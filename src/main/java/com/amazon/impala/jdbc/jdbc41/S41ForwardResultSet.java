package com.amazon.impala.jdbc.jdbc41;

import com.amazon.impala.dsi.dataengine.interfaces.IArray;
import com.amazon.impala.dsi.dataengine.interfaces.IResultSet;
import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.jdbc.common.SArray;
import com.amazon.impala.jdbc.common.SForwardResultSet;
import com.amazon.impala.jdbc.common.SStatement;
import com.amazon.impala.jdbc.jdbc41.utilities.ResultSetUtilities;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.utilities.JDBCVersion;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class S41ForwardResultSet extends SForwardResultSet 
{
    public S41ForwardResultSet(
                                SStatement  statement,
                                IResultSet  dsiResultSet,
                                ILogger     logger) 
        throws SQLException
    {
        super(statement, dsiResultSet, logger);
        m_jdbcVersion = JDBCVersion.JDBC41;
    }
	@Override
	public ResultSetMetaData getMetaData() throws SQLException 
	{
		try
		{
            LogUtilities.logFunctionEntrance(this.getLogger());
            this.checkIfOpen();
			initializeColumnsIfNeeded();
            if(null == this.getResultSetMetaData())
            {
                initializeResultSetColumns();
                this.setResultSetMetadata(new S41ResultSetMetaData(getResultSetColumns(),
                                                                        getLogger(),
                                                                        getWarningListener()));
            }
            return this.getResultSetMetaData();
		}
        catch (Exception exception)
		{
			throw ExceptionConverter.getInstance().toSQLException(exception, 
					                                  getWarningListener(),
                                                      getLogger());
        }
	}
	/**
     * Retrieves the value of the designated column in the current row of this ResultSet object as an object in the Java programming language.
     * This method will throw an exception if the conversion to the type specified by the parameter type fails.
     * @param columnIndex   the first column is 1, the second is 2, ...
     * @param type  Class representing the Java data type to convert the designated column to.
     * @return  an instance of type holding the column value
     * @throws SQLException 
     *           if conversion to the desired type fails
     */
    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException
    {
        try
        {
            LogUtilities.logFunctionEntrance(m_logger, columnIndex, type);
            this.checkIfOpen();
            return (T) ResultSetUtilities.getObjectByType(this, columnIndex, type);
        } catch (Exception exception)
        {
            throw ExceptionConverter.getInstance().toSQLException(exception, 
                                                 this.getWarningListener(),
                                                 this.getLogger());
        }
    }

    /**
     * Gets the value of the designated column in the current row of this ResultSet object as an Object in the Java programming language.
     * @param columnLabel the label of the column
     * @param type  Class representing the Java data type to convert the designated column to.
     * @return  an instance of type holding the column value
     */
    @Override
    public <T> T getObject(String columnLabel, Class<T> type)
    throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, columnLabel, type);
        return getObject(findColumn(columnLabel), type);
    }

	@Override
	protected SArray createArrayResult(IArray array) throws SQLException {
		return new S41Array(array,
                           getParentConnection(),
                           this.getLogger(),
                           this.getWarningListener());
	}

}
