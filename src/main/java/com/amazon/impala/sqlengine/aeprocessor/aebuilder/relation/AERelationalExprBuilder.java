/*
 * Builds the relational tree of a query in a fixed order: buildSelect stacks FROM joins, WHERE,
 * grouping, HAVING, the select list and DISTINCT, and visit then wraps the SELECT or set operation
 * in a sort and a limit. Each SELECT gets its own scope, filled by buildTableReference as FROM
 * items are built and read by the later clauses; its parent is the enclosing scope only when the
 * builder was made for a query inside an expression. The scope of the last SELECT is kept in
 * m_selectScope, so ORDER BY keys that are not result columns can still be built there; set
 * operations clear it. Whether the query reached into an enclosing scope is kept for
 * isQueryCorrelated.
 */
package com.amazon.impala.sqlengine.aeprocessor.aebuilder.relation;

import com.amazon.impala.sqlengine.aeprocessor.AEColumnInfo;
import com.amazon.impala.sqlengine.aeprocessor.AEUtils;
import com.amazon.impala.sqlengine.aeprocessor.aebuilder.AEBuilderBase;
import com.amazon.impala.sqlengine.aeprocessor.aebuilder.AEQueryScope;
import com.amazon.impala.sqlengine.aeprocessor.aebuilder.bool.AEBooleanExprBuilder;
import com.amazon.impala.sqlengine.aeprocessor.aebuilder.bool.AEWhereConditionBuilder;
import com.amazon.impala.sqlengine.aeprocessor.aebuilder.value.AEValueExprBuilder;
import com.amazon.impala.sqlengine.aeprocessor.aetree.AESortSpec;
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
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AETop;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEColumnReference;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEParameter;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEProxyColumn;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AERename;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueExpr;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueExprList;
import com.amazon.impala.sqlengine.dsiext.dataengine.DSIExtJResultSet;
import com.amazon.impala.sqlengine.dsiext.dataengine.OpenTableType;
import com.amazon.impala.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.amazon.impala.sqlengine.parser.parsetree.IPTNode;
import com.amazon.impala.sqlengine.parser.parsetree.PTFlagNode;
import com.amazon.impala.sqlengine.parser.parsetree.PTListNode;
import com.amazon.impala.sqlengine.parser.parsetree.PTLiteralNode;
import com.amazon.impala.sqlengine.parser.parsetree.PTNonterminalNode;
import com.amazon.impala.sqlengine.parser.type.PTFlagType;
import com.amazon.impala.sqlengine.parser.type.PTLiteralType;
import com.amazon.impala.sqlengine.parser.type.PTNonterminalType;
import com.amazon.impala.sqlengine.parser.type.PTPositionalType;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Builds the relational expression of a query: a SELECT or a set operation, with its ORDER BY,
 * TOP, LIMIT and OFFSET.
 */
public class AERelationalExprBuilder extends AEBuilderBase<AERelationalExpr>
{
    /**
     * When true each SELECT scope gets the given scope as parent; set-operation branches inherit
     * the value, derived tables in FROM are always built with false.
     */
    private final boolean m_inExpressionScope;

    /**
     * Holds the correlation of the last query built, so it is meaningful only after build; a set
     * operation is correlated if either branch is.
     */
    private boolean m_isCorrelated = false;

    /** The scope of the last SELECT built, where its ORDER BY keys resolve. */
    private AEQueryScope m_selectScope = null;

    /**
     * Constructor.
     *
     * @param queryScope        The scope of the enclosing query (or a scope with no relations).
     * @param inExpressionScope True if the query stands in an expression of the enclosing query,
     *                          so it may refer to the enclosing query's columns.
     */
    public AERelationalExprBuilder(AEQueryScope queryScope, boolean inExpressionScope)
    {
        super(queryScope);
        m_inExpressionScope = inExpressionScope;
    }

    /**
     * @return True if the query built refers to columns of an enclosing query.
     */
    public boolean isQueryCorrelated()
    {
        return m_isCorrelated;
    }

    @Override
    public AERelationalExpr visit(PTNonterminalNode node) throws ErrorException
    {
        AERelationalExpr query;
        IPTNode top = null;
        switch (node.getNonterminalType())
        {
            case SELECT_STATEMENT:
                query = buildSelect(node);
                // Only a SELECT can carry TOP; it is read here and applied after ORDER BY below.
                top = node.getChild(PTPositionalType.TOP);
                break;
            case UNION:
            case EXCEPT:
            case INTERSECT:
                // Each branch gets its own builder, so its SELECT scope and correlation stay apart
                // from this builder's.
                AERelationalExprBuilder left = new AERelationalExprBuilder(getQueryScope(), m_inExpressionScope);
                AERelationalExprBuilder right = new AERelationalExprBuilder(getQueryScope(), m_inExpressionScope);
                AERelationalExpr leftQuery = left.build(node.getChild(PTPositionalType.BINARY_LEFT));
                AERelationalExpr rightQuery = right.build(node.getChild(PTPositionalType.BINARY_RIGHT));
                // The branches must produce equally many columns; a 2-column SELECT UNION a
                // 3-column SELECT raises invalidColumnCountException(2, 3).
                if (leftQuery.getColumnCount() != rightQuery.getColumnCount())
                {
                    throw SQLEngineExceptionFactory.invalidColumnCountException(
                        leftQuery.getColumnCount(), rightQuery.getColumnCount());
                }
                m_isCorrelated = left.isQueryCorrelated() || right.isQueryCorrelated();
                // A set operation has no single SELECT scope, so ORDER BY on it can use only
                // result positions or names.
                m_selectScope = null;
                // The kind is found by the nonterminal's name, so UNION, EXCEPT and INTERSECT must
                // share names with SetOpType; ALL is on only for an ALL flag.
                query = new AESetOperation(
                    AESetOperation.SetOpType.valueOf(node.getNonterminalType().name()),
                    isFlag(node.getChild(PTPositionalType.SET_QUANTIFIER), PTFlagType.ALL),
                    leftQuery, rightQuery,
                    getQueryScope().getDataEngine().getContext().getCoercionHandler());
                break;
            default:
                throw SQLEngineExceptionFactory.invalidParseTreeException();
        }

        // The sort wraps the whole SELECT or set operation, DISTINCT included, so it sees the
        // result columns.
        IPTNode orderBy = node.getChild(PTPositionalType.ORDER_BY_CLAUSE);
        if (null != orderBy && !orderBy.isEmptyNode())
        {
            query = new AESort(query, buildSortSpecs(query, (PTListNode) orderBy));
        }

        IPTNode limit = node.getChild(PTPositionalType.LIMIT);
        IPTNode offset = node.getChild(PTPositionalType.OFFSET);
        // TOP wins over LIMIT when both are present, and OFFSET applies either way: LIMIT 10
        // OFFSET 20 gives AETop(query, 10, 20, false), and with neither no AETop is added.
        AEValueExpr limitExpr = (null != top && !top.isEmptyNode()) ? limitValue(top)
            : (null != limit && !limit.isEmptyNode()) ? limitValue(limit) : null;
        AEValueExpr offsetExpr = (null != offset && !offset.isEmptyNode()) ? limitValue(offset) : null;
        if (null != limitExpr || null != offsetExpr)
        {
            query = new AETop(query, limitExpr, offsetExpr, false);
        }
        return query;
    }

    private AERelationalExpr buildSelect(PTNonterminalNode node) throws ErrorException
    {
        // The parent is the enclosing scope only inside an expression, so outer columns can
        // resolve only there.
        AEQueryScope scope = new AEQueryScope(
            getQueryScope().getDataEngine(), m_inExpressionScope ? getQueryScope() : null);
        // Recorded before the clauses are built, so buildSortSpecs can later resolve ORDER BY
        // expressions over the same FROM items.
        m_selectScope = scope;

        AERelationalExpr relation = null;
        IPTNode from = node.getChild(PTPositionalType.FROM_CLAUSE);
        if (null != from && !from.isEmptyNode())
        {
            // FROM items are cross-joined left to right: FROM a, b, c becomes CROSS(CROSS(a, b),
            // c).
            Iterator<IPTNode> itr = ((PTListNode) from).getChildItr();
            while (itr.hasNext())
            {
                AERelationalExpr reference = buildTableReference(itr.next(), scope);
                relation = (null == relation) ? reference : new AEJoin(relation, reference, AEJoin.JoinType.CROSS, null);
            }
        }
        // Without FROM, the select list is built over AEDummyTable.
        if (null == relation)
        {
            relation = new AEDummyTable();
        }

        IPTNode where = node.getChild(PTPositionalType.WHERE_CLAUSE);
        if (null != where && !where.isEmptyNode())
        {
            relation = new AESelect(relation, new AEWhereConditionBuilder(scope).build(where));
        }

        IPTNode groupBy = node.getChild(PTPositionalType.GROUP_BY_CLAUSE);
        IPTNode having = node.getChild(PTPositionalType.HAVING_CLAUSE);
        // HAVING alone also yields an AEAggregate, then with an empty grouping list.
        if ((null != groupBy && !groupBy.isEmptyNode()) || (null != having && !having.isEmptyNode()))
        {
            AEValueExprList groupingList = new AEValueExprList();
            if (null != groupBy && !groupBy.isEmptyNode())
            {
                AEValueExprBuilder valueBuilder = new AEValueExprBuilder(scope);
                Iterator<IPTNode> itr = ((PTListNode) groupBy).getChildItr();
                while (itr.hasNext())
                {
                    groupingList.addNode(valueBuilder.build(itr.next()));
                }
            }
            relation = new AEAggregate(relation, groupingList);
            if (null != having && !having.isEmptyNode())
            {
                // The HAVING node wraps its condition, so its SEARCH_COND child is built, and the
                // filter sits over the aggregate.
                relation = new AESelect(relation, new AEBooleanExprBuilder(scope).build(
                    ((PTNonterminalNode) having).getChild(PTPositionalType.SEARCH_COND)));
            }
        }

        // The select list is built after FROM has filled the scope, so * and t.* expand over all
        // FROM relations.
        relation = new AEProject(relation, buildSelectList(
            (PTListNode) node.getChild(PTPositionalType.SELECT_LIST), scope));
        // DISTINCT sits above the projection, which findProject relies on when it unwraps
        // AEDistinct.
        if (isFlag(node.getChild(PTPositionalType.SET_QUANTIFIER), PTFlagType.DISTINCT))
        {
            relation = new AEDistinct(relation);
        }
        // Read last, after every clause has resolved its names in the scope.
        m_isCorrelated = scope.isCorrelated();
        return relation;
    }

    private AEValueExprList buildSelectList(PTListNode items, AEQueryScope scope) throws ErrorException
    {
        AEValueExprList list = new AEValueExprList();
        AEValueExprBuilder valueBuilder = new AEValueExprBuilder(scope);
        Iterator<IPTNode> itr = items.getChildItr();
        while (itr.hasNext())
        {
            IPTNode item = itr.next();
            // A bare * expands every relation in the scope in the order added, so FROM a JOIN b
            // gives all of a's columns, then all of b's.
            if (isFlag(item, PTFlagType.STAR))
            {
                for (AENamedRelationalExpr relation : scope.getRelations())
                {
                    addAllColumns(list, relation);
                }
                continue;
            }
            PTNonterminalNode nonTerminal = (PTNonterminalNode) item;
            // A qualified asterisk is found by schema and table name; an unknown name raises
            // tableNotFoundException with the table name alone.
            if (PTNonterminalType.QUALIFIED_ASTERISK == nonTerminal.getNonterminalType())
            {
                PTNonterminalNode name = (PTNonterminalNode) nonTerminal.getChild(PTPositionalType.TABLE_NAME);
                String table = AEUtils.getIdentifierString(name.getChild(PTPositionalType.TABLE_IDENT));
                AENamedRelationalExpr relation = scope.findRelation(
                    AEUtils.getIdentifierString(name.getChild(PTPositionalType.SCHEMA_IDENT)), table);
                if (null == relation)
                {
                    throw SQLEngineExceptionFactory.tableNotFoundException(table);
                }
                addAllColumns(list, relation);
                continue;
            }
            AEValueExpr value = valueBuilder.build(nonTerminal.getChild(PTPositionalType.VALUE_EXPRESSION));
            String alias = AEUtils.getIdentifierString(nonTerminal.getChild(PTPositionalType.AS));
            // An AS alias wraps the value in AERename, which resultColumn later looks for when
            // matching ORDER BY names.
            list.addNode((null == alias) ? value : new AERename(alias, value));
        }
        return list;
    }

    /**
     * References each column of the relation by index, from 0 up to getColumnCount() - 1.
     */
    private static void addAllColumns(AEValueExprList list, AENamedRelationalExpr relation)
    {
        for (int i = 0; i < relation.getColumnCount(); i++)
        {
            list.addNode(new AEColumnReference(new AEColumnInfo(relation, i, false)));
        }
    }

    private AERelationalExpr buildTableReference(IPTNode node, AEQueryScope scope) throws ErrorException
    {
        PTNonterminalNode reference = (PTNonterminalNode) node;
        PTNonterminalType type = reference.getNonterminalType();
        // A TABLE_REFERENCE is a base table or a derived table; every other type must be one of
        // the five join kinds.
        if (PTNonterminalType.TABLE_REFERENCE == type)
        {
            String alias = AEUtils.getIdentifierString(reference.getChild(PTPositionalType.CORRELATION_IDENT));
            AENamedRelationalExpr relation;
            IPTNode tableName = reference.getChild(PTPositionalType.TABLE_NAME);
            if (null != tableName)
            {
                // Base tables are opened READ_ONLY; getQueryScope() is used only to reach the data
                // engine.
                relation = openTable((PTNonterminalNode) tableName, alias, getQueryScope(), OpenTableType.READ_ONLY);
            }
            else
            {
                PTNonterminalNode subQueryNode = (PTNonterminalNode) reference.getChild(PTPositionalType.SUBQUERY);
                // A derived table is built with inExpressionScope false, so its SELECT scope gets
                // no parent, and it is marked not correlated below.
                AERelationalExprBuilder query = new AERelationalExprBuilder(scope, false);
                AESubQuery subQuery = new AESubQuery(
                    query.build(subQueryNode.getChild(PTPositionalType.SINGLE_CHILD)), false, false);
                subQuery.setCorrelationName(alias);
                IPTNode columnNames = reference.getChild(PTPositionalType.DERIVED_COLUMN_LIST);
                // A derived column list such as AS d (x, y) supplies the subquery's column names
                // in order.
                if (columnNames instanceof PTListNode)
                {
                    List<String> names = new ArrayList<String>();
                    Iterator<IPTNode> itr = ((PTListNode) columnNames).getChildItr();
                    while (itr.hasNext())
                    {
                        names.add(AEUtils.getIdentifierString(itr.next()));
                    }
                    subQuery.setColumnNames(names);
                }
                relation = subQuery;
            }
            // Adding the relation here lets the ON conditions of later joins, the WHERE and the
            // select list resolve its columns.
            scope.addRelation(relation);
            return relation;
        }

        AEJoin.JoinType joinType;
        switch (type)
        {
            case INNER_JOIN:
                joinType = AEJoin.JoinType.INNER;
                break;
            case LEFT_OUTER_JOIN:
                joinType = AEJoin.JoinType.LEFT_OUTER;
                break;
            case RIGHT_OUTER_JOIN:
                joinType = AEJoin.JoinType.RIGHT_OUTER;
                break;
            case FULL_OUTER_JOIN:
                joinType = AEJoin.JoinType.FULL_OUTER;
                break;
            case CROSS_JOIN:
                joinType = AEJoin.JoinType.CROSS;
                break;
            default:
                throw SQLEngineExceptionFactory.invalidParseTreeException();
        }
        // Both sides are built, and so added to the scope, before the ON condition, which can
        // therefore refer to either side; a missing or empty condition gives null, as for
        // CROSS_JOIN.
        AERelationalExpr left = buildTableReference(reference.getChild(PTPositionalType.BINARY_LEFT), scope);
        AERelationalExpr right = buildTableReference(reference.getChild(PTPositionalType.BINARY_RIGHT), scope);
        IPTNode condition = reference.getChild(PTPositionalType.JOIN_CONDITION);
        return new AEJoin(left, right, joinType, (null == condition || condition.isEmptyNode())
            ? null : new AEBooleanExprBuilder(scope).build(condition));
    }

    /**
     * Opens the table that a TABLE_NAME node names.
     *
     * @param tableName The TABLE_NAME node.
     * @param alias     The alias, or null.
     * @param scope     A scope that reaches the data engine.
     * @param type      How the table is opened.
     * @return The table.
     * @throws ErrorException If the data engine has no such table.
     */
    public static AETable openTable(PTNonterminalNode tableName, String alias, AEQueryScope scope, OpenTableType type)
        throws ErrorException
    {
        String table = AEUtils.getIdentifierString(tableName.getChild(PTPositionalType.TABLE_IDENT));
        String schema = AEUtils.getIdentifierString(tableName.getChild(PTPositionalType.SCHEMA_IDENT));
        DSIExtJResultSet result = scope.getDataEngine().openTable(
            AEUtils.getIdentifierString(tableName.getChild(PTPositionalType.CATALOG_IDENT)), schema, table, type);
        if (null == result)
        {
            // The error names schema.table, such as s.t, or just t when no schema is given.
            throw SQLEngineExceptionFactory.tableNotFoundException((null == schema) ? table : schema + "." + table);
        }
        return new AETable(result, alias);
    }

    private List<AESortSpec> buildSortSpecs(AERelationalExpr query, PTListNode orderBy) throws ErrorException
    {
        List<AESortSpec> specs = new ArrayList<AESortSpec>();
        Iterator<IPTNode> itr = orderBy.getChildItr();
        while (itr.hasNext())
        {
            PTNonterminalNode spec = (PTNonterminalNode) itr.next();
            IPTNode key = spec.getChild(PTPositionalType.SORT_KEY);
            // A key is first tried as a result column; ORDER BY 2 becomes a proxy for result
            // column index 1.
            int column = resultColumn(query, key);
            AEValueExpr keyExpr;
            if (0 <= column)
            {
                keyExpr = new AEProxyColumn(query, column);
            }
            else if (null != m_selectScope)
            {
                keyExpr = new AEValueExprBuilder(m_selectScope).build(key);
            }
            else
            {
                throw SQLEngineExceptionFactory.invalidSortColumnException(String.valueOf(key));
            }
            IPTNode nulls = spec.getChild(PTPositionalType.NULL_ORDERING);
            // Ascending unless the DESC flag is present; nulls go FIRST or LAST only when flagged,
            // otherwise DEFAULT.
            specs.add(new AESortSpec(keyExpr,
                !isFlag(spec.getChild(PTPositionalType.ORDERING_SPECIFICATION), PTFlagType.DESC),
                isFlag(nulls, PTFlagType.NULLS_FIRST) ? AESortSpec.NullOrdering.FIRST
                    : isFlag(nulls, PTFlagType.NULLS_LAST) ? AESortSpec.NullOrdering.LAST
                    : AESortSpec.NullOrdering.DEFAULT));
        }
        return specs;
    }

    /**
     * @return The index of the result column that a sort key names by position or by name, or -1.
     */
    private static int resultColumn(AERelationalExpr query, IPTNode key) throws ErrorException
    {
        // A bare unsigned integer is a 1-based result position; 0 or a number above the column
        // count raises invalidSortColumnException.
        if (key instanceof PTLiteralNode && PTLiteralType.UINT == ((PTLiteralNode) key).getLiteralType())
        {
            int position = Integer.parseInt(((PTLiteralNode) key).getStringValue());
            if (position < 1 || position > query.getColumnCount())
            {
                throw SQLEngineExceptionFactory.invalidSortColumnException(((PTLiteralNode) key).getStringValue());
            }
            return position - 1;
        }
        // Only an unqualified column name is matched by name, case-insensitively.
        if (key instanceof PTNonterminalNode
            && PTNonterminalType.COLUMN_REFERENCE == ((PTNonterminalNode) key).getNonterminalType()
            && ((PTNonterminalNode) key).getChild(PTPositionalType.TABLE_IDENT).isEmptyNode())
        {
            String name = AEUtils.getIdentifierString(((PTNonterminalNode) key).getChild(PTPositionalType.COLUMN_NAME));
            AEProject project = findProject(query);
            for (int i = 0; i < query.getColumnCount(); i++)
            {
                // Over a projection only aliased items count: in SELECT a AS x, b FROM t, ORDER BY
                // x gives 0 while ORDER BY b falls through to -1 and is built in the SELECT scope.
                // Without a projection, as over a set operation, every column counts and a miss is
                // an error.
                boolean named = (null == project) || (project.getProjectionList().getChild(i) instanceof AERename);
                if (named && name.equalsIgnoreCase(query.getColumn(i).getName()))
                {
                    return i;
                }
            }
            if (null == project)
            {
                throw SQLEngineExceptionFactory.invalidSortColumnException(name);
            }
        }
        return -1;
    }

    /**
     * Looks through any number of AEDistinct layers to the projection beneath, or gives null when
     * there is none, as for a set operation.
     */
    private static AEProject findProject(AERelationalExpr query)
    {
        AERelationalExpr relation = query;
        while (relation instanceof AEDistinct)
        {
            relation = ((AEDistinct) relation).getOperand();
        }
        return (relation instanceof AEProject) ? (AEProject) relation : null;
    }

    /**
     * The value is built in a scope with no relations, so no column of the query is in reach, and
     * a BIGINT column is handed to AEParameter.inferFrom along with it.
     */
    private AEValueExpr limitValue(IPTNode node) throws ErrorException
    {
        AEValueExpr value = new AEValueExprBuilder(new AEQueryScope(getQueryScope().getDataEngine(), null)).build(node);
        AEParameter.inferFrom(value, AEUtils.createColumn(Types.BIGINT));
        return value;
    }

    /**
     * True only for a flag node of the given type; null or any other kind of node gives false.
     */
    private static boolean isFlag(IPTNode node, PTFlagType flag)
    {
        return (node instanceof PTFlagNode) && flag == ((PTFlagNode) node).getFlagType();
    }
}
