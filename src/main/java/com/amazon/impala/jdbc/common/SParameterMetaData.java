/*
 * Answers JDBC parameter metadata queries for a prepared statement from a list of DSI parameter
 * metadata, held in parameter order. Every per-parameter getter goes through getParameter, which
 * checks the 1-based index and maps it to its list position. Signedness, precision and class name
 * come from static helpers of SResultSetMetaData, so parameters follow the same rules as result
 * columns. Type, type name and scale are read straight from each parameter's type metadata.
 */
package com.amazon.impala.jdbc.common;

import com.amazon.impala.dsi.dataengine.utilities.ParameterMetadata;
import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.exceptions.JDBCMessageKey;
import com.amazon.impala.jdbc.common.utilities.WrapperUtilities;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ExceptionType;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Describes the parameters of a prepared statement from their DSI parameter metadata.
 */
public abstract class SParameterMetaData implements ParameterMetaData
{
    /**
     * Entry i-1 describes JDBC parameter i, so the list size is the parameter count.
     */
    private final ArrayList<ParameterMetadata> m_parameters;
    private final ILogger m_logger;
    /**
     * Used here only as the message source when an out-of-range index is reported.
     */
    private final IWarningListener m_warningListener;

    /**
     * Constructor.
     *
     * @param parameterMetaDataList  The parameters.
     * @param logger                 The logger.
     * @param warningListener        Gives the message source of errors.
     */
    public SParameterMetaData(
        ArrayList<ParameterMetadata> parameterMetaDataList,
        ILogger logger,
        IWarningListener warningListener)
    {
        m_parameters = parameterMetaDataList;
        m_logger = logger;
        m_warningListener = warningListener;
    }

    @Override
    public int getParameterCount() throws SQLException
    {
        return m_parameters.size();
    }

    @Override
    public int isNullable(int param) throws SQLException
    {
        // The nullability value is passed on as its integer code.
        return getParameter(param).getNullable().getIntValue();
    }

    @Override
    public boolean isSigned(int param) throws SQLException
    {
        return SResultSetMetaData.isSigned(getParameter(param).getTypeMetadata());
    }

    @Override
    public int getPrecision(int param) throws SQLException
    {
        ParameterMetadata parameter = getParameter(param);
        // The shared result-set rule takes the column length as well as the type metadata.
        return SResultSetMetaData.getPrecision(parameter.getTypeMetadata(), parameter.getColumnLength());
    }

    @Override
    public int getScale(int param) throws SQLException
    {
        return getParameter(param).getTypeMetadata().getScale();
    }

    @Override
    public int getParameterType(int param) throws SQLException
    {
        return getParameter(param).getTypeMetadata().getType();
    }

    @Override
    public String getParameterTypeName(int param) throws SQLException
    {
        return getParameter(param).getTypeMetadata().getTypeName();
    }

    @Override
    public String getParameterClassName(int param) throws SQLException
    {
        return SResultSetMetaData.getClassName(getParameter(param).getTypeMetadata().getType());
    }

    @Override
    public int getParameterMode(int param) throws SQLException
    {
        // Output and return-value parameters both report parameterModeOut, since ParameterMetaData
        // has no separate return mode; any other kind reports unknown.
        switch (getParameter(param).getParameterType())
        {
            case INPUT:
                return parameterModeIn;
            case INPUT_OUTPUT:
                return parameterModeInOut;
            case OUTPUT:
            case RETURN_VALUE:
                return parameterModeOut;
            default:
                return parameterModeUnknown;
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

    private ParameterMetadata getParameter(int param) throws SQLException
    {
        // Logging comes before the check, so rejected indexes are logged too.
        LogUtilities.logFunctionEntrance(m_logger, param);
        // JDBC indexes start at 1: with three parameters, 1 to 3 pass, while 0 or 4 throw
        // INVALID_INDEX naming "parameter" and the index.
        if (param < 1 || param > m_parameters.size())
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.INVALID_INDEX, m_warningListener, ExceptionType.DEFAULT,
                "parameter", String.valueOf(param));
        }
        return m_parameters.get(param - 1);
    }
}
