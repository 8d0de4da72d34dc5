package com.amazon.impala.sqlengine.aeprocessor.aebuilder;

import com.amazon.impala.sqlengine.aeprocessor.AEColumnInfo;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AENamedRelationalExpr;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AETable;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEColumnReference;
import com.amazon.impala.sqlengine.dsiext.dataengine.SqlDataEngine;
import com.amazon.impala.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;

/**
 * The names a query can refer to: the tables and derived tables of its FROM clause, then those of
 * the queries it is nested in (which makes it correlated).
 */
public class AEQueryScope
{
    private final SqlDataEngine m_dataEngine;

    private final AEQueryScope m_parent;

    private final List<AENamedRelationalExpr> m_relations = new ArrayList<AENamedRelationalExpr>();

    private boolean m_isCorrelated = false;

    /**
     * Constructor.
     *
     * @param dataEngine    The data engine that opens the tables.
     * @param parent        The scope of the query this one is nested in, or null.
     */
    public AEQueryScope(SqlDataEngine dataEngine, AEQueryScope parent)
    {
        m_dataEngine = dataEngine;
        m_parent = parent;
    }

    /**
     * @return The data engine.
     */
    public SqlDataEngine getDataEngine()
    {
        return m_dataEngine;
    }

    /**
     * Adds a table or derived table of the FROM clause.
     *
     * @param relation  The relation.
     */
    public void addRelation(AENamedRelationalExpr relation)
    {
        m_relations.add(relation);
    }

    /**
     * @return The relations of the FROM clause, in order.
     */
    public List<AENamedRelationalExpr> getRelations()
    {
        return m_relations;
    }

    /**
     * @return True if a name resolved in an outer query.
     */
    public boolean isCorrelated()
    {
        return m_isCorrelated;
    }

    /**
     * Finds the relation that a qualifier names in this scope.
     *
     * @param schema    The schema written before the table name, or null.
     * @param table     The table name or alias.
     * @return The relation, or null.
     */
    public AENamedRelationalExpr findRelation(String schema, String table)
    {
        for (AENamedRelationalExpr relation : m_relations)
        {
            if (isNamed(relation, schema, table))
            {
                return relation;
            }
        }
        return null;
    }

    /**
     * Resolves a column name in this scope, then in the outer scopes.
     *
     * @param schema    The schema of the qualifier, or null.
     * @param table     The table name or alias of the qualifier, or null.
     * @param column    The column name.
     * @return The column reference.
     * @throws ErrorException If no relation or more than one has the column.
     */
    public AEColumnReference resolveColumn(String schema, String table, String column) throws ErrorException
    {
        for (AEQueryScope scope = this; null != scope; scope = scope.m_parent)
        {
            AEColumnInfo found = null;
            for (AENamedRelationalExpr relation : scope.m_relations)
            {
                if (null != table && !isNamed(relation, schema, table))
                {
                    continue;
                }
                for (int i = 0; i < relation.getColumnCount(); i++)
                {
                    if (column.equalsIgnoreCase(relation.getColumn(i).getName()))
                    {
                        if (null != found)
                        {
                            throw SQLEngineExceptionFactory.ambiguousColumnException(column);
                        }
                        found = new AEColumnInfo(relation, i, scope != this);
                    }
                }
            }
            if (null != found)
            {
                for (AEQueryScope inner = this; inner != scope; inner = inner.m_parent)
                {
                    inner.m_isCorrelated = true;
                }
                return new AEColumnReference(found);
            }
        }
        throw SQLEngineExceptionFactory.columnNotFoundException(
            (null == table) ? column : table + "." + column);
    }

    private static boolean isNamed(AENamedRelationalExpr relation, String schema, String table)
    {
        if (relation.hasCorrelationName())
        {
            return null == schema && table.equalsIgnoreCase(relation.getCorrelationName());
        }
        if (relation instanceof AETable)
        {
            AETable aeTable = (AETable) relation;
            return table.equalsIgnoreCase(aeTable.getTableName())
                && (null == schema || schema.equalsIgnoreCase(aeTable.getSchemaName()));
        }
        return false;
    }
}
