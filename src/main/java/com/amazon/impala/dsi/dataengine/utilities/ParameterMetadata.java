package com.amazon.impala.dsi.dataengine.utilities;

import com.amazon.impala.support.exceptions.ErrorException;

/**
 * The metadata of a parameter of a prepared statement: its position, direction, type, length,
 * name and nullability.
 */
public class ParameterMetadata
{
    private final int m_parameterIndex;

    private final ParameterType m_parameterType;

    private final TypeMetadata m_typeMetadata;

    private final long m_columnLength;

    private final String m_name;

    private final boolean m_isUnnamed;

    private final Nullable m_nullable;

    private boolean m_convertInputToString = false;

    /**
     * Creates the metadata of an unnamed, nullable parameter of a SQL type.
     *
     * @param parameterIndex The position of the parameter.
     * @param parameterType The direction of the parameter.
     * @param sqlType The SQL type of the parameter.
     * @throws ErrorException If the SQL type is not known.
     */
    public ParameterMetadata(int parameterIndex, ParameterType parameterType, int sqlType)
        throws ErrorException
    {
        this(parameterIndex, parameterType, TypeMetadata.createTypeMetadata(sqlType), 0, null,
            true, Nullable.NULLABLE);
    }

    /**
     * Creates the metadata of a parameter.
     *
     * @param parameterIndex The position of the parameter.
     * @param parameterType The direction of the parameter.
     * @param typeMetadata The type of the parameter.
     * @param columnLength The maximum length of a character or binary value.
     * @param name The name of the parameter, or null.
     * @param isUnnamed True if the parameter has no name.
     * @param nullable Whether the parameter accepts NULL.
     */
    public ParameterMetadata(
        int parameterIndex,
        ParameterType parameterType,
        TypeMetadata typeMetadata,
        long columnLength,
        String name,
        boolean isUnnamed,
        Nullable nullable)
    {
        m_parameterIndex = parameterIndex;
        m_parameterType = parameterType;
        m_typeMetadata = typeMetadata;
        m_columnLength = columnLength;
        m_name = name;
        m_isUnnamed = isUnnamed;
        m_nullable = nullable;
    }

    /**
     * @return The position of the parameter.
     */
    public int getParameterIndex()
    {
        return m_parameterIndex;
    }

    /**
     * @return The direction of the parameter.
     */
    public ParameterType getParameterType()
    {
        return m_parameterType;
    }

    /**
     * @return The type of the parameter.
     */
    public TypeMetadata getTypeMetadata()
    {
        return m_typeMetadata;
    }

    /**
     * @return The maximum length of a character or binary value.
     */
    public long getColumnLength()
    {
        return m_columnLength;
    }

    /**
     * @return The name of the parameter, or null.
     */
    public String getName()
    {
        return m_name;
    }

    /**
     * @return True if the parameter has no name.
     */
    public boolean isUnnamed()
    {
        return m_isUnnamed;
    }

    /**
     * @return Whether the parameter accepts NULL.
     */
    public Nullable getNullable()
    {
        return m_nullable;
    }

    /**
     * @return True if the parameter's value is sent as a string.
     */
    public boolean shouldConvertInputToString()
    {
        return m_convertInputToString;
    }

    /**
     * @param convertInputToString True to send the parameter's value as a string.
     */
    public void setConvertInputToString(boolean convertInputToString)
    {
        m_convertInputToString = convertInputToString;
    }
}
