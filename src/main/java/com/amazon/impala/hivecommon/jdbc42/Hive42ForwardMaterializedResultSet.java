package com.amazon.impala.hivecommon.jdbc42;

import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.exceptions.JDBCMessageKey;
import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.api.CurrentBufferContext;
import com.amazon.impala.hivecommon.dataengine.HiveJDBCResultSet;
import com.amazon.impala.jdbc.common.SStatement;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ExceptionType;
import com.amazon.impala.utilities.TypeNames;
import com.amazon.impala.utilities.conversion.TypeConverter;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Forward-only result set that reads values directly from the current row
 * buffer of the underlying HiveJDBCResultSet.
 */
public class Hive42ForwardMaterializedResultSet extends Hive42ForwardResultSet
{

    private HiveJDBCSettings m_settings;
    private CurrentBufferContext m_currentBufferContext;

    public Hive42ForwardMaterializedResultSet(SStatement parentStatement,
            HiveJDBCResultSet resultSetObject, ILogger logger, HiveJDBCSettings settings)
                    throws SQLException
    {
        super(parentStatement,resultSetObject, logger);
        LogUtilities.logFunctionEntrance(logger, parentStatement, resultSetObject, logger,
                settings);
        this.m_settings = settings;

    }

    @Override
    public Object getObject(int columnNumber) throws SQLException
    {
        if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths)
        {
            LogUtilities.logFunctionEntrance(m_logger, columnNumber);
        }

        checkIfOpen();
        closeCurrentStream();
        checkIfValidColumnNumber(columnNumber);
        checkIfValidRowNumber();

        // Zero-indexed columns.
        columnNumber--;

        if (null == m_currentBufferContext)
        {
            m_currentBufferContext = ((HiveJDBCResultSet) m_resultSet).getCurrentBufferContext();
        }
        final Object result = m_currentBufferContext.m_currentRowObjectArray[columnNumber];
        m_wasLastValueNull = (null == result);
        return m_wasLastValueNull ? null : result;
    }

    @Override
    public String getString(int columnNumber) throws SQLException {
        try {
            if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
                LogUtilities.logFunctionEntrance(m_logger, columnNumber);
            }
			DataWrapper wrapper = getData(columnNumber, -1);
			try {
                m_wasLastValueNull = wrapper.isNull();
                // Optimization for VARCHAR types
				int datawrapperType = wrapper.getType();
				if(Types.VARCHAR == datawrapperType)
                    return wrapper.getVarChar();
				else if(Types.CHAR == datawrapperType)
					return wrapper.getChar();

                return TypeConverter.toString(wrapper,
                        m_resultSetColumns.get(columnNumber - 1).getTypeMetadata());
			} catch (IncorrectTypeException e) {
                throw ExceptionConverter
                        .getInstance().toSQLException(JDBCMessageKey.INVALID_COLUMN_TYPE,
                                m_warningListener, ExceptionType.DATA,
                                String.valueOf(columnNumber), TypeNames.getTypeName(Types.VARCHAR));
			}
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    @Override
    public Timestamp getTimestamp(int columnNumber) throws SQLException {
        try {
            if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
                LogUtilities.logFunctionEntrance(m_logger, columnNumber);
            }

            checkIfOpen();

            closeCurrentStream();

            DataWrapper wrapper = getData(columnNumber, -1);
            try {
                m_wasLastValueNull = wrapper.isNull();
                int columnType = getType();
                if (Types.TIMESTAMP == columnType) {
                    return wrapper.getTimestamp();
                } else {
                    return TypeConverter
                            .toTimestamp(wrapper,
                                    m_resultSetColumns.get(columnNumber - 1).getTypeMetadata(),
                                    m_warningListener);
                }
            } catch (IncorrectTypeException e) {
                throw ExceptionConverter.getInstance().toSQLException(
                        JDBCMessageKey.INVALID_COLUMN_TYPE, m_warningListener, ExceptionType.DATA,
                        String.valueOf(columnNumber), TypeNames.getTypeName(Types.TIMESTAMP));
            }
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    /**
     * <p>
     * Returns the data at the specified column in the result set.
     * </p>
     * <p>
     * A column type of -1 reads the data wrapper straight from the underlying result set.
     * </p>
     *
     * @param columnNumber
     *        the index of the column in the forward only result set result object to return, where the index
     *        starts at 1. This is the number of the column in the result set, not a column from an underlying
     *        base table in the data source.
     * @param columnType
     *        the column type.
     * @return the data wrapper object of the column value
     * @throws SQLException
     *         if the given index is out of range, or an error occurs during retrieval.
     */
    @Override
    protected DataWrapper getData(int columnNumber, long columnType) throws SQLException
    {
        if (-1 == columnType)
        {
            try
            {
                checkIfValidColumnNumber(columnNumber);
                checkIfValidRowNumber();

                final int columnIndex = columnNumber - 1;

                return ((HiveJDBCResultSet) m_resultSet).getDataWrapper(columnIndex);
            } catch (Exception e)
            {
                throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener);
            }
        } else
        {
            return super.getData(columnNumber, columnType);
        }
    }

}
