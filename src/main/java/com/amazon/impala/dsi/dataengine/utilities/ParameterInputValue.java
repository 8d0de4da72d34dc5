package com.amazon.impala.dsi.dataengine.utilities;

/**
 * The value of an input parameter, with the parameter's metadata.
 */
public class ParameterInputValue
{
    private final ParameterMetadata m_metadata;

    private final DataWrapper m_data;

    /**
     * @param metadata The metadata of the parameter.
     * @param data The value.
     */
    public ParameterInputValue(ParameterMetadata metadata, DataWrapper data)
    {
        m_metadata = metadata;
        m_data = data;
    }

    /**
     * @return The metadata of the parameter.
     */
    public ParameterMetadata getMetadata()
    {
        return m_metadata;
    }

    /**
     * @return The value.
     */
    public DataWrapper getData()
    {
        return m_data;
    }
}
