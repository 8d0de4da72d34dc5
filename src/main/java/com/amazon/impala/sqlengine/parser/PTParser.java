/*
 * Turns one SQL statement string into the engine's parse tree of nonterminal, list, flag, literal,
 * identifier and empty nodes. parse first rewrites the JDBC escape braces with removeEscapes,
 * hands the text to JSqlParser, then walks the returned JSqlParser objects top-down: statement
 * picks the INSERT, UPSERT, UPDATE, DELETE or query builder; queries go through query, plainSelect
 * and setOperation; table sources go through fromItem, join and tableReference; and every value or
 * condition goes through expr, which dispatches by class to the smaller builders. At each level a
 * check call turns any JSqlParser clause or class that the tree has no slot for into a
 * feature-not-implemented error, while a JSqlParser syntax failure becomes a ParsingException. A
 * new instance is made for each call and holds only the limit checker, which only the EXTRACT
 * branch of expr reads.
 */
package com.amazon.impala.sqlengine.parser;

import com.amazon.impala.dsi.exceptions.ParsingException;
import com.amazon.impala.sqlengine.SQLEngineGenericContext;
import com.amazon.impala.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.amazon.impala.sqlengine.parser.parsetree.IPTNode;
import com.amazon.impala.sqlengine.parser.parsetree.PTDynamicParameterNode;
import com.amazon.impala.sqlengine.parser.parsetree.PTEmptyNode;
import com.amazon.impala.sqlengine.parser.parsetree.PTFlagNode;
import com.amazon.impala.sqlengine.parser.parsetree.PTIdentifierNode;
import com.amazon.impala.sqlengine.parser.parsetree.PTListNode;
import com.amazon.impala.sqlengine.parser.parsetree.PTLiteralNode;
import com.amazon.impala.sqlengine.parser.parsetree.PTNonterminalNode;
import com.amazon.impala.sqlengine.parser.type.PTFlagType;
import com.amazon.impala.sqlengine.parser.type.PTListType;
import com.amazon.impala.sqlengine.parser.type.PTLiteralType;
import com.amazon.impala.sqlengine.parser.type.PTNonterminalType;
import com.amazon.impala.sqlengine.parser.type.PTPositionalType;
import com.amazon.impala.sqlengine.utilities.SQLEngineMessageKey;
import com.amazon.impala.support.exceptions.ErrorException;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.AnyComparisonExpression;
import net.sf.jsqlparser.expression.AnyType;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.CastExpression;
import net.sf.jsqlparser.expression.DateTimeLiteralExpression;
import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExtractExpression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.HexValue;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NotExpression;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimeKeyExpression;
import net.sf.jsqlparser.expression.TimeValue;
import net.sf.jsqlparser.expression.TimestampValue;
import net.sf.jsqlparser.expression.WhenClause;
import net.sf.jsqlparser.expression.operators.arithmetic.Addition;
import net.sf.jsqlparser.expression.operators.arithmetic.Concat;
import net.sf.jsqlparser.expression.operators.arithmetic.Division;
import net.sf.jsqlparser.expression.operators.arithmetic.Multiplication;
import net.sf.jsqlparser.expression.operators.arithmetic.Subtraction;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExistsExpression;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.create.table.ColDataType;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.IntersectOp;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.Limit;
import net.sf.jsqlparser.statement.select.Offset;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.ParenthesedFromItem;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperation;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.Top;
import net.sf.jsqlparser.statement.select.UnionOp;
import net.sf.jsqlparser.statement.select.Values;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;
import net.sf.jsqlparser.statement.upsert.Upsert;
import net.sf.jsqlparser.statement.upsert.UpsertType;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Parses one SQL statement into the parse tree. JSqlParser does the lexing and parsing; a pre-pass
 * first removes the JDBC escapes {@code {oj ...}} and {@code {fn ...}} (keeping their content) and
 * turns {@code {escape '...'}} into {@code ESCAPE '...'}. Statements or parts of them that the tree
 * has no shape for raise a "feature not implemented" error.
 *
 * <p>Tree shape. "Slot: X" names a {@link PTPositionalType} slot of a {@link PTNonterminalNode};
 * every slot listed is filled, with a {@link PTEmptyNode} where the part is absent. A "value" is any
 * expression node below; "query" is a SELECT_STATEMENT or a set operation.
 * <ul>
 * <li>Root: the query itself for SELECT; INSERT_STATEMENT, UPSERT_STATEMENT, UPDATE_STATEMENT or
 *     DELETE_STATEMENT.</li>
 * <li>SELECT_STATEMENT: SET_QUANTIFIER (flag DISTINCT), TOP (value), SELECT_LIST (list SELECT_LIST),
 *     FROM_CLAUSE (list TABLE_REFERENCE_LIST, one item per comma-separated table reference),
 *     WHERE_CLAUSE (WHERE_CLAUSE: SEARCH_COND), GROUP_BY_CLAUSE (list GROUP_BY_LIST of values),
 *     HAVING_CLAUSE (HAVING_CLAUSE: SEARCH_COND), ORDER_BY_CLAUSE (list SORT_SPECIFICATION_LIST),
 *     LIMIT (value), OFFSET (value).</li>
 * <li>UNION, EXCEPT, INTERSECT: BINARY_LEFT, BINARY_RIGHT (queries), SET_QUANTIFIER (flag ALL or
 *     DISTINCT), ORDER_BY_CLAUSE, LIMIT, OFFSET. A chain folds to the left.</li>
 * <li>SELECT_LIST items: flag STAR; QUALIFIED_ASTERISK (TABLE_NAME) for {@code t.*};
 *     DERIVED_COLUMN (VALUE_EXPRESSION, AS: identifier).</li>
 * <li>Table references: TABLE_REFERENCE (TABLE_NAME: TABLE_NAME, or SUBQUERY: SUBQUERY;
 *     CORRELATION_IDENT: identifier; DERIVED_COLUMN_LIST: list COLUMN_NAME_LIST of identifiers);
 *     INNER_JOIN, LEFT_OUTER_JOIN, RIGHT_OUTER_JOIN, FULL_OUTER_JOIN, CROSS_JOIN (BINARY_LEFT,
 *     BINARY_RIGHT: table references; JOIN_CONDITION: search condition, empty for CROSS_JOIN).</li>
 * <li>TABLE_NAME: CATALOG_IDENT, SCHEMA_IDENT, TABLE_IDENT (identifiers). {@code a.b} is schema a,
 *     table b.</li>
 * <li>SORT_SPECIFICATION: SORT_KEY (value), ORDERING_SPECIFICATION (flag ASC or DESC),
 *     NULL_ORDERING (flag NULLS_FIRST or NULLS_LAST).</li>
 * <li>SUBQUERY: SINGLE_CHILD (query); also a value (scalar subquery).</li>
 * <li>INSERT_STATEMENT, UPSERT_STATEMENT: TABLE_NAME (TABLE_NAME), INSERT_LIST (INSERT_LIST:
 *     COLUMN_LIST: list COLUMN_NAME_LIST of identifiers; QUERY_EXPRESSION: query, or list
 *     TABLE_VALUE_LIST of lists ROW_VALUE_LIST, whose items are values or flag DEFAULT).</li>
 * <li>UPDATE_STATEMENT: TABLE_REFERENCE (TABLE_REFERENCE), SET_CLAUSE_LIST (list SET_CLAUSE_LIST of
 *     SET_CLAUSE: UPDATE_TARGET: COLUMN_REFERENCE; UPDATE_SOURCE: value or flag DEFAULT),
 *     WHERE_CLAUSE.</li>
 * <li>DELETE_STATEMENT: TABLE_REFERENCE, WHERE_CLAUSE.</li>
 * <li>Values: {@link PTLiteralNode} (TRUE and FALSE are BOOLEAN literals; a sign before an integer
 *     gives SINT; {@code {d}}, {@code {t}}, {@code {ts}} and DATE/TIME/TIMESTAMP '...' give DATE,
 *     TIME, TIMESTAMP); {@link PTDynamicParameterNode} for {@code ?}; COLUMN_REFERENCE
 *     (CATALOG_IDENT, SCHEMA_IDENT, TABLE_IDENT, COLUMN_NAME: identifiers); BINARY_PLUS_SIGN,
 *     BINARY_MINUS_SIGN, MULTIPLICATION_SIGN, DIVISION_SIGN, CONCAT_SIGN (BINARY_LEFT, BINARY_RIGHT);
 *     UNARY_MINUS_SIGN (SINGLE_CHILD); SUBQUERY; SCALAR_FN (FUNCTION_NAME: identifier in upper case;
 *     PARAMETER_LIST: list PARAMETER_LIST, maybe empty), with {@code {fn}} and without, also for
 *     CURRENT_DATE and the like, COALESCE, NULLIF and CONVERT; AGGREGATE_FN for COUNT, SUM, AVG,
 *     MIN, MAX (FUNCTION_NAME, SET_QUANTIFIER: flag DISTINCT, VALUE_EXPRESSION: value or flag STAR);
 *     CAST (VALUE_EXPRESSION, DATA_TYPE: DATA_TYPE: TYPE_NAME: identifier in upper case,
 *     LENGTH_OR_PRECISION and SCALE: UINT literals); SIMPLE_CASE (CASE_OPERAND, WHEN_CLAUSE_LIST:
 *     list SIMPLE_WHEN_CLAUSE_LIST of SIMPLE_WHEN_CLAUSE: WHEN_OPERAND, RESULT; ELSE_CLAUSE);
 *     SEARCHED_CASE (WHEN_CLAUSE_LIST: list SEARCHED_WHEN_CLAUSE_LIST of SEARCHED_WHEN_CLAUSE:
 *     SEARCH_COND, RESULT; ELSE_CLAUSE).</li>
 * <li>Keyword arguments of scalar functions are bare identifiers in the PARAMETER_LIST: the first
 *     of TIMESTAMPADD and TIMESTAMPDIFF ({@code SQL_TSI_DAY}), the second of CONVERT
 *     ({@code SQL_INTEGER}), and the field of EXTRACT, which becomes SCALAR_FN EXTRACT(field, value)
 *     when the limit checker accepts the generic style.</li>
 * <li>Search conditions: AND, OR (BINARY_LEFT, BINARY_RIGHT); NOT (SINGLE_CHILD); EQUALS_OP,
 *     NOT_EQUALS_OP, GREATER_THAN_OP, GREATER_THAN_OR_EQUALS_OP, LESS_THAN_OP,
 *     LESS_THAN_OR_EQUALS_OP (BINARY_LEFT, BINARY_RIGHT); QUANTIFIED_COMPARISON_PREDICATE
 *     (ROW_VALUE_CONSTRUCTOR: list ROW_VALUE_LIST, SUBQUERY, QUANTIFIER: flag ALL or ANY,
 *     COMPARISON_OP: childless comparison node); IN (ROW_VALUE_CONSTRUCTOR, PREDICATE_VALUE: list
 *     VALUE_LIST or SUBQUERY, IS_OR_IS_NOT); IS_NULL (ROW_VALUE_CONSTRUCTOR, IS_OR_IS_NOT); LIKE
 *     (BINARY_LEFT, BINARY_RIGHT, ESCAPE_CHAR, IS_OR_IS_NOT); BETWEEN (VALUE_EXPRESSION, LOWER_BOUND,
 *     UPPER_BOUND, IS_OR_IS_NOT); EXISTS (SINGLE_CHILD: SUBQUERY). IS_OR_IS_NOT is flag IS, or NOT
 *     when negated. A value may stand as a search condition and the other way round.</li>
 * </ul>
 */
public final class PTParser
{
    /**
     * Names, after unquoting and upper-casing, that function turns into AGGREGATE_FN instead of
     * SCALAR_FN, so count(x) and "Count"(x) both match COUNT; any other name is built as a scalar
     * function.
     */
    private static final Set<String> AGGREGATES =
        new HashSet<String>(Arrays.asList("COUNT", "SUM", "AVG", "MIN", "MAX"));

    /**
     * May be null. Only the EXTRACT branch of expr reads it, and only when it is an
     * IExtendedPTLimitChecker; a null or plain IPTLimitChecker lets EXTRACT through in the generic
     * form.
     */
    private final IPTLimitChecker m_limitChecker;

    /**
     * Reachable only through parse, which makes a new instance per statement, so no parser state
     * outlives one call.
     */
    private PTParser(IPTLimitChecker limitChecker)
    {
        m_limitChecker = limitChecker;
    }

    /**
     * Parses one SQL statement.
     *
     * @param sql           The statement, with JDBC escapes.
     * @param limitChecker  Says which forms the data engine accepts; may be null.
     * @return The root of the parse tree.
     * @throws ErrorException If the statement can't be parsed or has a part the tree can't hold.
     */
    public static IPTNode parse(String sql, IPTLimitChecker limitChecker) throws ErrorException
    {
        Statement statement;
        try
        {
            // JSqlParser gets the text with the {fn}, {oj} and {escape} braces already replaced;
            // sql must not be null, since removeEscapes reads its length first.
            statement = CCJSqlParserUtil.parse(removeEscapes(sql));
        }
        catch (JSQLParserException e)
        {
            // Any JSqlParser failure, whatever its cause chain, is rethrown as the
            // ParsingException built by syntaxError; errors about unsupported shapes come later,
            // from the tree walk.
            throw syntaxError(e);
        }
        // The walk throws for the first unsupported part it meets, so the caller gets either a
        // whole tree or an error, never a partial tree.
        return new PTParser(limitChecker).statement(statement);
    }

    // Pre-pass ///////////////////////////////////////////////////////////////////////////////////

    /**
     * Removes {@code {oj ...}} and {@code {fn ...}} around their content and turns
     * {@code {escape '...'}} into {@code ESCAPE '...'}, outside quotes and comments.
     */
    private static String removeEscapes(String sql)
    {
        StringBuilder out = new StringBuilder(sql.length());
        // One entry per '{' seen outside quotes and comments, true when that brace opened an oj,
        // fn or escape escape; each '}' pops it to learn whether to drop itself, so nested escapes
        // such as {oj a LEFT OUTER JOIN b ON {fn UCASE(x)} = y} close in the right order.
        Deque<Boolean> braces = new ArrayDeque<Boolean>();
        int length = sql.length();
        int i = 0;
        // Each turn sets end just past the run that starts at i and appends sql from i to end; by
        // default a run is one character, while quotes and comments are copied as one run each so
        // braces inside them are left alone.
        while (i < length)
        {
            char c = sql.charAt(i);
            int end = i + 1;
            // A quoted run ends at the next same quote that isn't doubled: for 'it''s' the first
            // match is the doubled quote, so the search restarts two past it and stops on the
            // closing quote, copying all seven characters. An unclosed quote runs to the end of
            // the text.
            if ('\'' == c || '"' == c || '`' == c)
            {
                end = sql.indexOf(c, i + 1);
                while (-1 != end && end + 1 < length && c == sql.charAt(end + 1))
                {
                    end = sql.indexOf(c, end + 2);
                }
                end = (-1 == end) ? length : end + 1;
            }
            else if (sql.startsWith("--", i))
            {
                // A line comment runs up to, not including, the newline, which the next turn
                // copies; without a newline it runs to the end.
                end = sql.indexOf('\n', i);
                end = (-1 == end) ? length : end;
            }
            else if (sql.startsWith("/*", i))
            {
                end = sql.indexOf("*/", i + 2);
                end = (-1 == end) ? length : end + 2;
            }
            else if ('{' == c)
            {
                // Reads the word after the brace, past any whitespace and up to the first
                // non-letter, so '{ fn UCASE(x)}' and '{fn(' both give fn, while {d '...'} gives
                // d.
                int start = i + 1;
                while (start < length && Character.isWhitespace(sql.charAt(start)))
                {
                    start++;
                }
                int wordEnd = start;
                while (wordEnd < length && Character.isLetter(sql.charAt(wordEnd)))
                {
                    wordEnd++;
                }
                String word = sql.substring(start, wordEnd).toLowerCase(Locale.ENGLISH);
                // Only oj, fn and escape, in any case, are removed; any other brace, such as the
                // date, time and timestamp forms, is pushed as false and copied with its word for
                // JSqlParser to read.
                boolean drop = word.equals("oj") || word.equals("fn") || word.equals("escape");
                braces.push(drop);
                if (drop)
                {
                    // The brace and its word are replaced and i jumps past the word, so the
                    // content is then scanned normally: {fn UCASE(x)} becomes UCASE(x) with a
                    // space on each side, and {escape '!'} becomes ESCAPE '!' likewise. The spaces
                    // keep the content from joining the neighbouring tokens.
                    out.append(word.equals("escape") ? " ESCAPE " : " ");
                    i = wordEnd;
                    continue;
                }
            }
            else if ('}' == c && !braces.isEmpty() && braces.pop())
            {
                // A '}' that closes a removed escape becomes a space; one that closes a kept brace
                // pops false and falls through to be copied, and a '}' with no open brace is
                // copied too.
                out.append(' ');
                i++;
                continue;
            }
            out.append(sql, i, end);
            i = end;
        }
        return out.toString();
    }

    // Statements /////////////////////////////////////////////////////////////////////////////////

    private IPTNode statement(Statement statement) throws ErrorException
    {
        // A SELECT statement has no wrapper node: the query node itself is the root.
        if (statement instanceof Select)
        {
            return query((Select) statement);
        }
        if (statement instanceof Insert)
        {
            Insert insert = (Insert) statement;
            // INSERT ... SET, ON DUPLICATE KEY UPDATE, ON CONFLICT, RETURNING and WITH have no
            // slot in INSERT_STATEMENT, so any of them being present rejects the statement.
            check(present(insert.getSetUpdateSets(), insert.getDuplicateUpdateSets(),
                insert.getConflictAction(), insert.getReturningClause(), insert.getWithItemsList()),
                "INSERT clause");
            return insert(PTNonterminalType.INSERT_STATEMENT,
                insert.getTable(), insert.getColumns(), insert.getSelect());
        }
        if (statement instanceof Upsert)
        {
            Upsert upsert = (Upsert) statement;
            // Only the plain UPSERT form is kept, and only without update lists; the other
            // UpsertType forms are rejected, and the accepted one shares the INSERT builder under
            // UPSERT_STATEMENT.
            check(UpsertType.UPSERT != upsert.getUpsertType()
                || present(upsert.getUpdateSets(), upsert.getDuplicateUpdateSets()), "UPSERT clause");
            return insert(PTNonterminalType.UPSERT_STATEMENT,
                upsert.getTable(), upsert.getColumns(), upsert.getSelect());
        }
        if (statement instanceof Update)
        {
            return update((Update) statement);
        }
        if (statement instanceof Delete)
        {
            Delete delete = (Delete) statement;
            // A DELETE with joins, USING, a list of target tables, LIMIT, ORDER BY, RETURNING or
            // WITH is rejected, leaving just one table reference and the WHERE clause.
            check(present(delete.getJoins(), delete.getUsingList(), delete.getTables(),
                delete.getLimit(), delete.getOrderByElements(), delete.getReturningClause(),
                delete.getWithItemsList()), "DELETE clause");
            // The target goes through tableReference, so an alias on it fills CORRELATION_IDENT; a
            // missing WHERE gives an empty slot.
            return nt(PTNonterminalType.DELETE_STATEMENT)
                .addChild(PTPositionalType.TABLE_REFERENCE, tableReference(delete.getTable(), null))
                .addChild(PTPositionalType.WHERE_CLAUSE, where(PTNonterminalType.WHERE_CLAUSE, delete.getWhere()));
        }
        // Every other statement kind, such as DDL, is rejected and named in the error by its
        // JSqlParser class.
        throw unsupported(statement.getClass().getSimpleName());
    }

    /**
     * Shared by INSERT and UPSERT, which differ only in the node type passed in.
     */
    private IPTNode insert(
        PTNonterminalType type,
        Table table,
        List<Column> columns,
        Select source) throws ErrorException
    {
        // No column list, or an empty one, leaves COLUMN_LIST empty; each listed column keeps only
        // its unquoted column name, so a qualifier such as t in t.a is dropped.
        IPTNode columnList = new PTEmptyNode();
        if (null != columns && !columns.isEmpty())
        {
            PTListNode list = new PTListNode(PTListType.COLUMN_NAME_LIST);
            for (Column column : columns)
            {
                list.addChild(ident(column.getColumnName()));
            }
            columnList = list;
        }

        IPTNode query;
        if (source instanceof Values)
        {
            // ORDER BY or LIMIT attached to VALUES has no slot in TABLE_VALUE_LIST.
            check(present(source.getOrderByElements(), source.getLimit()), "VALUES clause");
            PTListNode rows = new PTListNode(PTListType.TABLE_VALUE_LIST);
            ExpressionList<?> values = ((Values) source).getExpressions();
            // When the whole VALUES list is itself one parenthesised list it is taken as a single
            // row of several values; otherwise each entry is a row, spread by rowValues if
            // parenthesised. So a lone (1, 2) gives one ROW_VALUE_LIST of two values, and a list
            // whose entries are (1, 2) and (3, 4) gives two rows.
            if (values instanceof ParenthesedExpressionList)
            {
                rows.addChild(rowValues(values));
            }
            else
            {
                for (Expression row : values)
                {
                    rows.addChild(rowValues(row));
                }
            }
            query = rows;
        }
        else
        {
            // Tested before query, which reads the select at once and can't take null.
            check(null == source, "INSERT without a source");
            query = query(source);
        }

        return nt(type)
            .addChild(PTPositionalType.TABLE_NAME, tableName(table))
            .addChild(PTPositionalType.INSERT_LIST, nt(PTNonterminalType.INSERT_LIST)
                .addChild(PTPositionalType.COLUMN_LIST, columnList)
                .addChild(PTPositionalType.QUERY_EXPRESSION, query));
    }

    /** One row of VALUES: a parenthesised list, or one value in parentheses or without. */
    private PTListNode rowValues(Expression row) throws ErrorException
    {
        // A parenthesised row gives one item per value; anything else, such as a bare 5, is a row
        // of one item. An item read as an unqualified column named DEFAULT becomes the DEFAULT
        // flag through column.
        PTListNode list = new PTListNode(PTListType.ROW_VALUE_LIST);
        if (row instanceof ParenthesedExpressionList)
        {
            for (Expression value : (ParenthesedExpressionList<?>) row)
            {
                list.addChild(expr(value));
            }
        }
        else
        {
            list.addChild(expr(row));
        }
        return list;
    }

    private IPTNode update(Update update) throws ErrorException
    {
        // UPDATE ... FROM, joins, ORDER BY, LIMIT, RETURNING and WITH have no slot in
        // UPDATE_STATEMENT.
        check(present(update.getFromItem(), update.getJoins(), update.getStartJoins(),
            update.getOrderByElements(), update.getLimit(), update.getReturningClause(),
            update.getWithItemsList()), "UPDATE clause");

        PTListNode sets = new PTListNode(PTListType.SET_CLAUSE_LIST);
        // An UpdateSet can pair a list of columns with a list of values, as in SET (a, b) = (1,
        // 2); it is split into one SET_CLAUSE per column, here a = 1 and b = 2, and a set whose
        // counts differ is rejected before the loop can index past either list.
        for (UpdateSet set : update.getUpdateSets())
        {
            ExpressionList<?> values = set.getValues();
            check(set.getColumns().size() != values.size(), "UPDATE SET of a row");
            for (int i = 0; i < values.size(); i++)
            {
                // The target goes through expr, giving a COLUMN_REFERENCE; a DEFAULT source gives
                // the DEFAULT flag.
                sets.addChild(nt(PTNonterminalType.SET_CLAUSE)
                    .addChild(PTPositionalType.UPDATE_TARGET, expr(set.getColumns().get(i)))
                    .addChild(PTPositionalType.UPDATE_SOURCE, expr(values.get(i))));
            }
        }

        return nt(PTNonterminalType.UPDATE_STATEMENT)
            .addChild(PTPositionalType.TABLE_REFERENCE, tableReference(update.getTable(), null))
            .addChild(PTPositionalType.SET_CLAUSE_LIST, sets)
            .addChild(PTPositionalType.WHERE_CLAUSE, where(PTNonterminalType.WHERE_CLAUSE, update.getWhere()));
    }

    // Queries ////////////////////////////////////////////////////////////////////////////////////

    private PTNonterminalNode query(Select select) throws ErrorException
    {
        // WITH, FETCH, FOR and LIMIT BY are rejected on every query level, since query is entered
        // for the top, each set-operation branch, each parenthesised query and each subquery.
        check(present(select.getWithItemsList(), select.getFetch(), select.getForClause(),
            select.getLimitBy()), "query clause");

        PTNonterminalNode node;
        if (select instanceof PlainSelect)
        {
            node = plainSelect((PlainSelect) select);
        }
        else if (select instanceof SetOperationList)
        {
            node = setOperation((SetOperationList) select);
        }
        else if (select instanceof ParenthesedSelect)
        {
            // Parentheses alone leave no node: the inner query's node is returned unchanged when
            // the outer level has no ORDER BY, LIMIT or OFFSET. Otherwise the outer clauses are
            // filled below into that same node, which is allowed only when its own
            // ORDER_BY_CLAUSE, LIMIT and OFFSET slots are all empty, so (SELECT a FROM t ORDER BY
            // a) LIMIT 5 is rejected while (SELECT a FROM t) LIMIT 5 is kept.
            node = query(((ParenthesedSelect) select).getSelect());
            if (!present(select.getOrderByElements(), select.getLimit(), select.getOffset()))
            {
                return node;
            }
            check(!node.getChild(PTPositionalType.ORDER_BY_CLAUSE).isEmptyNode()
                || !node.getChild(PTPositionalType.LIMIT).isEmptyNode()
                || !node.getChild(PTPositionalType.OFFSET).isEmptyNode(), "nested ORDER BY or LIMIT");
        }
        else
        {
            throw unsupported(select.getClass().getSimpleName());
        }

        Limit limit = select.getLimit();
        Offset offset = select.getOffset();
        // A LIMIT that carries its own offset, as in the LIMIT offset, count form, together with a
        // separate OFFSET clause would fill OFFSET twice, so the pair is rejected.
        check(null != limit && null != limit.getOffset() && null != offset, "OFFSET");

        PTListNode sorts = new PTListNode(PTListType.SORT_SPECIFICATION_LIST);
        if (null != select.getOrderByElements())
        {
            // Each ORDER BY item keeps empty slots for what wasn't written: ORDER BY a gives empty
            // ORDERING_SPECIFICATION and NULL_ORDERING, so the engine can tell a default order
            // from an explicit ASC. WITH ROLLUP is rejected.
            for (OrderByElement element : select.getOrderByElements())
            {
                check(element.isMysqlWithRollup(), "WITH ROLLUP");
                OrderByElement.NullOrdering nulls = element.getNullOrdering();
                sorts.addChild(nt(PTNonterminalType.SORT_SPECIFICATION)
                    .addChild(PTPositionalType.SORT_KEY, expr(element.getExpression()))
                    .addChild(PTPositionalType.ORDERING_SPECIFICATION, !element.isAscDescPresent()
                        ? new PTEmptyNode()
                        : new PTFlagNode(element.isAsc() ? PTFlagType.ASC : PTFlagType.DESC))
                    .addChild(PTPositionalType.NULL_ORDERING, (null == nulls)
                        ? new PTEmptyNode()
                        : new PTFlagNode(OrderByElement.NullOrdering.NULLS_FIRST == nulls
                            ? PTFlagType.NULLS_FIRST : PTFlagType.NULLS_LAST)));
            }
        }

        // ORDER_BY_CLAUSE, LIMIT and OFFSET are added here to whatever node the branches above
        // produced, so plainSelect leaves them out and setOperation fills them only for its inner
        // links. OFFSET comes from the OFFSET clause, else from the LIMIT's own offset, else is
        // empty: LIMIT 10 OFFSET 20 gives LIMIT 10 and OFFSET 20 whichever of the two holds the
        // 20.
        return node
            .addChild(PTPositionalType.ORDER_BY_CLAUSE, optional(sorts))
            .addChild(PTPositionalType.LIMIT, (null == limit) ? new PTEmptyNode() : expr(limit.getRowCount()))
            .addChild(PTPositionalType.OFFSET, (null != offset)
                ? expr(offset.getOffset())
                : (null != limit) ? expr(limit.getOffset()) : new PTEmptyNode());
    }

    private PTNonterminalNode plainSelect(PlainSelect select) throws ErrorException
    {
        // Dialect clauses that SELECT_STATEMENT has no slot for, such as INTO, QUALIFY, WINDOW and
        // CONNECT BY, are rejected.
        check(present(select.getIntoTables(), select.getLateralViews(), select.getQualify(),
            select.getForMode(), select.getWindowDefinitions(), select.getSkip(), select.getFirst(),
            select.getOracleHierarchical(), select.getKsqlWindow()), "SELECT clause");
        // DISTINCT ON (...) is rejected; plain DISTINCT becomes the DISTINCT flag below.
        check(null != select.getDistinct() && present(select.getDistinct().getOnSelectItems()),
            "DISTINCT ON");
        Top top = select.getTop();
        // Only a plain TOP n is kept, as the TOP value; TOP n PERCENT and WITH TIES are rejected.
        check(null != top && (top.isPercentage() || top.isWithTies()), "TOP PERCENT");

        PTListNode items = new PTListNode(PTListType.SELECT_LIST);
        for (SelectItem<?> item : select.getSelectItems())
        {
            Expression expression = item.getExpression();
            // AllTableColumns is tested before AllColumns so that t.* keeps its table as
            // QUALIFIED_ASTERISK; a bare * is the STAR flag, and every other item is a
            // DERIVED_COLUMN whose AS slot is empty without an alias.
            if (expression instanceof AllTableColumns)
            {
                items.addChild(nt(PTNonterminalType.QUALIFIED_ASTERISK).addChild(
                    PTPositionalType.TABLE_NAME, tableName(((AllTableColumns) expression).getTable())));
            }
            else if (expression instanceof AllColumns)
            {
                items.addChild(new PTFlagNode(PTFlagType.STAR));
            }
            else
            {
                items.addChild(nt(PTNonterminalType.DERIVED_COLUMN)
                    .addChild(PTPositionalType.VALUE_EXPRESSION, expr(expression))
                    .addChild(PTPositionalType.AS, alias(item.getAlias())));
            }
        }

        // Comma-separated table references become separate TABLE_REFERENCE_LIST items, while
        // explicit joins fold onto the reference before them, left to right. For FROM a, b JOIN c
        // ON x, d: current starts at a; the simple join b adds a and moves to b; JOIN c turns
        // current into INNER_JOIN(b, c); the simple join d adds that join and moves to d, which is
        // added after the loop, giving a, INNER_JOIN(b, c), d.
        PTListNode from = new PTListNode(PTListType.TABLE_REFERENCE_LIST);
        if (null != select.getFromItem())
        {
            IPTNode current = fromItem(select.getFromItem());
            if (null != select.getJoins())
            {
                for (Join join : select.getJoins())
                {
                    if (join.isSimple())
                    {
                        from.addChild(current);
                        current = fromItem(join.getFromItem());
                    }
                    else
                    {
                        current = join(current, join);
                    }
                }
            }
            from.addChild(current);
        }

        PTListNode groupBy = new PTListNode(PTListType.GROUP_BY_LIST);
        if (null != select.getGroupBy())
        {
            // GROUPING SETS and WITH ROLLUP have no slot in GROUP_BY_LIST; the list holds each
            // grouping expression as a value.
            check(present(select.getGroupBy().getGroupingSets())
                || select.getGroupBy().isMysqlWithRollup(), "GROUPING SETS");
            for (Object expression : select.getGroupBy().getGroupByExpressionList())
            {
                groupBy.addChild(expr((Expression) expression));
            }
        }

        // Slots are added in the fixed order of SELECT_STATEMENT; optional turns an empty FROM or
        // GROUP BY list into an empty node, so SELECT 1 has an empty FROM_CLAUSE.
        return nt(PTNonterminalType.SELECT_STATEMENT)
            .addChild(PTPositionalType.SET_QUANTIFIER, (null == select.getDistinct())
                ? new PTEmptyNode() : new PTFlagNode(PTFlagType.DISTINCT))
            .addChild(PTPositionalType.TOP, (null == top) ? new PTEmptyNode() : expr(top.getExpression()))
            .addChild(PTPositionalType.SELECT_LIST, items)
            .addChild(PTPositionalType.FROM_CLAUSE, optional(from))
            .addChild(PTPositionalType.WHERE_CLAUSE, where(PTNonterminalType.WHERE_CLAUSE, select.getWhere()))
            .addChild(PTPositionalType.GROUP_BY_CLAUSE, optional(groupBy))
            .addChild(PTPositionalType.HAVING_CLAUSE, where(PTNonterminalType.HAVING_CLAUSE, select.getHaving()));
    }

    private PTNonterminalNode setOperation(SetOperationList list) throws ErrorException
    {
        List<SetOperation> operations = list.getOperations();
        // The fold below is strictly left to right, giving every operator the same precedence; in
        // standard SQL INTERSECT binds tighter than UNION and EXCEPT, so a chain that mixes them
        // is rejected. A chain of only INTERSECT, or only UNION and EXCEPT, is kept.
        boolean intersect = false;
        boolean other = false;
        for (SetOperation operation : operations)
        {
            intersect |= operation instanceof IntersectOp;
            other |= !(operation instanceof IntersectOp);
        }
        check(intersect && other, "INTERSECT mixed with UNION or EXCEPT");

        // There is one more select than operators, and select i + 1 is the right side of operator
        // i: A UNION B EXCEPT C gives EXCEPT(UNION(A, B), C). Each side goes through query, so it
        // may be parenthesised with its own clauses.
        PTNonterminalNode node = query(list.getSelects().get(0));
        for (int i = 0; i < operations.size(); i++)
        {
            SetOperation operation = operations.get(i);
            // Any operator that is neither UnionOp nor IntersectOp is taken as EXCEPT.
            PTNonterminalType type = (operation instanceof UnionOp) ? PTNonterminalType.UNION
                : (operation instanceof IntersectOp) ? PTNonterminalType.INTERSECT
                : PTNonterminalType.EXCEPT;
            // The quantifier is read from the operator's text: UNION ALL gives ALL, UNION DISTINCT
            // gives DISTINCT, and a bare UNION an empty slot.
            String text = operation.toString().toUpperCase(Locale.ENGLISH);
            node = nt(type)
                .addChild(PTPositionalType.BINARY_LEFT, node)
                .addChild(PTPositionalType.BINARY_RIGHT, query(list.getSelects().get(i + 1)))
                .addChild(PTPositionalType.SET_QUANTIFIER, text.endsWith(" ALL")
                    ? new PTFlagNode(PTFlagType.ALL)
                    : text.endsWith(" DISTINCT") ? new PTFlagNode(PTFlagType.DISTINCT) : new PTEmptyNode());
            // Every link but the last gets its ORDER BY, LIMIT and OFFSET slots filled empty here,
            // because query fills them only on the node this method returns; the chain's trailing
            // ORDER BY and LIMIT therefore apply to the whole fold.
            if (i + 1 < operations.size())
            {
                node.addChild(PTPositionalType.ORDER_BY_CLAUSE, new PTEmptyNode())
                    .addChild(PTPositionalType.LIMIT, new PTEmptyNode())
                    .addChild(PTPositionalType.OFFSET, new PTEmptyNode());
            }
        }
        return node;
    }

    private IPTNode where(PTNonterminalType type, Expression condition) throws ErrorException
    {
        // An absent condition gives an empty slot rather than an empty clause node; type picks
        // WHERE_CLAUSE or HAVING_CLAUSE, whose SEARCH_COND is any value, since expr draws no line
        // between values and conditions.
        return (null == condition)
            ? new PTEmptyNode()
            : nt(type).addChild(PTPositionalType.SEARCH_COND, expr(condition));
    }

    // Table references ///////////////////////////////////////////////////////////////////////////

    private IPTNode fromItem(FromItem item) throws ErrorException
    {
        // A plain table and a parenthesised subquery each become a TABLE_REFERENCE; a derived
        // table with PIVOT or UNPIVOT is rejected.
        if (item instanceof Table)
        {
            return tableReference((Table) item, null);
        }
        if (item instanceof ParenthesedSelect)
        {
            ParenthesedSelect select = (ParenthesedSelect) item;
            check(null != select.getPivot() || null != select.getUnPivot(), "PIVOT");
            return tableReference(null, select);
        }
        if (item instanceof ParenthesedFromItem)
        {
            // A parenthesised join has no node of its own: its joins fold onto its first item and
            // the join tree is returned. An alias on it is rejected, since join nodes have no
            // CORRELATION_IDENT slot. Inside the parentheses a comma goes through join too, so (a,
            // b) becomes CROSS_JOIN(a, b) rather than two list items.
            ParenthesedFromItem nested = (ParenthesedFromItem) item;
            check(null != nested.getAlias() || null != nested.getPivot(), "alias of a join");
            IPTNode current = fromItem(nested.getFromItem());
            if (null != nested.getJoins())
            {
                for (Join join : nested.getJoins())
                {
                    current = join(current, join);
                }
            }
            return current;
        }
        // Other FROM items, such as table functions, are rejected and named by their JSqlParser
        // class.
        throw unsupported(item.getClass().getSimpleName());
    }

    private IPTNode tableReference(Table table, ParenthesedSelect select) throws ErrorException
    {
        // Exactly one of table and select is non-null: a table fills TABLE_NAME, a subquery fills
        // SUBQUERY, and either way the alias gives CORRELATION_IDENT and its column list, as in AS
        // x(c1, c2), gives DERIVED_COLUMN_LIST.
        Alias alias;
        PTNonterminalNode node = nt(PTNonterminalType.TABLE_REFERENCE);
        if (null != table)
        {
            // PIVOT, UNPIVOT and a sample clause on a table have no slot and are rejected.
            check(null != table.getPivot() || null != table.getUnPivot()
                || null != table.getSampleClause(), "table clause");
            alias = table.getAlias();
            node.addChild(PTPositionalType.TABLE_NAME, tableName(table));
        }
        else
        {
            alias = select.getAlias();
            node.addChild(PTPositionalType.SUBQUERY, subquery(select));
        }

        IPTNode columns = new PTEmptyNode();
        if (null != alias && null != alias.getAliasColumns())
        {
            PTListNode list = new PTListNode(PTListType.COLUMN_NAME_LIST);
            for (Alias.AliasColumn column : alias.getAliasColumns())
            {
                list.addChild(ident(column.name));
            }
            columns = list;
        }
        return node
            .addChild(PTPositionalType.CORRELATION_IDENT, alias(alias))
            .addChild(PTPositionalType.DERIVED_COLUMN_LIST, columns);
    }

    private IPTNode join(IPTNode left, Join join) throws ErrorException
    {
        // Join forms with no node type (NATURAL, SEMI, APPLY, STRAIGHT_JOIN, window and GLOBAL
        // joins, USING) and joins with more than one ON expression are rejected, so at most one
        // condition is left.
        check(join.isNatural() || join.isSemi() || join.isApply() || join.isStraight()
            || join.isWindowJoin() || join.isGlobal()
            || present(join.getUsingColumns()) || 1 < join.getOnExpressions().size(), "join");
        Expression on = join.getOnExpressions().isEmpty() ? null : join.getOnExpressions().iterator().next();

        // LEFT, RIGHT and FULL are tested before CROSS, and a join with no ON that is none of them
        // counts as CROSS: a JOIN b without ON gives CROSS_JOIN.
        PTNonterminalType type = join.isLeft() ? PTNonterminalType.LEFT_OUTER_JOIN
            : join.isRight() ? PTNonterminalType.RIGHT_OUTER_JOIN
            : join.isFull() ? PTNonterminalType.FULL_OUTER_JOIN
            : (join.isCross() || null == on) ? PTNonterminalType.CROSS_JOIN
            : PTNonterminalType.INNER_JOIN;
        // A CROSS_JOIN must have no ON and every other join must have one, so a CROSS JOIN b ON x
        // and a LEFT JOIN b without ON are both rejected.
        check(PTNonterminalType.CROSS_JOIN == type ? null != on : null == on, "join condition");

        return nt(type)
            .addChild(PTPositionalType.BINARY_LEFT, left)
            .addChild(PTPositionalType.BINARY_RIGHT, fromItem(join.getFromItem()))
            .addChild(PTPositionalType.JOIN_CONDITION, (null == on) ? new PTEmptyNode() : expr(on));
    }

    private IPTNode tableName(Table table)
    {
        // The catalog is the part JSqlParser keeps as the table's database; a.b gives schema a and
        // table b, and missing parts give empty slots through optionalIdent.
        String catalog = (null == table.getDatabase()) ? null : table.getDatabase().getDatabaseName();
        return nt(PTNonterminalType.TABLE_NAME)
            .addChild(PTPositionalType.CATALOG_IDENT, optionalIdent(catalog))
            .addChild(PTPositionalType.SCHEMA_IDENT, optionalIdent(table.getSchemaName()))
            .addChild(PTPositionalType.TABLE_IDENT, ident(table.getName()));
    }

    private IPTNode subquery(Select select) throws ErrorException
    {
        // Used for derived tables, scalar subqueries and the subqueries of EXISTS, IN and
        // quantified comparisons.
        return nt(PTNonterminalType.SUBQUERY).addChild(PTPositionalType.SINGLE_CHILD, query(select));
    }

    // Expressions ////////////////////////////////////////////////////////////////////////////////

    private IPTNode expr(Expression e) throws ErrorException
    {
        // A null expression, such as a missing ESCAPE, ELSE or LIMIT count, gives an empty node,
        // so callers can fill optional slots without testing for null. The branches below test
        // classes one by one and the first match wins.
        if (null == e)
        {
            return new PTEmptyNode();
        }
        if (e instanceof Parenthesis)
        {
            // Parentheses leave no node; the grouping is already in the tree's shape, so (a + b) *
            // c is MULTIPLICATION_SIGN over BINARY_PLUS_SIGN(a, b) and c.
            return expr(((Parenthesis) e).getExpression());
        }
        // A parenthesised list of one item is that item; a longer list reaching expr is rejected
        // at the end, so callers such as IN, VALUES and row value constructors spread it first.
        if (e instanceof ParenthesedExpressionList && 1 == ((ParenthesedExpressionList<?>) e).size())
        {
            return expr(((ParenthesedExpressionList<?>) e).get(0));
        }
        if (e instanceof Column)
        {
            return column((Column) e);
        }
        if (e instanceof JdbcParameter)
        {
            // Only the bare ? is accepted; a parameter that carries an index is rejected.
            check(null == ((JdbcParameter) e).getIndex(), "parameter");
            return new PTDynamicParameterNode(((JdbcParameter) e).getIndex());
        }
        if (e instanceof NullValue)
        {
            return new PTLiteralNode(PTLiteralType.NULL, "NULL");
        }
        if (e instanceof LongValue)
        {
            // LongValue holds only digits, since a sign in front arrives as SignedExpression
            // below, so the literal here is UINT with the digits as written.
            return new PTLiteralNode(PTLiteralType.UINT, ((LongValue) e).getStringValue());
        }
        if (e instanceof DoubleValue)
        {
            // Text without an exponent is DECIMAL, e.g. 1.50; with e or E it is APPROXNUM, e.g.
            // 1.5E3.
            String text = e.toString();
            return new PTLiteralNode(
                (-1 == text.indexOf('e') && -1 == text.indexOf('E')) ? PTLiteralType.DECIMAL : PTLiteralType.APPROXNUM,
                text);
        }
        if (e instanceof StringValue)
        {
            StringValue value = (StringValue) e;
            // An N prefix is read as an ordinary character string; any other prefix is rejected.
            check(null != value.getPrefix() && !"N".equalsIgnoreCase(value.getPrefix()), "string prefix");
            // Doubled quotes in the value are undone, so 'it''s' gives it's.
            return new PTLiteralNode(PTLiteralType.CHARSTR, value.getValue().replace("''", "'"));
        }
        if (e instanceof HexValue)
        {
            String text = ((HexValue) e).getValue();
            // Only the hex digits are kept: 0x1F loses its leading 0x, and X'1F' loses X' in front
            // and the quote at the end, both giving 1F.
            return new PTLiteralNode(PTLiteralType.BINARY, text.startsWith("0")
                ? text.substring(2) : text.substring(2, text.length() - 1));
        }
        if (e instanceof DateValue)
        {
            // The text is the toString of the java.sql value, the yyyy-mm-dd form for a date and
            // hh:mm:ss for a time.
            return new PTLiteralNode(PTLiteralType.DATE, ((DateValue) e).getValue().toString());
        }
        if (e instanceof TimeValue)
        {
            return new PTLiteralNode(PTLiteralType.TIME, ((TimeValue) e).getValue().toString());
        }
        if (e instanceof TimestampValue)
        {
            // A timestamp keeps its raw text with the quotes removed, so its digits stay as
            // written.
            return new PTLiteralNode(PTLiteralType.TIMESTAMP, unquote(((TimestampValue) e).getRawValue()));
        }
        if (e instanceof DateTimeLiteralExpression)
        {
            DateTimeLiteralExpression literal = (DateTimeLiteralExpression) e;
            String type = literal.getType().name();
            // TIMESTAMPTZ is rejected; DATE and TIME map to their own types, the remaining kind to
            // TIMESTAMP, and the quoted text is unquoted.
            check(type.equals("TIMESTAMPTZ"), type);
            return new PTLiteralNode(type.equals("DATE") ? PTLiteralType.DATE
                : type.equals("TIME") ? PTLiteralType.TIME : PTLiteralType.TIMESTAMP,
                unquote(literal.getValue()));
        }
        if (e instanceof SignedExpression)
        {
            SignedExpression signed = (SignedExpression) e;
            // Only - and + are accepted as signs.
            check('-' != signed.getSign() && '+' != signed.getSign(), "sign " + signed.getSign());
            if (signed.getExpression() instanceof LongValue)
            {
                String digits = ((LongValue) signed.getExpression()).getStringValue();
                // A signed integer stays one literal: -5 gives SINT -5 and +5 gives SINT 5.
                return new PTLiteralNode(PTLiteralType.SINT, ('-' == signed.getSign()) ? "-" + digits : digits);
            }
            // For any other signed value + is dropped and - becomes UNARY_MINUS_SIGN, so -1.5
            // gives UNARY_MINUS_SIGN over DECIMAL 1.5 and -x wraps the column reference.
            return ('+' == signed.getSign())
                ? expr(signed.getExpression())
                : nt(PTNonterminalType.UNARY_MINUS_SIGN)
                    .addChild(PTPositionalType.SINGLE_CHILD, expr(signed.getExpression()));
        }
        if (e instanceof ParenthesedSelect)
        {
            // A parenthesised SELECT in value position is a scalar subquery.
            return subquery((Select) e);
        }
        if (e instanceof Function)
        {
            return function((Function) e);
        }
        if (e instanceof TimeKeyExpression)
        {
            // CURRENT_DATE and the like become argument-free scalar functions; the name is
            // upper-cased and a trailing () dropped, so current_timestamp() gives
            // CURRENT_TIMESTAMP, and a name still holding '(' after that, as with an argument
            // inside, is rejected.
            String name = ((TimeKeyExpression) e).getStringValue().toUpperCase(Locale.ENGLISH);
            name = name.endsWith("()") ? name.substring(0, name.length() - 2) : name;
            check(-1 != name.indexOf('('), name);
            return scalarFn(name, new PTListNode(PTListType.PARAMETER_LIST));
        }
        if (e instanceof ExtractExpression)
        {
            // Rejected only when the checker is an IExtendedPTLimitChecker that refuses the
            // generic style; DefaultLimitChecker accepts it, and a null or plain checker never
            // rejects.
            check(m_limitChecker instanceof IExtendedPTLimitChecker
                && !((IExtendedPTLimitChecker) m_limitChecker).checkScalarFnParamListStyle(
                    IExtendedPTLimitChecker.SpecialCaseScalarFnParamList.EXTRACT,
                    IExtendedPTLimitChecker.ScalarFnParamListStyle.Generic), "EXTRACT(field FROM value)");
            ExtractExpression extract = (ExtractExpression) e;
            // The field becomes a bare upper-case identifier ahead of the source value:
            // EXTRACT(year FROM d) gives SCALAR_FN EXTRACT with parameters YEAR and
            // COLUMN_REFERENCE d.
            return scalarFn("EXTRACT", new PTListNode(PTListType.PARAMETER_LIST)
                .addChild(new PTIdentifierNode(extract.getName().toUpperCase(Locale.ENGLISH)))
                .addChild(expr(extract.getExpression())));
        }
        if (e instanceof CastExpression)
        {
            return cast((CastExpression) e);
        }
        if (e instanceof CaseExpression)
        {
            return caseExpression((CaseExpression) e);
        }
        if (e instanceof NotExpression)
        {
            // NOT around any value or condition becomes a NOT node over it.
            return not(expr(((NotExpression) e).getExpression()));
        }
        if (e instanceof ExistsExpression)
        {
            ExistsExpression exists = (ExistsExpression) e;
            // EXISTS must be followed by a parenthesised subquery; NOT EXISTS becomes NOT over
            // EXISTS, since EXISTS has no IS_OR_IS_NOT slot.
            check(!(exists.getRightExpression() instanceof ParenthesedSelect), "EXISTS");
            IPTNode node = nt(PTNonterminalType.EXISTS)
                .addChild(PTPositionalType.SINGLE_CHILD, subquery((Select) exists.getRightExpression()));
            return exists.isNot() ? not(node) : node;
        }
        if (e instanceof InExpression)
        {
            return in((InExpression) e);
        }
        if (e instanceof IsNullExpression)
        {
            IsNullExpression isNull = (IsNullExpression) e;
            // The tested value goes through rowValueConstructor, so a IS NULL holds a one-item
            // ROW_VALUE_LIST; IS NOT NULL sets the flag NOT.
            return nt(PTNonterminalType.IS_NULL)
                .addChild(PTPositionalType.ROW_VALUE_CONSTRUCTOR, rowValueConstructor(isNull.getLeftExpression()))
                .addChild(PTPositionalType.IS_OR_IS_NOT, isOrIsNot(isNull.isNot()));
        }
        if (e instanceof Between)
        {
            Between between = (Between) e;
            // NOT BETWEEN sets IS_OR_IS_NOT to NOT; the bounds keep their written order in
            // LOWER_BOUND and UPPER_BOUND.
            return nt(PTNonterminalType.BETWEEN)
                .addChild(PTPositionalType.VALUE_EXPRESSION, expr(between.getLeftExpression()))
                .addChild(PTPositionalType.LOWER_BOUND, expr(between.getBetweenExpressionStart()))
                .addChild(PTPositionalType.UPPER_BOUND, expr(between.getBetweenExpressionEnd()))
                .addChild(PTPositionalType.IS_OR_IS_NOT, isOrIsNot(between.isNot()));
        }
        if (e instanceof LikeExpression)
        {
            LikeExpression like = (LikeExpression) e;
            // Only the plain LIKE keyword is kept, and not with BINARY; the other keywords of
            // LikeExpression.KeyWord, such as ILIKE, are rejected. A missing ESCAPE gives an empty
            // ESCAPE_CHAR through expr.
            check(LikeExpression.KeyWord.LIKE != like.getLikeKeyWord() || like.isUseBinary(),
                like.getLikeKeyWord().toString());
            return nt(PTNonterminalType.LIKE)
                .addChild(PTPositionalType.BINARY_LEFT, expr(like.getLeftExpression()))
                .addChild(PTPositionalType.BINARY_RIGHT, expr(like.getRightExpression()))
                .addChild(PTPositionalType.ESCAPE_CHAR, expr(like.getEscape()))
                .addChild(PTPositionalType.IS_OR_IS_NOT, isOrIsNot(like.isNot()));
        }
        // The specific classes above are tested first so they keep their own node types; what
        // remains of BinaryExpression goes to binary.
        if (e instanceof BinaryExpression)
        {
            return binary((BinaryExpression) e);
        }
        // Any other expression class is rejected, named in the error by its simple class name.
        throw unsupported(e.getClass().getSimpleName());
    }

    private IPTNode binary(BinaryExpression e) throws ErrorException
    {
        // AND, OR and the arithmetic and concatenation operators map straight to node types; null
        // marks a comparison or an operator with no node type, which comparisonType sorts out.
        PTNonterminalType type = (e instanceof AndExpression) ? PTNonterminalType.AND
            : (e instanceof OrExpression) ? PTNonterminalType.OR
            : (e instanceof Addition) ? PTNonterminalType.BINARY_PLUS_SIGN
            : (e instanceof Subtraction) ? PTNonterminalType.BINARY_MINUS_SIGN
            : (e instanceof Multiplication) ? PTNonterminalType.MULTIPLICATION_SIGN
            : (e instanceof Division) ? PTNonterminalType.DIVISION_SIGN
            : (e instanceof Concat) ? PTNonterminalType.CONCAT_SIGN
            : null;
        // A comparison against ANY, SOME or ALL (subquery) is a quantified predicate: a > ALL
        // (SELECT b FROM t) gives ROW_VALUE_CONSTRUCTOR a, the subquery, the ALL flag and a
        // childless GREATER_THAN_OP. Every AnyType but ALL gives the ANY flag.
        if (null == type && e.getRightExpression() instanceof AnyComparisonExpression)
        {
            AnyComparisonExpression any = (AnyComparisonExpression) e.getRightExpression();
            return nt(PTNonterminalType.QUANTIFIED_COMPARISON_PREDICATE)
                .addChild(PTPositionalType.ROW_VALUE_CONSTRUCTOR, rowValueConstructor(e.getLeftExpression()))
                .addChild(PTPositionalType.SUBQUERY, subquery(any.getSelect()))
                .addChild(PTPositionalType.QUANTIFIER,
                    new PTFlagNode(AnyType.ALL == any.getAnyType() ? PTFlagType.ALL : PTFlagType.ANY))
                .addChild(PTPositionalType.COMPARISON_OP, nt(comparisonType(e)));
        }
        // Otherwise the operands fill BINARY_LEFT and BINARY_RIGHT under the operator or
        // comparison type.
        return nt((null == type) ? comparisonType(e) : type)
            .addChild(PTPositionalType.BINARY_LEFT, expr(e.getLeftExpression()))
            .addChild(PTPositionalType.BINARY_RIGHT, expr(e.getRightExpression()));
    }

    private PTNonterminalType comparisonType(BinaryExpression e) throws ErrorException
    {
        // Maps the six comparison classes; any other BinaryExpression, such as a bitwise or modulo
        // operator, has no node type and is rejected.
        PTNonterminalType type = (e instanceof EqualsTo) ? PTNonterminalType.EQUALS_OP
            : (e instanceof NotEqualsTo) ? PTNonterminalType.NOT_EQUALS_OP
            : (e instanceof GreaterThan) ? PTNonterminalType.GREATER_THAN_OP
            : (e instanceof GreaterThanEquals) ? PTNonterminalType.GREATER_THAN_OR_EQUALS_OP
            : (e instanceof MinorThan) ? PTNonterminalType.LESS_THAN_OP
            : (e instanceof MinorThanEquals) ? PTNonterminalType.LESS_THAN_OR_EQUALS_OP
            : null;
        check(null == type, e.getClass().getSimpleName());
        return type;
    }

    private IPTNode in(InExpression in) throws ErrorException
    {
        Expression right = in.getRightExpression();
        IPTNode values;
        // IN (SELECT ...) fills PREDICATE_VALUE with a SUBQUERY; otherwise it gets a VALUE_LIST.
        if (right instanceof ParenthesedSelect)
        {
            values = subquery((Select) right);
        }
        else
        {
            // The value side must be an expression list or a parenthesised single value: x IN (1,
            // 2) gives VALUE_LIST 1, 2, and x IN (1) gives a one-item list in either form.
            check(!(right instanceof ExpressionList) && !(right instanceof Parenthesis), "IN");
            PTListNode list = new PTListNode(PTListType.VALUE_LIST);
            if (right instanceof Parenthesis)
            {
                list.addChild(expr(right));
            }
            else
            {
                for (Object value : (ExpressionList<?>) right)
                {
                    list.addChild(expr((Expression) value));
                }
            }
            values = list;
        }
        return nt(PTNonterminalType.IN)
            .addChild(PTPositionalType.ROW_VALUE_CONSTRUCTOR, rowValueConstructor(in.getLeftExpression()))
            .addChild(PTPositionalType.PREDICATE_VALUE, values)
            .addChild(PTPositionalType.IS_OR_IS_NOT, isOrIsNot(in.isNot()));
    }

    private PTListNode rowValueConstructor(Expression e) throws ErrorException
    {
        // Spreads a parenthesised row such as (a, b) into one item per value and wraps anything
        // else as a one-item row, so single values and row values share the ROW_VALUE_LIST shape.
        PTListNode list = new PTListNode(PTListType.ROW_VALUE_LIST);
        if (e instanceof ParenthesedExpressionList)
        {
            for (Expression value : (ParenthesedExpressionList<?>) e)
            {
                list.addChild(expr(value));
            }
        }
        else
        {
            list.addChild(expr(e));
        }
        return list;
    }

    private IPTNode column(Column column)
    {
        Table table = column.getTable();
        String name = column.getColumnName();
        // An unqualified name TRUE, FALSE or DEFAULT, in any case, is read as the keyword: TRUE
        // and FALSE become upper-case BOOLEAN literals and DEFAULT the DEFAULT flag. The raw name
        // is compared, so a quoted "true" stays a column.
        if (null == table || null == table.getName())
        {
            String upper = name.toUpperCase(Locale.ENGLISH);
            if (upper.equals("TRUE") || upper.equals("FALSE"))
            {
                return new PTLiteralNode(PTLiteralType.BOOLEAN, upper);
            }
            if (upper.equals("DEFAULT"))
            {
                return new PTFlagNode(PTFlagType.DEFAULT);
            }
            // An unqualified column gets a blank Table, so the catalog, schema and table slots all
            // come out empty.
            table = new Table();
        }
        String catalog = (null == table.getDatabase()) ? null : table.getDatabase().getDatabaseName();
        // Qualifiers follow the table-name rules: t.x fills TABLE_IDENT and s.t.x adds the schema.
        return nt(PTNonterminalType.COLUMN_REFERENCE)
            .addChild(PTPositionalType.CATALOG_IDENT, optionalIdent(catalog))
            .addChild(PTPositionalType.SCHEMA_IDENT, optionalIdent(table.getSchemaName()))
            .addChild(PTPositionalType.TABLE_IDENT, optionalIdent(table.getName()))
            .addChild(PTPositionalType.COLUMN_NAME, ident(name));
    }

    private IPTNode function(Function function) throws ErrorException
    {
        // Function forms with no slot in SCALAR_FN or AGGREGATE_FN are rejected: named arguments,
        // KEEP, a trailing attribute, ORDER BY inside the call, IGNORE NULLS and UNIQUE.
        check(present(function.getNamedParameters(), function.getKeep(), function.getAttribute(),
            function.getOrderByElements()) || function.isIgnoreNulls() || function.isUnique(), "function " + function.getName());
        // The name is unquoted and upper-cased so the AGGREGATES lookup and the keyword positions
        // below match in any case; a call without an argument list counts zero arguments.
        String name = unquote(function.getName()).toUpperCase(Locale.ENGLISH);
        ExpressionList<?> parameters = function.getParameters();
        int count = (null == parameters) ? 0 : parameters.size();

        if (AGGREGATES.contains(name))
        {
            // COUNT(*) may arrive as the function's all-columns mark or as a single AllColumns
            // argument; both give the STAR flag. Otherwise exactly one argument is required, so
            // COUNT(a, b) and COUNT() are rejected.
            boolean star = function.isAllColumns() || (1 == count && parameters.get(0) instanceof AllColumns);
            check(!star && 1 != count, "function " + name);
            return nt(PTNonterminalType.AGGREGATE_FN)
                .addChild(PTPositionalType.FUNCTION_NAME, new PTIdentifierNode(name))
                .addChild(PTPositionalType.SET_QUANTIFIER, function.isDistinct()
                    ? new PTFlagNode(PTFlagType.DISTINCT) : new PTEmptyNode())
                .addChild(PTPositionalType.VALUE_EXPRESSION, star
                    ? new PTFlagNode(PTFlagType.STAR) : expr(parameters.get(0)));
        }

        // DISTINCT and * are rejected in any call that isn't an aggregate.
        check(function.isAllColumns() || function.isDistinct(), "function " + name);
        // Which argument, counted from zero, is a keyword: the second of CONVERT (SQL_INTEGER) and
        // the first of TIMESTAMPADD and TIMESTAMPDIFF (SQL_TSI_DAY); -1 matches no index for any
        // other function.
        int keyword = name.equals("CONVERT") ? 1
            : (name.equals("TIMESTAMPADD") || name.equals("TIMESTAMPDIFF")) ? 0 : -1;
        PTListNode list = new PTListNode(PTListType.PARAMETER_LIST);
        for (int i = 0; i < count; i++)
        {
            Expression parameter = parameters.get(i);
            // At that position an unqualified column is stored as a bare identifier instead of a
            // COLUMN_REFERENCE: TIMESTAMPADD(SQL_TSI_DAY, 1, d) gives parameters SQL_TSI_DAY, UINT
            // 1 and COLUMN_REFERENCE d. A qualified name or any other expression there still goes
            // through expr.
            if (i == keyword && parameter instanceof Column && null == ((Column) parameter).getTable())
            {
                list.addChild(ident(((Column) parameter).getColumnName()));
            }
            else
            {
                list.addChild(expr(parameter));
            }
        }
        return scalarFn(name, list);
    }

    private IPTNode cast(CastExpression cast) throws ErrorException
    {
        ColDataType type = cast.getColDataType();
        // The null test comes first so the array test never dereferences a missing type; array
        // types and column definitions are rejected.
        check(null == type || present(type.getArrayData(), cast.getColumnDefinitions()), "CAST");
        List<String> arguments = type.getArgumentsStringList();
        int count = (null == arguments) ? 0 : arguments.size();
        // At most two arguments, each all digits after trimming, are kept: VARCHAR(20) gives
        // LENGTH_OR_PRECISION 20 and an empty SCALE, DECIMAL(10, 2) gives 10 and 2, and three
        // arguments or a non-numeric one are rejected.
        check(2 < count, "CAST");
        for (int i = 0; i < count; i++)
        {
            check(!arguments.get(i).trim().matches("[0-9]+"), "CAST");
        }
        // TYPE_NAME is the data type text trimmed and upper-cased; the numbers checked above fill
        // LENGTH_OR_PRECISION and SCALE as UINT literals, empty where absent.
        return nt(PTNonterminalType.CAST)
            .addChild(PTPositionalType.VALUE_EXPRESSION, expr(cast.getLeftExpression()))
            .addChild(PTPositionalType.DATA_TYPE, nt(PTNonterminalType.DATA_TYPE)
                .addChild(PTPositionalType.TYPE_NAME,
                    new PTIdentifierNode(type.getDataType().trim().toUpperCase(Locale.ENGLISH)))
                .addChild(PTPositionalType.LENGTH_OR_PRECISION, (0 < count)
                    ? new PTLiteralNode(PTLiteralType.UINT, arguments.get(0).trim()) : new PTEmptyNode())
                .addChild(PTPositionalType.SCALE, (1 < count)
                    ? new PTLiteralNode(PTLiteralType.UINT, arguments.get(1).trim()) : new PTEmptyNode()));
    }

    private IPTNode caseExpression(CaseExpression e) throws ErrorException
    {
        // A CASE with an operand after CASE is a simple case, whose WHEN items are compared with
        // that operand; without one each WHEN holds a condition. CASE x WHEN 1 THEN 'a' END gives
        // SIMPLE_CASE with CASE_OPERAND x, one SIMPLE_WHEN_CLAUSE of 1 and 'a', and an empty
        // ELSE_CLAUSE.
        boolean simple = null != e.getSwitchExpression();
        PTListNode whens = new PTListNode(
            simple ? PTListType.SIMPLE_WHEN_CLAUSE_LIST : PTListType.SEARCHED_WHEN_CLAUSE_LIST);
        for (WhenClause when : e.getWhenClauses())
        {
            whens.addChild(nt(simple ? PTNonterminalType.SIMPLE_WHEN_CLAUSE : PTNonterminalType.SEARCHED_WHEN_CLAUSE)
                .addChild(simple ? PTPositionalType.WHEN_OPERAND : PTPositionalType.SEARCH_COND,
                    expr(when.getWhenExpression()))
                .addChild(PTPositionalType.RESULT, expr(when.getThenExpression())));
        }
        PTNonterminalNode node = nt(simple ? PTNonterminalType.SIMPLE_CASE : PTNonterminalType.SEARCHED_CASE);
        // Only the simple form has a CASE_OPERAND slot.
        if (simple)
        {
            node.addChild(PTPositionalType.CASE_OPERAND, expr(e.getSwitchExpression()));
        }
        return node
            .addChild(PTPositionalType.WHEN_CLAUSE_LIST, whens)
            .addChild(PTPositionalType.ELSE_CLAUSE, expr(e.getElseExpression()));
    }

    // Helpers ////////////////////////////////////////////////////////////////////////////////////

    private static PTNonterminalNode nt(PTNonterminalType type)
    {
        return new PTNonterminalNode(type);
    }

    private static IPTNode scalarFn(String name, PTListNode parameters)
    {
        // Shared by plain calls, CURRENT_DATE-style keywords and EXTRACT, so all three give the
        // same SCALAR_FN shape.
        return nt(PTNonterminalType.SCALAR_FN)
            .addChild(PTPositionalType.FUNCTION_NAME, new PTIdentifierNode(name))
            .addChild(PTPositionalType.PARAMETER_LIST, parameters);
    }

    private static IPTNode not(IPTNode child)
    {
        return nt(PTNonterminalType.NOT).addChild(PTPositionalType.SINGLE_CHILD, child);
    }

    private static IPTNode isOrIsNot(boolean not)
    {
        // Fills IS_OR_IS_NOT: IS for the plain predicate, NOT for the negated one.
        return new PTFlagNode(not ? PTFlagType.NOT : PTFlagType.IS);
    }

    private static IPTNode optional(PTListNode list)
    {
        // An empty list becomes an empty node, so a clause with no items looks the same as one not
        // written.
        return (0 == list.numChildren()) ? new PTEmptyNode() : list;
    }

    private static IPTNode alias(Alias alias)
    {
        return (null == alias) ? new PTEmptyNode() : ident(alias.getName());
    }

    private static IPTNode optionalIdent(String name)
    {
        // A null or empty name gives an empty node, for qualifiers that may be missing.
        return (null == name || name.isEmpty()) ? new PTEmptyNode() : ident(name);
    }

    private static PTIdentifierNode ident(String name)
    {
        // Every identifier is unquoted here, so "My Col" is stored as My Col and the tree keeps no
        // mark of whether a name was quoted.
        return new PTIdentifierNode(unquote(name));
    }

    /** Removes the quotes around a quoted name or literal, undoing doubled quotes inside. */
    private static String unquote(String text)
    {
        // Text shorter than two characters, or not wrapped in a matching pair, is returned as it
        // is. Double quotes, backquotes and single quotes also undo doubling inside, so `a``b`
        // gives a`b; square brackets are just dropped, so [a b] gives a b.
        if (2 <= text.length())
        {
            char first = text.charAt(0);
            char last = text.charAt(text.length() - 1);
            if ((first == last && ('"' == first || '`' == first || '\'' == first))
                || ('[' == first && ']' == last))
            {
                String inner = text.substring(1, text.length() - 1);
                return ('[' == first) ? inner : inner.replace("" + last + last, "" + last);
            }
        }
        return text;
    }

    /** True if one of the parts is there: not null and not an empty collection. */
    private static boolean present(Object... parts)
    {
        for (Object part : parts)
        {
            // Null and an empty collection count as absent; any other object counts as present.
            if (null != part && !(part instanceof Collection && ((Collection<?>) part).isEmpty()))
            {
                return true;
            }
        }
        return false;
    }

    private static void check(boolean unsupported, String what) throws ErrorException
    {
        // The flag is true when the construct is unsupported, the reverse of an assertion: callers
        // pass the failing condition and a short name of the construct for the message.
        if (unsupported)
        {
            throw unsupported(what);
        }
    }

    private static ErrorException unsupported(String what)
    {
        // The error carries the optional-feature-not-implemented diagnostic state and names what
        // in its message.
        return SQLEngineExceptionFactory.featureNotImplementedException(what);
    }

    /** The error for SQL that JSqlParser rejects: its first two lines (what and where). */
    private static ErrorException syntaxError(JSQLParserException e)
    {
        Throwable cause = e;
        // The message comes from the innermost cause in the chain.
        while (null != cause.getCause())
        {
            cause = cause.getCause();
        }
        // String.valueOf turns a missing message into the text null; the trimmed first line is
        // joined by a space to the trimmed second line if there is one, so lines A, then indented
        // B, then C give A B.
        String[] lines = String.valueOf(cause.getMessage()).split("\n");
        // The error uses the engine's component id and the FEATURE_NOT_IMPLEMENTED message key.
        return new ParsingException(
            SQLEngineGenericContext.SQL_ENGINE_COMPONENT_ID,
            SQLEngineMessageKey.FEATURE_NOT_IMPLEMENTED.name(),
            lines[0].trim() + ((1 < lines.length) ? " " + lines[1].trim() : ""));
    }
}
