package com.amazon.impala.dsi.dataengine.utilities;

import java.util.ArrayList;

/**
 * The parameter values of one execution of a statement: the input values and the wrappers the
 * output values go to, each in parameter order.
 */
public class ExecutionContext
{
    private final ArrayList<ParameterInputValue> m_inputs = new ArrayList<ParameterInputValue>();

    private final ArrayList<ParameterOutputValue> m_outputs = new ArrayList<ParameterOutputValue>();

    /**
     * @return The input values (the list can be added to).
     */
    public ArrayList<ParameterInputValue> getInputs()
    {
        return m_inputs;
    }

    /**
     * @return The output values (the list can be added to).
     */
    public ArrayList<ParameterOutputValue> getOutputs()
    {
        return m_outputs;
    }
}
