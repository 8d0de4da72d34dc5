package com.amazon.impala.jdbc.jdbc42;

import com.amazon.impala.dsi.dataengine.interfaces.IResultSet;
import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.exceptions.JDBCMessageKey;
import com.amazon.impala.jdbc.common.SStatement;
import com.amazon.impala.jdbc.jdbc41.S41UpdatableForwardResultSet;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ExceptionType;
import com.amazon.impala.utilities.JDBCVersion;
import com.amazon.impala.utilities.conversion.TypeConverter;

import java.math.BigDecimal;
import java.sql.JDBCType;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLType;

/**
 * Class to facilitate updatable forward result set functionality.
 *
 */
public class S42UpdatableForwardResultSet extends S41UpdatableForwardResultSet {

    /**
     * Constructor.
     *
     * @param statement
     *            the statement
     * @param resultSet
     *            the ResultSet
     * @param logger
     *            the logger instance
     * @throws SQLException
     *             the SQL exception
     */
    public S42UpdatableForwardResultSet(final SStatement statement, final IResultSet resultSet,
                                        final ILogger logger) throws SQLException {
        super(statement, resultSet, logger);

        m_jdbcVersion = JDBCVersion.JDBC42;
    }

    /*
     * Get the result set metadata for JDBC 4.2
     * @see
     * com.amazon.impala.jdbc.jdbc41.S41UpdatableForwardResultSet#getMetaData()
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        try {
            LogUtilities.logFunctionEntrance(getLogger());

            checkIfOpen();

            // Initialize the columns right away.
            initializeColumnsIfNeeded();

            if (null == getResultSetMetaData()) {
                initializeResultSetColumns();

                setResultSetMetadata(new S42ResultSetMetaData(getResultSetColumns(),
                        getLogger(), getWarningListener()));
            }

            return getResultSetMetaData();
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, getWarningListener(), getLogger());
        }
    }

    @Override
    public void updateObject(final int columnIndex, final Object value, final SQLType type)
                                                                        throws SQLException {
        try {
            LogUtilities.logFunctionEntrance(m_logger, columnIndex, value, type);
            
            checkIfOpen();
        
            checkIfValidColumnNumber(columnIndex);
        
            /*
             * Per JDBC spec, if a value is set to a column that previously contained
             * a stream object, the stream should be closed.
             */
            clearStream(columnIndex);
        
            IResultSet resultSet = (IResultSet) m_resultSet;
            TypeMetadata columnTypeMetadata = resultSet
                    .getSelectColumns().get(columnIndex - 1).getTypeMetadata();
        
            // Get the target type.
            int targetJDBCType = type.getVendorTypeNumber();
        
            DataWrapper dataWrapper = new DataWrapper();
            
            if (null == value) {
                dataWrapper.setNull(columnTypeMetadata.getType());
            } else {
                try {
                    // Make a data wrapper for the input value. This is only to get the SQL type and then cast.
                    // It's necessary to start with setting the type to the data itself, then let the built in conversion 
                    // methods handle the conversion from live type to type metadata.
                    DataWrapper inputValWrapper = new DataWrapper();
                    inputValWrapper.setData(TypeConverter.getSqlType(value), value);                    
        
                    // Convert the input value to the correct type. 
                    dataWrapper = TypeConverter.toType(
                            TypeConverter.toType(inputValWrapper, value, targetJDBCType, m_warningListener, getParentConnection()),
                            columnTypeMetadata, m_warningListener, getParentConnection());
                }
                catch (IncorrectTypeException e) {
                    throw ExceptionConverter.getInstance().toSQLException(
                            JDBCMessageKey.PARAM_OBJECT_MISMATCH,
                            m_warningListener, ExceptionType.NON_TRANSIENT, String.valueOf(value));
                }          
            }
        
            m_updateValues.set(columnIndex - 1, dataWrapper);
            m_hasUpdateValues = true;
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    @Override
    public void updateObject(int columnIndex, Object value, SQLType type, int scaleOrLength) throws SQLException {
        try {
            LogUtilities.logFunctionEntrance(m_logger, columnIndex, value, type, scaleOrLength);
            
            checkIfOpen();
        
            checkIfValidColumnNumber(columnIndex);
        
            /*
             * Per JDBC spec, if a value is set to a column that previously contained
             * a stream object, the stream should be closed.
             */
            clearStream(columnIndex);
        
            IResultSet resultSet = (IResultSet) m_resultSet;
            TypeMetadata columnTypeMetadata = resultSet
                    .getSelectColumns().get(columnIndex - 1).getTypeMetadata();
        
            // Get the target type.
            int targetJDBCType = type.getVendorTypeNumber();
        
            DataWrapper dataWrapper = new DataWrapper();
            
            if (null == value) {
                dataWrapper.setNull(columnTypeMetadata.getType());
            } else {
                try {
                    // Make a data wrapper for the input value. This is only to get the SQL type and then cast.
                    // It's necessary to start with setting the type to the data itself, then let the built in conversion 
                    // methods handle the conversion from live type to type metadata.
                    DataWrapper inputValWrapper = new DataWrapper();
                    inputValWrapper.setData(TypeConverter.getSqlType(value), value);                    
        
                    // Convert the input value to the correct type. 
                    dataWrapper = TypeConverter.toType(
                            TypeConverter.toType(inputValWrapper, value, targetJDBCType, m_warningListener, getParentConnection()),
                            columnTypeMetadata, m_warningListener, getParentConnection());
                }
                catch (IncorrectTypeException e) {
                    throw ExceptionConverter.getInstance().toSQLException(
                            JDBCMessageKey.PARAM_OBJECT_MISMATCH,
                            m_warningListener, ExceptionType.NON_TRANSIENT, String.valueOf(value));
                }          
        
                // Set the scale; this is specific to numeric.
                if (JDBCType.NUMERIC.getVendorTypeNumber() == dataWrapper.getType() || JDBCType.DECIMAL.getVendorTypeNumber() == dataWrapper.getType()) {
                    BigDecimal decimalValue = (BigDecimal)dataWrapper.getObject();
                    dataWrapper.setData(dataWrapper.getType(), decimalValue.setScale(scaleOrLength, BigDecimal.ROUND_HALF_UP));
                }
            }
        
            m_updateValues.set(columnIndex - 1, dataWrapper);
            m_hasUpdateValues = true;
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }    

    @Override
    public void updateObject(String columnLabel, Object value, SQLType type) throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger, columnLabel, value, type);
        
        updateObject(findColumn(columnLabel), value, type);
    }

    @Override
    public void updateObject(String columnLabel, Object value, SQLType type, int scaleOrLength) throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger, columnLabel, value, type, scaleOrLength);
        
        updateObject(findColumn(columnLabel), value, type, scaleOrLength);
    }
}
