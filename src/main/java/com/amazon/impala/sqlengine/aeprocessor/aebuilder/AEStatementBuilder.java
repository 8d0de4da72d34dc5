/*
 * Turns the root of a parse tree into one statement node, choosing by the root's nonterminal type.
 * Queries go whole to AERelationalExprBuilder. INSERT and UPSERT go through buildInsert, which
 * opens the table, lists the target columns and checks that the rows or the query supply exactly
 * that many values. UPDATE and DELETE each get a fresh scope that openTarget fills with the single
 * target table, so the SET sources and the condition built by where resolve names against that
 * table alone. Each target table is opened READ_WRITE.
 */
package com.amazon.impala.sqlengine.aeprocessor.aebuilder;

import com.amazon.impala.sqlengine.aeprocessor.AEColumnInfo;
import com.amazon.impala.sqlengine.aeprocessor.AEUtils;
import com.amazon.impala.sqlengine.aeprocessor.aebuilder.bool.AEWhereConditionBuilder;
import com.amazon.impala.sqlengine.aeprocessor.aebuilder.relation.AERelationalExprBuilder;
import com.amazon.impala.sqlengine.aeprocessor.aebuilder.value.AERowValueListBuilder;
import com.amazon.impala.sqlengine.aeprocessor.aebuilder.value.AEValueExprBuilder;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AEBooleanExpr;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AERelationalExpr;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AETable;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AETableConstructor;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.AEDelete;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.AEInsert;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.AEQuery;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.AESetClause;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.AESetClauseList;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.AEUpdate;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.IAEStatement;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEColumnReference;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueExpr;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueExprList;
import com.amazon.impala.sqlengine.dsiext.dataengine.OpenTableType;
import com.amazon.impala.sqlengine.dsiext.dataengine.SqlDataEngine;
import com.amazon.impala.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.amazon.impala.sqlengine.parser.parsetree.IPTNode;
import com.amazon.impala.sqlengine.parser.parsetree.PTListNode;
import com.amazon.impala.sqlengine.parser.parsetree.PTNonterminalNode;
import com.amazon.impala.sqlengine.parser.type.PTPositionalType;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Builds the AE statement of a parse tree root: a query, INSERT, UPSERT, UPDATE or DELETE.
 */
public class AEStatementBuilder extends AEBuilderBase<IAEStatement>
{
    /**
     * Constructor.
     *
     * @param dataEngine    The data engine that opens the tables.
     */
    public AEStatementBuilder(SqlDataEngine dataEngine)
    {
        // The builder's own scope has no parent and no relations; it serves to reach the data
        // engine and as the outer scope for top-level queries and INSERT sources.
        super(new AEQueryScope(dataEngine, null));
    }

    @Override
    public IAEStatement visit(PTNonterminalNode node) throws ErrorException
    {
        switch (node.getNonterminalType())
        {
            case SELECT_STATEMENT:
            case UNION:
            case EXCEPT:
            case INTERSECT:
                // false because a top-level query does not stand inside an expression, so its
                // SELECT scopes get no parent.
                return new AEQuery(new AERelationalExprBuilder(getQueryScope(), false).build(node));
            case INSERT_STATEMENT:
            case UPSERT_STATEMENT:
                return buildInsert(node);
            case UPDATE_STATEMENT:
                // A new scope per statement keeps the target table as the only relation in reach
                // for SET and WHERE.
                AEQueryScope scope = new AEQueryScope(getQueryScope().getDataEngine(), null);
                AETable table = openTarget(node, scope);
                AESetClauseList setClauses = new AESetClauseList();
                AEValueExprBuilder valueBuilder = new AEValueExprBuilder(scope);
                Iterator<IPTNode> itr = ((PTListNode) node.getChild(PTPositionalType.SET_CLAUSE_LIST)).getChildItr();
                while (itr.hasNext())
                {
                    PTNonterminalNode setClause = (PTNonterminalNode) itr.next();
                    // Each target is resolved in that same scope, so a column name becomes a
                    // reference to the target table's column.
                    AEValueExpr target = valueBuilder.build(setClause.getChild(PTPositionalType.UPDATE_TARGET));
                    // The identity test demands a column of this very AETable; a target that
                    // builds to anything else, such as an expression, is rejected as an invalid
                    // parse tree.
                    if (!(target instanceof AEColumnReference)
                        || table != ((AEColumnReference) target).getNamedRelationalExpr())
                    {
                        throw SQLEngineExceptionFactory.invalidParseTreeException();
                    }
                    // The source is built in the same scope, so it may read the table's current
                    // columns, as in SET a = a + 1.
                    setClauses.addNode(new AESetClause((AEColumnReference) target,
                        valueBuilder.build(setClause.getChild(PTPositionalType.UPDATE_SOURCE))));
                }
                return new AEUpdate(table, setClauses, where(node, scope));
            case DELETE_STATEMENT:
                // scope and table were declared in the UPDATE case; a switch shares one block, so
                // here they are only reassigned.
                scope = new AEQueryScope(getQueryScope().getDataEngine(), null);
                table = openTarget(node, scope);
                return new AEDelete(table, where(node, scope));
            default:
                // Any other statement type fails with the type's name given as the unsupported
                // feature.
                throw SQLEngineExceptionFactory.featureNotImplementedException(node.getNonterminalType().name());
        }
    }

    private IAEStatement buildInsert(PTNonterminalNode node) throws ErrorException
    {
        // The target is opened with no alias and is not added to the builder's scope.
        AETable table = AERelationalExprBuilder.openTable(
            (PTNonterminalNode) node.getChild(PTPositionalType.TABLE_NAME), null, getQueryScope(),
            OpenTableType.READ_WRITE);
        PTNonterminalNode insertList = (PTNonterminalNode) node.getChild(PTPositionalType.INSERT_LIST);

        AEValueExprList columns = new AEValueExprList();
        IPTNode columnList = insertList.getChild(PTPositionalType.COLUMN_LIST);
        // With an explicit column list each name is resolved in a throwaway scope holding only the
        // table, so (b, a) yields references to b then a in that order; without one, every column
        // of the table is listed in table order.
        if (columnList instanceof PTListNode)
        {
            AEQueryScope tableScope = new AEQueryScope(getQueryScope().getDataEngine(), null);
            tableScope.addRelation(table);
            Iterator<IPTNode> itr = ((PTListNode) columnList).getChildItr();
            while (itr.hasNext())
            {
                columns.addNode(tableScope.resolveColumn(null, null, AEUtils.getIdentifierString(itr.next())));
            }
        }
        else
        {
            for (int i = 0; i < table.getColumnCount(); i++)
            {
                columns.addNode(new AEColumnReference(new AEColumnInfo(table, i, false)));
            }
        }

        IPTNode source = insertList.getChild(PTPositionalType.QUERY_EXPRESSION);
        AERelationalExpr sourceRelation;
        // A list node is a VALUES list; each row is built in a scope with no relations and must
        // have as many values as there are target columns. For INSERT INTO t (a, b) VALUES (1, 2),
        // (3) the second row has 1 value against 2 and raises invalidColumnCountException(2, 1).
        if (source instanceof PTListNode)
        {
            List<AEValueExprList> rows = new ArrayList<AEValueExprList>();
            AERowValueListBuilder rowBuilder =
                new AERowValueListBuilder(new AEQueryScope(getQueryScope().getDataEngine(), null));
            Iterator<IPTNode> itr = ((PTListNode) source).getChildItr();
            while (itr.hasNext())
            {
                AEValueExprList row = rowBuilder.build(itr.next());
                if (row.getNumChildren() != columns.getNumChildren())
                {
                    throw SQLEngineExceptionFactory.invalidColumnCountException(
                        columns.getNumChildren(), row.getNumChildren());
                }
                rows.add(row);
            }
            sourceRelation = new AETableConstructor(rows);
        }
        else
        {
            // Otherwise the source is a query, and its result must have the same column count as
            // the target list.
            sourceRelation = new AERelationalExprBuilder(getQueryScope(), false).build(source);
            if (sourceRelation.getColumnCount() != columns.getNumChildren())
            {
                throw SQLEngineExceptionFactory.invalidColumnCountException(
                    columns.getNumChildren(), sourceRelation.getColumnCount());
            }
        }
        // The last argument is true only for UPSERT_STATEMENT, so INSERT and UPSERT share all
        // other building.
        return new AEInsert(table, columns, sourceRelation,
            com.amazon.impala.sqlengine.parser.type.PTNonterminalType.UPSERT_STATEMENT == node.getNonterminalType());
    }

    /**
     * Opens the table named by the statement's TABLE_REFERENCE under its correlation name and adds
     * it to the given scope; a TABLE_NAME that is not a nonterminal node is reported as an
     * unsupported subquery target.
     */
    private AETable openTarget(PTNonterminalNode node, AEQueryScope scope) throws ErrorException
    {
        PTNonterminalNode reference = (PTNonterminalNode) node.getChild(PTPositionalType.TABLE_REFERENCE);
        IPTNode tableName = reference.getChild(PTPositionalType.TABLE_NAME);
        if (!(tableName instanceof PTNonterminalNode))
        {
            throw SQLEngineExceptionFactory.featureNotImplementedException("a subquery as target");
        }
        AETable table = AERelationalExprBuilder.openTable((PTNonterminalNode) tableName,
            AEUtils.getIdentifierString(reference.getChild(PTPositionalType.CORRELATION_IDENT)), scope,
            OpenTableType.READ_WRITE);
        scope.addRelation(table);
        return table;
    }

    /**
     * A missing and an empty WHERE child both yield null; otherwise the condition is built in the
     * scope holding the target, so its column names resolve.
     */
    private static AEBooleanExpr where(PTNonterminalNode node, AEQueryScope scope) throws ErrorException
    {
        IPTNode where = node.getChild(PTPositionalType.WHERE_CLAUSE);
        return (null == where || where.isEmptyNode()) ? null : new AEWhereConditionBuilder(scope).build(where);
    }
}
