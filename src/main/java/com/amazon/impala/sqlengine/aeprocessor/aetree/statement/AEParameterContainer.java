package com.amazon.impala.sqlengine.aeprocessor.aetree.statement;

import com.amazon.impala.sqlengine.aeprocessor.aetree.AETreeWalker;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Collects the dynamic parameters of a statement in the order they stand in the SQL text.
 */
public class AEParameterContainer
{
    private final List<AEParameter> m_parameters = new ArrayList<AEParameter>();

    /**
     * Collects the parameters of a statement; a parameter that the tree holds twice (the value of
     * a BETWEEN) counts once.
     *
     * @param statement The statement.
     */
    public void initialize(IAEStatement statement)
    {
        TreeMap<Integer, AEParameter> byIndex = new TreeMap<Integer, AEParameter>();
        AETreeWalker walker = new AETreeWalker(statement);
        while (walker.hasNext())
        {
            IAENode node = walker.next();
            if (node instanceof AEParameter && !byIndex.containsKey(((AEParameter) node).getIndex()))
            {
                byIndex.put(((AEParameter) node).getIndex(), (AEParameter) node);
            }
        }
        m_parameters.clear();
        m_parameters.addAll(byIndex.values());
    }

    /**
     * @return The parameters, by position.
     */
    public List<AEParameter> getParameters()
    {
        return m_parameters;
    }
}
