package com.amazon.impala.sqlengine.executor.etree.statement;

import com.amazon.impala.sqlengine.executor.etree.value.ETParameter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A base class that already implements functionality common across all statement
 * objects.
 */
public abstract class AbstractETStatement implements IETStatement {

    /**
     * Constructor, from a parameter map that's already been initialized.
     */
    protected AbstractETStatement(Map<Integer, ETParameter> parameters) {
        m_parameters = new HashMap<Integer, ETParameter>(parameters);
    }

    @Override
    public Map<Integer, ETParameter> getParameters() {
        return Collections.unmodifiableMap(m_parameters);
    }

    private Map<Integer, ETParameter> m_parameters;
}
