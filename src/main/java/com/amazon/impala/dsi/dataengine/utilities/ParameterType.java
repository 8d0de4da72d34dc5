package com.amazon.impala.dsi.dataengine.utilities;

/**
 * The direction of a parameter. The int values are the JDBC procedureColumn values.
 */
public enum ParameterType
{
    /** The direction is not known. */
    UNKNOWN(0),

    /** An input parameter. */
    INPUT(1),

    /** An input and output parameter. */
    INPUT_OUTPUT(2),

    /** An output parameter. */
    OUTPUT(4),

    /** The return value of a procedure or function. */
    RETURN_VALUE(5);

    private final int m_intValue;

    private ParameterType(int intValue)
    {
        m_intValue = intValue;
    }

    /**
     * @return The JDBC procedureColumn value of this direction.
     */
    public int getIntValue()
    {
        return m_intValue;
    }
}
