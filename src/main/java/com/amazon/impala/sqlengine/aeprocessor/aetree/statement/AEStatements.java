package com.amazon.impala.sqlengine.aeprocessor.aetree.statement;

import com.amazon.impala.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The statements that the SQL engine built from one SQL text.
 */
public class AEStatements
{
    private final List<IAEStatement> m_statements = new ArrayList<IAEStatement>();

    /**
     * Appends a statement.
     *
     * @param statement The statement.
     */
    public void addStatement(IAEStatement statement)
    {
        m_statements.add(statement);
    }

    /**
     * @return An iterator over the statements, in order.
     */
    public Iterator<IAEStatement> getStatementItr()
    {
        return Collections.unmodifiableList(m_statements).iterator();
    }

    /**
     * @return The number of statements.
     */
    public int getCount()
    {
        return m_statements.size();
    }

    /**
     * Recomputes the metadata of every statement, e.g. after parameter types were set.
     *
     * @throws ErrorException If the metadata can't be computed.
     */
    public void reprocessMetadata() throws ErrorException
    {
        for (IAEStatement statement : m_statements)
        {
            statement.reprocessMetadata();
        }
    }

    @Override
    public String toString()
    {
        StringBuilder text = new StringBuilder("AEStatements:");
        for (IAEStatement statement : m_statements)
        {
            text.append(' ').append(statement.getLogString());
        }
        return text.toString();
    }
}
