package com.amazon.impala.dsi.dataengine.utilities;

/**
 * The value an output parameter receives, with the parameter's metadata.
 */
public class ParameterOutputValue
{
    private final ParameterMetadata m_metadata;

    private final DataWrapper m_data;

    /**
     * @param metadata The metadata of the parameter.
     * @param data The wrapper that receives the value.
     */
    public ParameterOutputValue(ParameterMetadata metadata, DataWrapper data)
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
     * @return The wrapper that receives the value.
     */
    public DataWrapper getData()
    {
        return m_data;
    }
}
