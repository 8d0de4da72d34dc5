package com.amazon.impala.dsi.dataengine.utilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The execution contexts (parameter sets) of one execution of a statement; a batch has one per
 * parameter set.
 */
public class ExecutionContexts
{
    private final List<ExecutionContext> m_contexts = new ArrayList<ExecutionContext>();

    /**
     * @param context A context to add after the others.
     */
    public void addContext(ExecutionContext context)
    {
        m_contexts.add(context);
    }

    /**
     * @return An iterator over the contexts in order.
     */
    public Iterator<ExecutionContext> contextIterator()
    {
        return m_contexts.iterator();
    }

    /**
     * @return The number of contexts.
     */
    public int getCount()
    {
        return m_contexts.size();
    }
}
