/*
 * Writes an analyzed statement tree as one SQL string for the server. Each statement visit first
 * calls start to load the generated table aliases, then sets m_context to each set of parameter
 * values in turn and recurses through query, querySpecification, fromItem and the value visits,
 * all of which call acceptVisitor(this) on their children and join the returned text. Three fields
 * are shared across that recursion: m_context, read when a parameter is written; m_aliases, reset
 * per statement and grown as subqueries get names; and m_unqualifiedTable, which makes a target
 * table's columns come out bare. m_versionUtils chooses between a native server function or type
 * and a rewrite.
 */
package com.amazon.impala.impala.querytranslation;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.dataengine.utilities.ExecutionContext;
import com.amazon.impala.dsi.dataengine.utilities.ExecutionContexts;
import com.amazon.impala.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.impala.hivecommon.IServerVersion;
import com.amazon.impala.hivecommon.IServerVersionUtils;
import com.amazon.impala.hivecommon.querytranslation.hql.TableAliasGenerator;
import com.amazon.impala.sqlengine.aeprocessor.aetree.AEDefaultVisitor;
import com.amazon.impala.sqlengine.aeprocessor.aetree.AESortSpec;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.ScalarFunctionID;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AEAnd;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AEBooleanExpr;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AEComparison;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AEExistsPredicate;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AEInPredicate;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AELikePredicate;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AENot;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AENullPredicate;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AEOr;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AEQuantifiedComparison;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AEAggregate;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AEDistinct;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AEDummyTable;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AEJoin;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AENamedRelationalExpr;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AEProject;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AERelationalExpr;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AESelect;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AESetOperation;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AESort;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AESubQuery;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AETable;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AETableConstructor;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AETop;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.AEDelete;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.AEInsert;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.AEQuery;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.AESetClause;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.AEUpdate;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.IAEStatement;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEAdd;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEAggrFn;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEBinaryValueExpr;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEBooleanValueExpr;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AECastFn;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEColumnReference;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEConcat;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AECustomScalarFn;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEDivide;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AELiteral;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEMultiply;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AENegate;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AENull;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEParameter;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEProxyColumn;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AERename;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEScalarFn;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AESearchedCase;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AESimpleCase;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AESubtract;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueExpr;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueExprList;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueSubQuery;
import com.amazon.impala.sqlengine.dsiext.dataengine.SqlQueryExecutor;
import com.amazon.impala.sqlengine.exceptions.SQLEngineException;
import com.amazon.impala.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.amazon.impala.sqlengine.utilities.SQLEngineMessageKey;
import com.amazon.impala.support.exceptions.DiagState;
import com.amazon.impala.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Writes an AE tree as the server's SQL: Impala SQL with back-quoted names, JDBC scalar functions
 * and conversions rewritten to Impala functions and types, and parameter values written in as
 * literals. Tables without alias get one ({@link TableAliasGenerator}) so that every column
 * reference is qualified; the target table of UPDATE and DELETE stays unqualified. A statement
 * with parameters and several sets of values becomes one INSERT with the rows of all sets, or one
 * statement per set, separated by semicolons.
 */
public class ImpalaQLAENodeVisitor extends AEDefaultVisitor<String>
{
    /**
     * Indexed by month number minus 1 in the CASE that stands in for MONTHNAME.
     */
    private static final String[] MONTH_NAMES = { "January", "February", "March", "April", "May",
        "June", "July", "August", "September", "October", "November", "December" };

    /**
     * May be null; firstContext and contexts both treat null as having no value sets.
     */
    private final ExecutionContexts m_contexts;

    /**
     * May be null, in which case parameter values come only from m_context.
     */
    private final SqlQueryExecutor m_queryExecutor;

    private final IServerVersionUtils m_versionUtils;

    private final IServerVersion m_serverVersion;

    /** The values of the parameters for the statement being written, or null. */
    private ExecutionContext m_context = null;

    /** The alias of each table and derived table without one of its own. */
    private final Map<AENamedRelationalExpr, String> m_aliases = new HashMap<AENamedRelationalExpr, String>();

    /** The target of an UPDATE or DELETE, whose columns are written unqualified. */
    private AETable m_unqualifiedTable = null;

    /**
     * Constructor.
     *
     * @param contexts              The parameter values, one set per execution.
     * @param queryExecutor         The executor, which holds the values pushed for parameters.
     * @param serverVersionUtils    What the server version supports.
     * @param serverVersion         The server version.
     */
    public ImpalaQLAENodeVisitor(
        ExecutionContexts contexts,
        SqlQueryExecutor queryExecutor,
        IServerVersionUtils serverVersionUtils,
        IServerVersion serverVersion)
    {
        m_contexts = contexts;
        m_queryExecutor = queryExecutor;
        m_versionUtils = serverVersionUtils;
        m_serverVersion = serverVersion;
    }

    @Override
    protected String defaultVisit(IAENode node) throws ErrorException
    {
        // Any node type without its own visit fails here with its log string, so an unsupported
        // construct stops the translation and is never written in part.
        throw SQLEngineExceptionFactory.featureNotImplementedException(node.getLogString());
    }

    // Statements ///////////////////////////////////////////////////////////////////////////////

    @Override
    public String visit(AEQuery node) throws ErrorException
    {
        start(node);
        // A query is written once, with the first set of values only, even when several sets are
        // bound.
        m_context = firstContext();
        return query(node.getOperand(), null);
    }

    @Override
    public String visit(AEInsert node) throws ErrorException
    {
        start(node);
        StringBuilder head = new StringBuilder(node.isUpsert() ? "UPSERT INTO " : "INSERT INTO ");
        head.append(tableName(node.getTargetTable())).append(" (");
        // Set only while the column list is written, so the target columns come out bare, e.g.
        // (`a`, `b`); it is cleared before the source, so a SELECT over the same table is
        // qualified again.
        m_unqualifiedTable = node.getTargetTable();
        head.append(list(node.getColumns())).append(") ");
        m_unqualifiedTable = null;

        if (node.getSource() instanceof AETableConstructor)
        {
            StringBuilder rows = new StringBuilder();
            // Each set of values contributes every row of the constructor to one VALUES clause:
            // two sets with one row each give VALUES (1, 'x'), (2, 'y'). The first row opens with
            // "VALUES (" because rows is still empty.
            for (ExecutionContext context : contexts(node))
            {
                m_context = context;
                for (AEValueExprList row : ((AETableConstructor) node.getSource()).getRows())
                {
                    rows.append((0 == rows.length()) ? "VALUES (" : ", (").append(list(row)).append(')');
                }
            }
            return head.append(rows).toString();
        }
        StringBuilder statements = new StringBuilder();
        // A query source cannot share one statement, so the INSERT head is repeated for each set
        // and the statements are joined by "; ".
        for (ExecutionContext context : contexts(node))
        {
            m_context = context;
            statements.append((0 == statements.length()) ? "" : "; ").append(head)
                .append(query(node.getSource(), null));
        }
        return statements.toString();
    }

    @Override
    public String visit(AEUpdate node) throws ErrorException
    {
        start(node);
        // Set before the loop so that the SET targets and WHERE columns are bare in every repeated
        // statement.
        m_unqualifiedTable = node.getTargetTable();
        StringBuilder statements = new StringBuilder();
        for (ExecutionContext context : contexts(node))
        {
            m_context = context;
            // Each set gets its own UPDATE, since the parameters in SET and WHERE are written in
            // as that set's values.
            StringBuilder sql = new StringBuilder("UPDATE ").append(tableName(node.getTargetTable())).append(" SET ");
            Iterator<AESetClause> itr = node.getSetClauses().getChildItr();
            while (itr.hasNext())
            {
                AESetClause setClause = itr.next();
                sql.append(setClause.getTargetColumn().acceptVisitor(this)).append(" = ")
                    .append(setClause.getValue().acceptVisitor(this)).append(itr.hasNext() ? ", " : "");
            }
            statements.append((0 == statements.length()) ? "" : "; ").append(sql).append(where(node.getCondition()));
        }
        return statements.toString();
    }

    @Override
    public String visit(AEDelete node) throws ErrorException
    {
        start(node);
        m_unqualifiedTable = node.getTargetTable();
        StringBuilder statements = new StringBuilder();
        for (ExecutionContext context : contexts(node))
        {
            m_context = context;
            // One DELETE per set, e.g. two sets give "DELETE FROM `t` WHERE ...; DELETE FROM `t`
            // WHERE ...".
            statements.append((0 == statements.length()) ? "" : "; ").append("DELETE FROM ")
                .append(tableName(node.getTargetTable())).append(where(node.getCondition()));
        }
        return statements.toString();
    }

    private void start(IAENode statement) throws ErrorException
    {
        // Cleared first because the map is keyed by node and the subquery names in aliasOf are
        // numbered from its size.
        m_aliases.clear();
        m_aliases.putAll(new TableAliasGenerator(statement).getGeneratedTableAlias());
    }

    private ExecutionContext firstContext()
    {
        Iterator<ExecutionContext> itr = (null == m_contexts) ? null : m_contexts.contextIterator();
        // Gives null when there are no contexts or the iterator is empty.
        return (null != itr && itr.hasNext()) ? itr.next() : null;
    }

    /**
     * @return Every set of parameter values if the statement has parameters, else one (maybe
     *         null) set.
     */
    private List<ExecutionContext> contexts(IAEStatement statement)
    {
        List<ExecutionContext> contexts = new ArrayList<ExecutionContext>();
        // A statement with no parameter markers is written once even when several sets are bound:
        // three sets and no markers give one statement.
        if (!statement.getDynamicParameters().isEmpty() && null != m_contexts)
        {
            Iterator<ExecutionContext> itr = m_contexts.contextIterator();
            while (itr.hasNext())
            {
                contexts.add(itr.next());
            }
        }
        if (contexts.isEmpty())
        {
            // The list is never empty; its one entry may be null, and then a parameter without a
            // pushed value raises PARAMETER_NOT_BOUND.
            contexts.add(firstContext());
        }
        return contexts;
    }

    private String where(AEBooleanExpr condition) throws ErrorException
    {
        return (null == condition) ? "" : " WHERE " + condition.acceptVisitor(this);
    }

    // Queries //////////////////////////////////////////////////////////////////////////////////

    /**
     * Writes a query.
     *
     * @param relation  The relational expression of the query.
     * @param names     The names its result columns must have (those of the derived table it
     *                  stands for), or null.
     */
    private String query(AERelationalExpr relation, List<String> names) throws ErrorException
    {
        AETop top = null;
        AESort sort = null;
        // TOP is expected outside SORT; each is peeled off here so its clause can be written after
        // the body.
        if (relation instanceof AETop)
        {
            top = (AETop) relation;
            relation = top.getOperand();
        }
        if (relation instanceof AESort)
        {
            sort = (AESort) relation;
            relation = sort.getOperand();
        }

        StringBuilder sql = new StringBuilder();
        if (relation instanceof AESetOperation)
        {
            AESetOperation setOperation = (AESetOperation) relation;
            // Only the left branch gets the derived table's names, because a set operation takes
            // its result column names from its first query; the type's name gives e.g. "UNION
            // ALL".
            sql.append(setOperand(setOperation.getLeftOperand(), names)).append(' ')
                .append(setOperation.getSetOpType().name()).append(setOperation.isAll() ? " ALL " : " ")
                .append(setOperand(setOperation.getRightOperand(), null));
        }
        else
        {
            sql.append(querySpecification(relation, names));
        }

        if (null != sort)
        {
            sql.append(" ORDER BY ");
            for (int i = 0; i < sort.getSortSpecs().size(); i++)
            {
                AESortSpec spec = sort.getSortSpecs().get(i);
                // A null ordering other than FIRST or LAST writes nothing and leaves the server's
                // default.
                sql.append((0 == i) ? "" : ", ").append(spec.getKey().acceptVisitor(this))
                    .append(spec.isAscending() ? "" : " DESC")
                    .append((AESortSpec.NullOrdering.FIRST == spec.getNullOrdering()) ? " NULLS FIRST"
                        : (AESortSpec.NullOrdering.LAST == spec.getNullOrdering()) ? " NULLS LAST" : "");
            }
        }
        if (null != top && null != top.getSelectLimitExpr())
        {
            sql.append(" LIMIT ").append(top.getSelectLimitExpr().acceptVisitor(this));
        }
        else if (null != sort && !m_versionUtils.hqlSupportsDefaultOrderBy(m_serverVersion))
        {
            // The server takes ORDER BY only with a LIMIT.
            sql.append(" LIMIT ").append(Long.MAX_VALUE);
        }
        // OFFSET is written after any LIMIT, and also without one.
        if (null != top && null != top.getOffsetExpr())
        {
            sql.append(" OFFSET ").append(top.getOffsetExpr().acceptVisitor(this));
        }
        return sql.toString();
    }

    private String setOperand(AERelationalExpr relation, List<String> names) throws ErrorException
    {
        String sql = query(relation, names);
        // A branch with its own ORDER BY or LIMIT is bracketed so those clauses bind to that
        // branch only, e.g. "(SELECT ... LIMIT 5) UNION SELECT ...".
        return (relation instanceof AETop || relation instanceof AESort) ? "(" + sql + ")" : sql;
    }

    private String querySpecification(AERelationalExpr relation, List<String> names) throws ErrorException
    {
        // The tree is peeled in a fixed order: DISTINCT, the projection, a selection directly over
        // an aggregate (HAVING), the aggregate (GROUP BY), a selection (WHERE), and what is left
        // is the FROM item.
        boolean distinct = relation instanceof AEDistinct;
        if (distinct)
        {
            relation = ((AEDistinct) relation).getOperand();
        }
        if (!(relation instanceof AEProject))
        {
            // Only a projection can open a query specification.
            throw SQLEngineExceptionFactory.featureNotImplementedException(relation.getLogString());
        }
        AEProject project = (AEProject) relation;
        relation = project.getOperand();

        AEBooleanExpr having = null;
        AEAggregate aggregate = null;
        AEBooleanExpr where = null;
        // A selection counts as HAVING only when its operand is an aggregate; otherwise it is
        // handled as WHERE.
        if (relation instanceof AESelect && ((AESelect) relation).getOperand() instanceof AEAggregate)
        {
            having = ((AESelect) relation).getCondition();
            relation = ((AESelect) relation).getOperand();
        }
        if (relation instanceof AEAggregate)
        {
            aggregate = (AEAggregate) relation;
            relation = aggregate.getOperand();
        }
        if (relation instanceof AESelect)
        {
            where = ((AESelect) relation).getCondition();
            relation = ((AESelect) relation).getOperand();
        }

        StringBuilder sql = new StringBuilder("SELECT ").append(distinct ? "DISTINCT " : "")
            .append(selectList(project, names));
        // A dummy table gives a SELECT without FROM, e.g. "SELECT 1".
        if (!(relation instanceof AEDummyTable))
        {
            sql.append(" FROM ").append(fromItem(relation));
        }
        sql.append(where(where));
        // An aggregate with no grouping columns, as in SELECT COUNT(*), writes no GROUP BY.
        if (null != aggregate && 0 < aggregate.getGroupingList().getNumChildren())
        {
            sql.append(" GROUP BY ").append(list(aggregate.getGroupingList()));
        }
        if (null != having)
        {
            sql.append(" HAVING ").append(having.acceptVisitor(this));
        }
        return sql.toString();
    }

    private String selectList(AEProject project, List<String> names) throws ErrorException
    {
        AEValueExprList items = project.getProjectionList();
        StringBuilder sql = new StringBuilder();
        for (int i = 0; i < items.getNumChildren(); i++)
        {
            AEValueExpr item = items.getChild(i);
            // Skipped items leave names indexed by projection position, and the separator depends
            // on the text built so far, so dropping the first item leaves no leading comma.
            if (isComplexColumn(item) && !m_versionUtils.supportsComplexTypesInResults())
            {
                // The server leaves complex columns out of results; so does the translation.
                continue;
            }
            String name = (null == names) ? null : names.get(i);
            String text;
            if (null == name)
            {
                text = item.acceptVisitor(this);
            }
            else if (item instanceof AERename)
            {
                // A rename takes the derived table's column name in place of its own.
                text = ((AERename) item).getOperand().acceptVisitor(this) + " AS " + alias(name);
            }
            else if (item instanceof AEColumnReference && name.equalsIgnoreCase(item.getColumn().getName()))
            {
                // A column whose name already equals the wanted one, ignoring case, needs no AS.
                text = item.acceptVisitor(this);
            }
            else
            {
                text = item.acceptVisitor(this) + " AS " + alias(name);
            }
            sql.append((0 == sql.length()) ? "" : ", ").append(text);
        }
        return sql.toString();
    }

    private static boolean isComplexColumn(AEValueExpr item)
    {
        String typeName = item.getColumn().getTypeMetadata().getTypeName();
        if (!(item instanceof AEColumnReference) || null == typeName)
        {
            return false;
        }
        String upper = typeName.trim().toUpperCase(Locale.ENGLISH);
        for (String prefix : new String[] { "ARRAY", "MAP", "STRUCT", "UNIONTYPE" })
        {
            // The prefix must end the name or be followed by '<': "ARRAY<INT>" and "MAP" match,
            // "MAPPING" does not. The name is upper-cased in the English locale, so case does not
            // matter.
            if (upper.startsWith(prefix) && (upper.length() == prefix.length() || '<' == upper.charAt(prefix.length())))
            {
                return true;
            }
        }
        return false;
    }

    private String fromItem(AERelationalExpr relation) throws ErrorException
    {
        if (relation instanceof AETable)
        {
            AETable table = (AETable) relation;
            String alias = aliasOf(table);
            // With neither its own nor a generated alias, the table is written by name alone.
            return tableName(table) + ((null == alias) ? "" : " " + quote(alias));
        }
        if (relation instanceof AESubQuery)
        {
            AESubQuery subQuery = (AESubQuery) relation;
            List<String> names = new ArrayList<String>();
            for (int i = 0; i < subQuery.getColumnCount(); i++)
            {
                names.add(subQuery.getColumn(i).getName());
            }
            // The derived table's column names are passed down so its select list gives each
            // result column that name.
            return "(" + query(subQuery.getOperand(), names) + ") " + quote(aliasOf(subQuery));
        }
        if (relation instanceof AEJoin)
        {
            AEJoin join = (AEJoin) relation;
            String right = fromItem(join.getRightOperand());
            // A join on the right is bracketed, e.g. "`a` x INNER JOIN (`b` y INNER JOIN `c` z ON
            // ...) ON ..."; joins on the left need none, as they read left to right.
            if (join.getRightOperand() instanceof AEJoin)
            {
                right = "(" + right + ")";
            }
            StringBuilder sql = new StringBuilder(fromItem(join.getLeftOperand()));
            switch (join.getJoinType())
            {
                case CROSS:
                    // A cross join is written as a comma and takes no ON.
                    return sql.append(", ").append(right).toString();
                case LEFT_OUTER:
                    sql.append(" LEFT OUTER JOIN ");
                    break;
                case RIGHT_OUTER:
                    sql.append(" RIGHT OUTER JOIN ");
                    break;
                case FULL_OUTER:
                    sql.append(" FULL OUTER JOIN ");
                    break;
                default:
                    // INNER joins and any type not listed above are written as INNER JOIN.
                    sql.append(" INNER JOIN ");
                    break;
            }
            sql.append(right);
            if (null != join.getJoinCondition())
            {
                sql.append(" ON ").append(join.getJoinCondition().acceptVisitor(this));
            }
            return sql.toString();
        }
        throw SQLEngineExceptionFactory.featureNotImplementedException(relation.getLogString());
    }

    private String tableName(AETable table)
    {
        String schema = table.getSchemaName();
        // A null or empty schema gives the bare table name, e.g. `t`; otherwise `s`.`t`.
        return ((null == schema || schema.isEmpty()) ? "" : quote(schema) + ".") + quote(table.getTableName());
    }

    /**
     * @return The alias that a table or derived table goes by: its own, the one generated for
     *         it, or null for a table with neither.
     */
    private String aliasOf(AENamedRelationalExpr relation)
    {
        if (relation.hasCorrelationName())
        {
            return relation.getCorrelationName();
        }
        String alias = m_aliases.get(relation);
        if (null == alias && relation instanceof AESubQuery)
        {
            // A subquery with no alias gets one numbered from the map size: with two entries
            // already present it becomes "subquery_3", and the map keeps it for later references.
            alias = "subquery_" + (m_aliases.size() + 1);
            m_aliases.put(relation, alias);
        }
        return alias;
    }

    private String alias(String name)
    {
        // Back quotes in the name are doubled before the version utility builds the alias text
        // from it.
        return m_versionUtils.supportsBackTickedAliases(m_serverVersion, name.replace("`", "``"));
    }

    private static String quote(String name)
    {
        // Doubling keeps a back quote inside the name: a`b becomes `a``b`.
        return "`" + name.replace("`", "``") + "`";
    }

    private String list(AEValueExprList values) throws ErrorException
    {
        StringBuilder sql = new StringBuilder();
        for (AEValueExpr value : values)
        {
            sql.append((0 == sql.length()) ? "" : ", ").append(value.acceptVisitor(this));
        }
        return sql.toString();
    }

    private String row(AEValueExprList values) throws ErrorException
    {
        // A single value is written bare; several form a bracketed row, e.g. (a, b) = (1, 2).
        return (1 == values.getNumChildren()) ? values.getChild(0).acceptVisitor(this) : "(" + list(values) + ")";
    }

    // Search conditions ////////////////////////////////////////////////////////////////////////

    @Override
    public String visit(AEAnd node) throws ErrorException
    {
        // Each AND and OR is bracketed so the nesting of the tree holds whatever the server's
        // precedence.
        return "(" + node.getLeftOperand().acceptVisitor(this) + " AND " + node.getRightOperand().acceptVisitor(this) + ")";
    }

    @Override
    public String visit(AEOr node) throws ErrorException
    {
        return "(" + node.getLeftOperand().acceptVisitor(this) + " OR " + node.getRightOperand().acceptVisitor(this) + ")";
    }

    @Override
    public String visit(AENot node) throws ErrorException
    {
        return "NOT (" + node.getOperand().acceptVisitor(this) + ")";
    }

    @Override
    public String visit(AEComparison node) throws ErrorException
    {
        return row(node.getLeftOperand()) + " " + node.getComparisonOp().getSqlString() + " "
            + row(node.getRightOperand());
    }

    @Override
    public String visit(AEInPredicate node) throws ErrorException
    {
        IAENode right = node.getRightOperand();
        // The right side is either a subquery, written as a full query, or a list of values.
        return row(node.getLeftOperand()) + " IN (" + ((right instanceof AESubQuery)
            ? query(((AESubQuery) right).getOperand(), null) : list((AEValueExprList) right)) + ")";
    }

    @Override
    public String visit(AELikePredicate node) throws ErrorException
    {
        String pattern = node.getRightOperand().acceptVisitor(this);
        AEValueExpr escape = node.getEscapeChar();
        if (null != escape)
        {
            // The server escapes with a backslash and has no ESCAPE clause: the pattern is rewritten.
            String escapeChar = (escape instanceof AELiteral) ? ((AELiteral) escape).getStringValue()
                : (escape instanceof AEParameter) ? stringValue((AEParameter) escape) : null;
            String text = (node.getRightOperand() instanceof AELiteral)
                ? ((AELiteral) node.getRightOperand()).getStringValue()
                : (node.getRightOperand() instanceof AEParameter)
                    ? stringValue((AEParameter) node.getRightOperand()) : null;
            // The escape must be one character and the pattern known when translating, as a
            // literal or a bound parameter; anything else is rejected.
            if (null == escapeChar || 1 != escapeChar.length() || null == text)
            {
                throw SQLEngineExceptionFactory.featureNotImplementedException("LIKE ... ESCAPE");
            }
            // With a backslash as escape the pattern is already in the server's form and is kept
            // as is.
            if ('\\' != escapeChar.charAt(0))
            {
                StringBuilder rewritten = new StringBuilder();
                for (int i = 0; i < text.length(); i++)
                {
                    char c = text.charAt(i);
                    // With escape '!' the pattern 50!%\x becomes 50\%\\x: '!' escapes the '%', and
                    // a lone backslash is doubled so it stays literal. An escape character at the
                    // very end has no next character and is copied as itself.
                    if (c == escapeChar.charAt(0) && i + 1 < text.length())
                    {
                        rewritten.append('\\').append(text.charAt(++i));
                    }
                    else
                    {
                        rewritten.append(('\\' == c) ? "\\\\" : String.valueOf(c));
                    }
                }
                text = rewritten.toString();
            }
            // The pattern is written as a literal even when it came from a parameter; the
            // parameter's value is written in.
            pattern = stringLiteral(text);
        }
        return node.getLeftOperand().acceptVisitor(this) + " LIKE " + pattern;
    }

    @Override
    public String visit(AENullPredicate node) throws ErrorException
    {
        StringBuilder sql = new StringBuilder();
        for (AEValueExpr value : node.getOperand())
        {
            // Several operands are joined with AND and bracketed: (a IS NULL AND b IS NULL).
            sql.append((0 == sql.length()) ? "" : " AND ").append(value.acceptVisitor(this)).append(" IS NULL");
        }
        return (1 == node.getOperand().getNumChildren()) ? sql.toString() : "(" + sql + ")";
    }

    @Override
    public String visit(AEQuantifiedComparison node) throws ErrorException
    {
        // The quantifier's name, ANY, SOME or ALL, is written between the operator and the
        // subquery.
        return row(node.getLeftOperand()) + " " + node.getComparisonOp().getSqlString() + " "
            + node.getQuantifierType().name() + " (" + query(node.getRightOperand().getOperand(), null) + ")";
    }

    @Override
    public String visit(AEExistsPredicate node) throws ErrorException
    {
        return "EXISTS (" + query(node.getOperand().getOperand(), null) + ")";
    }

    // Values ///////////////////////////////////////////////////////////////////////////////////

    @Override
    public String visit(AEColumnReference node) throws ErrorException
    {
        String column = quote(node.getColumn().getName());
        AENamedRelationalExpr relation = node.getNamedRelationalExpr();
        // Nodes are compared by identity, so only references to that very target table are left
        // unqualified.
        if (relation == m_unqualifiedTable)
        {
            // The target of UPDATE or DELETE has no alias; a subquery names it by its table name.
            return node.isOuterReference() ? quote(m_unqualifiedTable.getTableName()) + "." + column : column;
        }
        String qualifier = aliasOf(relation);
        if (null == qualifier && relation instanceof AETable)
        {
            // A table with no alias at all is qualified by its table name.
            qualifier = ((AETable) relation).getTableName();
        }
        return (null == qualifier) ? column : quote(qualifier) + "." + column;
    }

    @Override
    public String visit(AEProxyColumn node) throws ErrorException
    {
        // Stands for a result column in ORDER BY: written as its position.
        return String.valueOf(node.getColumnNum() + 1);
    }

    @Override
    public String visit(AERename node) throws ErrorException
    {
        return node.getOperand().acceptVisitor(this) + " AS " + alias(node.getQColumnName().getColName());
    }

    @Override
    public String visit(AELiteral node) throws ErrorException
    {
        String value = node.getStringValue();
        switch (node.getLiteralType())
        {
            case CHARSTR:
                return stringLiteral(value);
            case DATE:
                return dateLiteral(value);
            case TIME:
                // A TIME literal becomes a TIMESTAMP only where the server takes a time-only
                // timestamp; otherwise it stays a string.
                return m_versionUtils.supportsTimeOnlyTimestamp(m_serverVersion)
                    ? "CAST(" + stringLiteral(value) + " AS TIMESTAMP)" : stringLiteral(value);
            case TIMESTAMP:
                return "CAST(" + stringLiteral(value) + " AS TIMESTAMP)";
            case BINARY:
                // The literal's text is passed to unhex, which turns hex digits into bytes.
                return "unhex(" + stringLiteral(value) + ")";
            case BOOLEAN:
                // A boolean is written in capitals: true becomes TRUE.
                return value.toUpperCase(Locale.ENGLISH);
            default:
                // Numeric and other literals are written as their text.
                return value;
        }
    }

    @Override
    public String visit(AENull node) throws ErrorException
    {
        return "NULL";
    }

    @Override
    public String visit(AEParameter node) throws ErrorException
    {
        DataWrapper data = parameterValue(node);
        if (null == data || data.isNull())
        {
            return "NULL";
        }
        Object value = data.getObject();
        // The SQL type is checked first; values of any other type are written by their Java class.
        switch (data.getType())
        {
            case Types.BIT:
            case Types.BOOLEAN:
                return ((Boolean) value) ? "TRUE" : "FALSE";
            case Types.DATE:
                return dateLiteral(value.toString());
            case Types.TIME:
                return m_versionUtils.supportsTimeOnlyTimestamp(m_serverVersion)
                    ? "CAST(" + stringLiteral(value.toString()) + " AS TIMESTAMP)" : stringLiteral(value.toString());
            case Types.TIMESTAMP:
                return "CAST(" + stringLiteral(value.toString()) + " AS TIMESTAMP)";
            default:
                break;
        }
        if (value instanceof BigDecimal)
        {
            // toPlainString avoids exponent form: 1E+3 is written as 1000.
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Double || value instanceof Float)
        {
            double number = ((Number) value).doubleValue();
            // NaN and the infinities have no numeric literal, so they are cast from their text,
            // e.g. CAST('NaN' AS DOUBLE).
            return (Double.isNaN(number) || Double.isInfinite(number))
                ? "CAST(" + stringLiteral(value.toString()) + " AS DOUBLE)" : value.toString();
        }
        if (value instanceof Number)
        {
            return value.toString();
        }
        if (value instanceof byte[])
        {
            StringBuilder hex = new StringBuilder();
            for (byte b : (byte[]) value)
            {
                // Each byte is masked to 0..255 and written as two hex digits: -1 gives FF and 10
                // gives 0A.
                hex.append(String.format("%02X", b & 0xFF));
            }
            return "unhex('" + hex + "')";
        }
        // Any other value is written as a quoted string of its text.
        return stringLiteral(value.toString());
    }

    /**
     * @return The value of a parameter for the statement being written: the one pushed, else the
     *         one of the current set of values. The parameter keeps it as its input data.
     */
    private DataWrapper parameterValue(AEParameter node) throws ErrorException
    {
        // Parameter indexes start at 1 and value positions at 0, so parameter 1 reads input 0.
        int position = node.getIndex() - 1;
        DataWrapper data = (null == m_queryExecutor) ? null : m_queryExecutor.getPushedParamData(position);
        if (null == data)
        {
            // With no current set, or a set too short for this position, the error names the
            // 1-based index.
            if (null == m_context || position >= m_context.getInputs().size())
            {
                throw new SQLEngineException(DiagState.DIAG_GENERAL_ERROR,
                    SQLEngineMessageKey.PARAMETER_NOT_BOUND.name(), String.valueOf(node.getIndex()));
            }
            data = m_context.getInputs().get(position).getData();
        }
        // The value is stored on the node as its input data before it is written.
        node.setInputData(data);
        return data;
    }

    private String stringValue(AEParameter node) throws ErrorException
    {
        DataWrapper data = parameterValue(node);
        // A NULL value gives null, which the LIKE handling rejects.
        return (null == data || data.isNull()) ? null : String.valueOf(data.getObject());
    }

    private String dateLiteral(String value)
    {
        // Without a DATE type on the server, a date is written as a TIMESTAMP.
        return m_versionUtils.supportsTypeDate(m_serverVersion)
            ? "DATE " + stringLiteral(value) : "CAST(" + stringLiteral(value) + " AS TIMESTAMP)";
    }

    private static String stringLiteral(String value)
    {
        // Backslashes are doubled before quotes are escaped, or the backslash added before each
        // quote would be doubled too: O'Brien\ becomes 'O\'Brien\\'.
        return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    @Override
    public String visit(AENegate node) throws ErrorException
    {
        // The operand is bracketed so that negating an expression such as a - b gives -((a - b)).
        return "-(" + node.getOperand().acceptVisitor(this) + ")";
    }

    @Override
    public String visit(AEAdd node) throws ErrorException
    {
        return binary(node, "+");
    }

    @Override
    public String visit(AESubtract node) throws ErrorException
    {
        return binary(node, "-");
    }

    @Override
    public String visit(AEMultiply node) throws ErrorException
    {
        return binary(node, "*");
    }

    @Override
    public String visit(AEDivide node) throws ErrorException
    {
        return binary(node, "/");
    }

    @Override
    public String visit(AEConcat node) throws ErrorException
    {
        // Concatenation is written with the concat function rather than an operator.
        return "concat(" + node.getLeftOperand().acceptVisitor(this) + ", "
            + node.getRightOperand().acceptVisitor(this) + ")";
    }

    private String binary(AEBinaryValueExpr node, String operator) throws ErrorException
    {
        return "(" + node.getLeftOperand().acceptVisitor(this) + " " + operator + " "
            + node.getRightOperand().acceptVisitor(this) + ")";
    }

    @Override
    public String visit(AEAggrFn node) throws ErrorException
    {
        // An aggregate with no operand is written with *, as in COUNT(*).
        return node.getAggrFnType().name() + "(" + (node.isDistinct() ? "DISTINCT " : "")
            + ((0 == node.getOperand().getNumChildren()) ? "*" : list(node.getOperand())) + ")";
    }

    @Override
    public String visit(AECustomScalarFn node) throws ErrorException
    {
        return node.getFunction().getFunctionNameInDataSource() + "(" + list(node.getOperand()) + ")";
    }

    @Override
    public String visit(AECastFn node) throws ErrorException
    {
        // Only the first operand is cast; the target type comes from the node's own column
        // metadata.
        return "CAST(" + node.getOperand().getChild(0).acceptVisitor(this) + " AS " + typeName(node.getColumn()) + ")";
    }

    @Override
    public String visit(AESearchedCase node) throws ErrorException
    {
        StringBuilder sql = new StringBuilder("CASE");
        // Conditions and results are paired by index.
        for (int i = 0; i < node.getConditions().size(); i++)
        {
            sql.append(" WHEN ").append(node.getConditions().get(i).acceptVisitor(this))
                .append(" THEN ").append(node.getResults().getChild(i).acceptVisitor(this));
        }
        return caseEnd(sql, node.getElse());
    }

    @Override
    public String visit(AESimpleCase node) throws ErrorException
    {
        StringBuilder sql = new StringBuilder("CASE ").append(node.getCaseOperand().acceptVisitor(this));
        for (int i = 0; i < node.getWhens().getNumChildren(); i++)
        {
            sql.append(" WHEN ").append(node.getWhens().getChild(i).acceptVisitor(this))
                .append(" THEN ").append(node.getResults().getChild(i).acceptVisitor(this));
        }
        return caseEnd(sql, node.getElse());
    }

    private String caseEnd(StringBuilder sql, AEValueExpr elseResult) throws ErrorException
    {
        if (null != elseResult)
        {
            sql.append(" ELSE ").append(elseResult.acceptVisitor(this));
        }
        return sql.append(" END").toString();
    }

    @Override
    public String visit(AEValueSubQuery node) throws ErrorException
    {
        return "(" + query(node.getOperand().getOperand(), null) + ")";
    }

    @Override
    public String visit(AEBooleanValueExpr node) throws ErrorException
    {
        return "(" + node.getOperand().acceptVisitor(this) + ")";
    }

    @Override
    public String visit(AEValueExprList node) throws ErrorException
    {
        return list(node);
    }

    // Scalar functions /////////////////////////////////////////////////////////////////////////

    @Override
    public String visit(AEScalarFn node) throws ErrorException
    {
        // Every argument is written first, the keyword of EXTRACT, TIMESTAMPADD and TIMESTAMPDIFF
        // included; for those the keyword is read again through keyword().
        List<String> a = new ArrayList<String>();
        for (AEValueExpr argument : node.getOperand())
        {
            a.add(argument.acceptVisitor(this));
        }
        ScalarFunctionID id = node.getScalarFnID();
        if (null == id)
        {
            // A function without an id is called by its name as written.
            return call(node.getName(), a);
        }
        switch (id)
        {
            case CEILING:
                return call("ceil", a);
            case LOG:
                return call("ln", a);
            case POWER:
                return call("pow", a);
            case CHAR:
                return call("chr", a);
            case CHAR_LENGTH:
            case OCTET_LENGTH:
                return call("length", a);
            case LENGTH:
                // LENGTH does not count trailing blanks, so the argument is trimmed on the right
                // first.
                return "length(rtrim(" + a.get(0) + "))";
            case LCASE:
                return call("lower", a);
            case UCASE:
                return call("upper", a);
            case SUBSTRING:
                return call("substr", a);
            case POSITION:
                return call("locate", a);
            case INSERT:
                // INSERT(s, start, len, repl) keeps s up to start - 1, adds repl, then the rest
                // from start + len: INSERT('abcdef', 2, 3, 'XY') gives 'a' + 'XY' + 'ef' =
                // 'aXYef'.
                return "concat(substr(" + a.get(0) + ", 1, (" + a.get(1) + ") - 1), " + a.get(3) + ", substr("
                    + a.get(0) + ", (" + a.get(1) + ") + (" + a.get(2) + ")))";
            case LEFT:
                return m_versionUtils.supportsLeftFunction(m_serverVersion)
                    ? call("left", a) : "substr(" + a.get(0) + ", 1, " + a.get(1) + ")";
            case RIGHT:
                return m_versionUtils.supportsRightFunction(m_serverVersion) ? call("right", a)
                    : "substr(" + a.get(0) + ", greatest(length(" + a.get(0) + ") - (" + a.get(1) + ") + 1, 1))";
            case CURDATE:
            case CURRENT_DATE:
                return m_versionUtils.supportsTypeDate(m_serverVersion) ? "current_date()" : "to_date(now())";
            case CURTIME:
            case CURRENT_TIME:
                // The current time is formatted as a string of hours, minutes and seconds.
                return "from_unixtime(unix_timestamp(now()), 'HH:mm:ss')";
            case NOW:
            case CURRENT_TIMESTAMP:
                return "now()";
            case MONTHNAME:
                if (m_versionUtils.supportsMonthNameFunction(m_serverVersion))
                {
                    return call("monthname", a);
                }
                // Without monthname, a CASE on the month number gives the name, with no ELSE.
                StringBuilder months = new StringBuilder("CASE month(").append(a.get(0)).append(')');
                for (int i = 0; i < MONTH_NAMES.length; i++)
                {
                    months.append(" WHEN ").append(i + 1).append(" THEN '").append(MONTH_NAMES[i]).append('\'');
                }
                return months.append(" END").toString();
            case QUARTER:
                return m_versionUtils.supportsQuarterFunction(m_serverVersion)
                    ? call("quarter", a) : "CAST(ceil(month(" + a.get(0) + ") / 3) AS INT)";
            case WEEK:
                return m_versionUtils.supportsWeekFunction(m_serverVersion) ? call("week", a) : call("weekofyear", a);
            case EXTRACT:
                // The unit keyword is written unquoted and the second argument is the source
                // value.
                return "EXTRACT(" + keyword(node, "") + " FROM " + a.get(1) + ")";
            case TIMESTAMPADD:
                // The arguments are unit, count and timestamp, so a.get(1) is the count and
                // a.get(2) the timestamp.
                return timestampAdd(keyword(node, "SQL_TSI_"), a.get(1), a.get(2), node);
            case TIMESTAMPDIFF:
                return timestampDiff(keyword(node, "SQL_TSI_"), a.get(1), a.get(2), node);
            case DATABASE:
                return "current_database()";
            case DIFFERENCE:
            case SOUNDEX:
                // These two functions are rejected with their argument count.
                throw SQLEngineExceptionFactory.functionNotSupportedException(node.getName(), a.size());
            default:
                // Any other function is called by its id in lower case, e.g. ABS becomes abs.
                return call(id.name().toLowerCase(Locale.ENGLISH), a);
        }
    }

    private static String call(String name, List<String> arguments)
    {
        StringBuilder sql = new StringBuilder(name).append('(');
        for (int i = 0; i < arguments.size(); i++)
        {
            sql.append((0 == i) ? "" : ", ").append(arguments.get(i));
        }
        return sql.append(')').toString();
    }

    /**
     * @return The keyword that is the first argument of EXTRACT, TIMESTAMPADD or TIMESTAMPDIFF,
     *         without the prefix.
     */
    private static String keyword(AEScalarFn node, String prefix) throws ErrorException
    {
        // The first operand is expected to be a literal keyword; the prefix is dropped when
        // present, so SQL_TSI_DAY becomes DAY.
        String keyword = ((AELiteral) node.getOperand().getChild(0)).getStringValue();
        if (keyword.startsWith(prefix))
        {
            keyword = keyword.substring(prefix.length());
        }
        // The keyword is written into the SQL unquoted, so only capitals and underscores pass;
        // anything else is rejected.
        if (!keyword.matches("[A-Z_]+"))
        {
            throw SQLEngineExceptionFactory.functionNotSupportedException(node.getName() + " " + keyword, 3);
        }
        return keyword;
    }

    private static String timestampAdd(String unit, String count, String timestamp, AEScalarFn node)
        throws ErrorException
    {
        if (unit.equals("QUARTER"))
        {
            // The server has no quarter step, so a quarter is added as three months.
            return "months_add(" + timestamp + ", (" + count + ") * 3)";
        }
        String[] units = { "FRAC_SECOND", "SECOND", "MINUTE", "HOUR", "DAY", "WEEK", "MONTH", "YEAR" };
        String[] functions = { "nanoseconds_add", "seconds_add", "minutes_add", "hours_add", "days_add",
            "weeks_add", "months_add", "years_add" };
        // units and functions are parallel arrays: the function at a unit's index is the one
        // called.
        for (int i = 0; i < units.length; i++)
        {
            if (units[i].equals(unit))
            {
                return functions[i] + "(" + timestamp + ", " + count + ")";
            }
        }
        throw SQLEngineExceptionFactory.functionNotSupportedException(node.getName() + " " + unit, 3);
    }

    private static String timestampDiff(String unit, String from, String to, AEScalarFn node) throws ErrorException
    {
        // Time units come from the difference in seconds and month units from months_between; the
        // two arrays are parallel. With unit DAY the result is CAST((unix_timestamp(to) -
        // unix_timestamp(from)) / 86400 AS BIGINT).
        String seconds = "(unix_timestamp(" + to + ") - unix_timestamp(" + from + "))";
        String months = "months_between(" + to + ", " + from + ")";
        String[] units = { "SECOND", "MINUTE", "HOUR", "DAY", "WEEK", "MONTH", "QUARTER", "YEAR" };
        String[] amounts = { seconds, seconds + " / 60", seconds + " / 3600", seconds + " / 86400",
            seconds + " / 604800", months, months + " / 3", months + " / 12" };
        for (int i = 0; i < units.length; i++)
        {
            if (units[i].equals(unit))
            {
                return "CAST(" + amounts[i] + " AS BIGINT)";
            }
        }
        throw SQLEngineExceptionFactory.functionNotSupportedException(node.getName() + " " + unit, 3);
    }

    /**
     * @return The server's name of the type of a column, for CAST.
     */
    private String typeName(IColumn column)
    {
        TypeMetadata type = column.getTypeMetadata();
        long length = column.getColumnLength();
        switch (type.getType())
        {
            case Types.CHAR:
                // A length is written only when positive and the server takes one; otherwise
                // STRING.
                return (0 < length && m_versionUtils.supportsCharLength(m_serverVersion)) ? "CHAR(" + length + ")" : "STRING";
            case Types.VARCHAR:
                return (0 < length && m_versionUtils.supportsVarcharLength(m_serverVersion))
                    ? "VARCHAR(" + length + ")" : "STRING";
            case Types.TINYINT:
                return "TINYINT";
            case Types.SMALLINT:
                return "SMALLINT";
            case Types.INTEGER:
                return "INT";
            case Types.BIGINT:
                return "BIGINT";
            case Types.BOOLEAN:
            case Types.BIT:
                return "BOOLEAN";
            case Types.REAL:
                return "FLOAT";
            case Types.FLOAT:
            case Types.DOUBLE:
                return "DOUBLE";
            case Types.DECIMAL:
            case Types.NUMERIC:
                if (!m_versionUtils.supportsTypeDecimal(m_serverVersion))
                {
                    // Without DECIMAL on the server, a decimal cast falls back to DOUBLE.
                    return "DOUBLE";
                }
                // Precision 10 and scale 2 give DECIMAL(10,2) where the server takes both;
                // otherwise plain DECIMAL.
                return (0 < type.getPrecision() && m_versionUtils.supportsDecimalPrecisionAndScale(m_serverVersion))
                    ? "DECIMAL(" + type.getPrecision() + "," + type.getScale() + ")" : "DECIMAL";
            case Types.DATE:
                return m_versionUtils.supportsTypeDate(m_serverVersion) ? "DATE" : "TIMESTAMP";
            case Types.TIME:
            case Types.TIMESTAMP:
                return "TIMESTAMP";
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return m_versionUtils.supportsTypeBinary(m_serverVersion) ? "BINARY" : "STRING";
            default:
                // Any other type is cast to STRING.
                return "STRING";
        }
    }
}
