package com.amazon.impala.sqlengine.aeprocessor.aetree.relation;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.amazon.impala.sqlengine.dsiext.dataengine.DSIExtJResultSet;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A table of the data source, with the columns that the data engine reported for it.
 */
public class AETable extends AENamedRelationalExpr
{
    private final DSIExtJResultSet m_table;

    private final List<IColumn> m_columns;

    /**
     * Constructor for a table without alias.
     *
     * @param table The table that the data engine opened.
     * @throws ErrorException If the columns can't be read.
     */
    public AETable(DSIExtJResultSet table) throws ErrorException
    {
        this(table, null);
    }

    /**
     * Constructor.
     *
     * @param table             The table that the data engine opened.
     * @param correlationName   The alias, or null.
     * @throws ErrorException If the columns can't be read.
     */
    public AETable(DSIExtJResultSet table, String correlationName) throws ErrorException
    {
        super(correlationName);
        m_table = table;
        m_columns = new ArrayList<IColumn>(table.getSelectColumns());
    }

    private AETable(AETable source)
    {
        super(source);
        m_table = source.m_table;
        m_columns = source.m_columns;
    }

    /**
     * @return The table that the data engine opened.
     */
    public DSIExtJResultSet getTable()
    {
        return m_table;
    }

    /**
     * @return The schema of the table, or null.
     */
    public String getSchemaName()
    {
        return m_table.getSchemaName();
    }

    /**
     * @return The name of the table.
     */
    public String getTableName()
    {
        return m_table.getTableName();
    }

    /**
     * Makes this table stand where another one stood: it takes the other's alias.
     *
     * @param oldTable  The table replaced.
     * @param tabRefs   For each column of this table, the column of the old table it stands for,
     *                  or -1.
     */
    public void overrideCorrelationSpec(AETable oldTable, int[] tabRefs)
    {
        setCorrelationName(oldTable.getCorrelationName());
    }

    @Override
    public int getColumnCount()
    {
        return m_columns.size();
    }

    @Override
    public IColumn getColumn(int index)
    {
        return m_columns.get(index);
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException
    {
        return visitor.visit(this);
    }

    @Override
    public AETable copy()
    {
        return new AETable(this);
    }

    @Override
    public Iterator<IAENode> getChildItr()
    {
        return Collections.<IAENode>emptyList().iterator();
    }

    @Override
    public boolean isEquivalent(IAENode node)
    {
        return (node instanceof AETable) && m_table == ((AETable) node).m_table;
    }

    @Override
    public String getLogString()
    {
        return "AETable: " + getSchemaName() + "." + getTableName();
    }
}
