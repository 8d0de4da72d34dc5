package com.amazon.impala.sqlengine.dsiext.dataengine;

import com.amazon.impala.dsi.dataengine.utilities.Nullable;
import com.amazon.impala.dsi.dataengine.utilities.ParameterMetadata;
import com.amazon.impala.dsi.dataengine.utilities.ParameterType;
import com.amazon.impala.dsi.dataengine.utilities.TypeMetadata;

/**
 * The metadata of a parameter of a stored procedure.
 */
public class ProcedureParameterMetadata extends ParameterMetadata
{
    /**
     * Constructor.
     *
     * @param parameterIndex    The position of the parameter.
     * @param parameterType     The direction of the parameter.
     * @param typeMetadata      The type of the parameter.
     * @param columnLength      The maximum length of a character or binary value.
     * @param name              The name of the parameter, or null.
     * @param nullable          Whether the parameter accepts NULL.
     */
    public ProcedureParameterMetadata(
        int parameterIndex,
        ParameterType parameterType,
        TypeMetadata typeMetadata,
        long columnLength,
        String name,
        Nullable nullable)
    {
        super(parameterIndex, parameterType, typeMetadata, columnLength, name, null == name, nullable);
    }
}
