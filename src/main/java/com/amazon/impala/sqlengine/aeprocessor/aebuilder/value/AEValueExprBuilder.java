/*
 * Translates the parse-tree nodes of values into AE value nodes, one visit per node kind. Literals
 * and dynamic parameters become leaves, column references resolve through the query scope, and
 * operator nodes recurse through build on their children. A function call is tried first as an
 * engine-known scalar function, then as a custom function from the data engine; a name the engine
 * doesn't know becomes a call under the written name. CAST and two-argument CONVERT share one path
 * that maps a type name to a java.sql.Types code. Search conditions go to AEBooleanExprBuilder and
 * subqueries to AERelationalExprBuilder, both on this builder's query scope.
 */
package com.amazon.impala.sqlengine.aeprocessor.aebuilder.value;

import com.amazon.impala.dsi.dataengine.utilities.ColumnMetadata;
import com.amazon.impala.sqlengine.aeprocessor.AEUtils;
import com.amazon.impala.sqlengine.aeprocessor.aebuilder.AEBuilderBase;
import com.amazon.impala.sqlengine.aeprocessor.aebuilder.AEQueryScope;
import com.amazon.impala.sqlengine.aeprocessor.aebuilder.bool.AEBooleanExprBuilder;
import com.amazon.impala.sqlengine.aeprocessor.aebuilder.relation.AERelationalExprBuilder;
import com.amazon.impala.sqlengine.aeprocessor.aetree.ScalarFunctionID;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AEBooleanExpr;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AESubQuery;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEAdd;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEAggrFn;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEBooleanValueExpr;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AECastFn;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEConcat;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AECustomScalarFn;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEDivide;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AELiteral;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEMultiply;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AENegate;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AENull;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEParameter;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEScalarFn;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AESearchedCase;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AESimpleCase;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AESubtract;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueExpr;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueExprList;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueSubQuery;
import com.amazon.impala.sqlengine.dsiext.dataengine.CustomScalarFunction;
import com.amazon.impala.sqlengine.dsiext.dataengine.ICoercionHandler;
import com.amazon.impala.sqlengine.dsiext.dataengine.SqlDataEngineContext;
import com.amazon.impala.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.amazon.impala.sqlengine.parser.parsetree.IPTNode;
import com.amazon.impala.sqlengine.parser.parsetree.PTDynamicParameterNode;
import com.amazon.impala.sqlengine.parser.parsetree.PTFlagNode;
import com.amazon.impala.sqlengine.parser.parsetree.PTIdentifierNode;
import com.amazon.impala.sqlengine.parser.parsetree.PTListNode;
import com.amazon.impala.sqlengine.parser.parsetree.PTLiteralNode;
import com.amazon.impala.sqlengine.parser.parsetree.PTNonterminalNode;
import com.amazon.impala.sqlengine.parser.type.PTFlagType;
import com.amazon.impala.sqlengine.parser.type.PTLiteralType;
import com.amazon.impala.sqlengine.parser.type.PTPositionalType;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Builds value expressions: literals, parameters, column references, arithmetic, function calls,
 * CAST, CASE, scalar subqueries, and search conditions standing as values.
 */
public class AEValueExprBuilder extends AEBuilderBase<AEValueExpr>
{
    /**
     * Constructor.
     *
     * @param queryScope    The scope that names resolve in.
     */
    public AEValueExprBuilder(AEQueryScope queryScope)
    {
        super(queryScope);
    }

    /**
     * A NULL literal becomes AENull. Any other literal keeps its literal type and its text as
     * written, with no parsing here.
     */
    @Override
    public AEValueExpr visit(PTLiteralNode node) throws ErrorException
    {
        return (PTLiteralType.NULL == node.getLiteralType())
            ? new AENull() : new AELiteral(node.getLiteralType(), node.getStringValue());
    }

    /**
     * The parameter keeps its index from the parse tree and has no type yet, so
     * AEScalarFnMetadataFactory fixes no expected type for it.
     */
    @Override
    public AEValueExpr visit(PTDynamicParameterNode node) throws ErrorException
    {
        return new AEParameter(node.getIndex());
    }

    /**
     * A flag node that reaches this visit stands where no value can, so it is refused as
     * unimplemented. buildAggregateFn checks for the star before it calls build, so COUNT(*) never
     * gets here.
     */
    @Override
    public AEValueExpr visit(PTFlagNode node) throws ErrorException
    {
        throw SQLEngineExceptionFactory.featureNotImplementedException(node.getFlagType().name());
    }

    @Override
    public AEValueExpr visit(PTNonterminalNode node) throws ErrorException
    {
        // The coercion handler is fetched for every node kind before the switch, though only the
        // binary operators use it.
        ICoercionHandler coercion = getContext().getCoercionHandler();
        switch (node.getNonterminalType())
        {
            // The schema, table and column identifiers are read from fixed child positions, and
            // the query scope resolves them to a column.
            case COLUMN_REFERENCE:
                return getQueryScope().resolveColumn(
                    AEUtils.getIdentifierString(node.getChild(PTPositionalType.SCHEMA_IDENT)),
                    AEUtils.getIdentifierString(node.getChild(PTPositionalType.TABLE_IDENT)),
                    AEUtils.getIdentifierString(node.getChild(PTPositionalType.COLUMN_NAME)));
            // For each binary operator the left operand is built before the right, and the
            // coercion handler goes into the node so it can type the result.
            case BINARY_PLUS_SIGN:
                return new AEAdd(coercion, left(node), right(node));
            case BINARY_MINUS_SIGN:
                return new AESubtract(coercion, left(node), right(node));
            case MULTIPLICATION_SIGN:
                return new AEMultiply(coercion, left(node), right(node));
            case DIVISION_SIGN:
                return new AEDivide(coercion, left(node), right(node));
            case CONCAT_SIGN:
                return new AEConcat(coercion, left(node), right(node));
            case UNARY_MINUS_SIGN:
                return new AENegate(build(node.getChild(PTPositionalType.SINGLE_CHILD)));
            // The relational builder is made with its flag set to true. Java evaluates the
            // constructor arguments left to right, so isQueryCorrelated is read only after build
            // has run; the subquery is then wrapped as a value.
            case SUBQUERY:
                AERelationalExprBuilder query = new AERelationalExprBuilder(getQueryScope(), true);
                AESubQuery subQuery = new AESubQuery(
                    query.build(node.getChild(PTPositionalType.SINGLE_CHILD)), query.isQueryCorrelated(), true);
                return new AEValueSubQuery(subQuery);
            case SCALAR_FN:
                return buildScalarFn(node);
            case AGGREGATE_FN:
                return buildAggregateFn(node);
            // The DATA_TYPE child is taken to be a nonterminal. Length or precision, and scale,
            // come back as -1 when not written, so CAST(x AS VARCHAR) passes -1 and -1.
            case CAST:
                PTNonterminalNode dataType = (PTNonterminalNode) node.getChild(PTPositionalType.DATA_TYPE);
                return buildCast("CAST", ScalarFunctionID.CAST,
                    build(node.getChild(PTPositionalType.VALUE_EXPRESSION)),
                    AEUtils.getIdentifierString(dataType.getChild(PTPositionalType.TYPE_NAME)),
                    number(dataType.getChild(PTPositionalType.LENGTH_OR_PRECISION)),
                    number(dataType.getChild(PTPositionalType.SCALE)));
            case SIMPLE_CASE:
            case SEARCHED_CASE:
                return buildCase(node);
            // Predicates and logical operators met where a value is expected are built in full by
            // AEBooleanExprBuilder from the same node and then wrapped as a value.
            case AND:
            case OR:
            case NOT:
            case EQUALS_OP:
            case NOT_EQUALS_OP:
            case GREATER_THAN_OP:
            case GREATER_THAN_OR_EQUALS_OP:
            case LESS_THAN_OP:
            case LESS_THAN_OR_EQUALS_OP:
            case IN:
            case IS_NULL:
            case LIKE:
            case BETWEEN:
            case EXISTS:
            case QUANTIFIED_COMPARISON_PREDICATE:
                return new AEBooleanValueExpr(new AEBooleanExprBuilder(getQueryScope()).build(node));
            // Any other node kind fails, with its type name in the error.
            default:
                throw SQLEngineExceptionFactory.featureNotImplementedException(node.getNonterminalType().name());
        }
    }

    /**
     * Reaches the engine context through the query scope's data engine on each call. It supplies
     * the coercion handler and goes into every scalar and cast node built here.
     */
    private SqlDataEngineContext getContext()
    {
        return getQueryScope().getDataEngine().getContext();
    }

    /**
     * left and right each do a full recursive build of the child at the binary position, so nested
     * operators nest the same way in the AE tree.
     */
    private AEValueExpr left(PTNonterminalNode node) throws ErrorException
    {
        return build(node.getChild(PTPositionalType.BINARY_LEFT));
    }

    private AEValueExpr right(PTNonterminalNode node) throws ErrorException
    {
        return build(node.getChild(PTPositionalType.BINARY_RIGHT));
    }

    /**
     * Builds a scalar function call. fromName gives null for a name the engine doesn't know, and
     * each step below depends on that.
     */
    private AEValueExpr buildScalarFn(PTNonterminalNode node) throws ErrorException
    {
        String name = AEUtils.getIdentifierString(node.getChild(PTPositionalType.FUNCTION_NAME));
        PTListNode parameters = (PTListNode) node.getChild(PTPositionalType.PARAMETER_LIST);
        int count = parameters.numChildren();
        ScalarFunctionID id = ScalarFunctionID.fromName(name);

        // In the CONVERT(value, SQL_INTEGER) form, the second argument is an identifier that names
        // the type and is read as an uppercase keyword. With -1 for length and scale, no length is
        // set and an exact numeric target gets precision and scale 0.
        if (ScalarFunctionID.CONVERT == id && 2 == count)
        {
            return buildCast(name, id, build(parameters.getChild(0)), keyword(parameters.getChild(1)), -1, -1);
        }

        AEValueExprList arguments = new AEValueExprList();
        for (int i = 0; i < count; i++)
        {
            IPTNode parameter = parameters.getChild(i);
            // For EXTRACT, TIMESTAMPADD and TIMESTAMPDIFF the first argument is a keyword, not an
            // expression. It is uppercased and kept as a character-string literal, so a written
            // day becomes the literal DAY. Every other argument is built as a value.
            boolean isKeyword = (0 == i) && (ScalarFunctionID.EXTRACT == id
                || ScalarFunctionID.TIMESTAMPADD == id || ScalarFunctionID.TIMESTAMPDIFF == id);
            arguments.addNode(isKeyword
                ? new AELiteral(PTLiteralType.CHARSTR, keyword(parameter)) : build(parameter));
        }

        // The engine's own implementation is used only when the name is known, the argument count
        // fits and the result type isn't TARGET. With TARGET, the metadata factory would give no
        // result column.
        if (null != id && id.acceptsArgCount(count) && ScalarFunctionID.TARGET != id.getResultType())
        {
            AEScalarFnMetadataFactory factory = new AEScalarFnMetadataFactory();
            AEScalarFnMetadataFactory.ScalarFnMetadata metadata = factory.getMetadata(id, arguments);
            return new AEScalarFn(name, id, metadata.getColumnMetadata(), arguments,
                metadata.getExpectedArgumentMetadata(), factory, getContext());
        }
        // Otherwise the data engine may supply a custom function for this name and count. This
        // path also serves known names called with a count they don't accept, and known names with
        // a TARGET result.
        CustomScalarFunction custom = getQueryScope().getDataEngine().openScalarFunction(name, count);
        if (null != custom)
        {
            return new AECustomScalarFn(custom, arguments);
        }
        // A known name that neither the engine nor the data engine can serve with this count is
        // refused. Only unknown names reach the call below, which is typed VARCHAR and has no
        // expected argument metadata.
        if (null != id)
        {
            throw SQLEngineExceptionFactory.functionNotSupportedException(name, count);
        }
        // A function the engine doesn't know passes to the server under its own name.
        return new AEScalarFn(name, null, AEUtils.createColumn(Types.VARCHAR), arguments, null, null, getContext());
    }

    /**
     * The name is uppercased with the English locale before the enum lookup, so count maps to
     * COUNT under any default locale. A name with no AggrFnType constant makes valueOf throw
     * IllegalArgumentException.
     */
    private AEValueExpr buildAggregateFn(PTNonterminalNode node) throws ErrorException
    {
        String name = AEUtils.getIdentifierString(node.getChild(PTPositionalType.FUNCTION_NAME));
        IPTNode quantifier = node.getChild(PTPositionalType.SET_QUANTIFIER);
        IPTNode value = node.getChild(PTPositionalType.VALUE_EXPRESSION);
        AEValueExprList arguments = new AEValueExprList();
        // A star argument, as in COUNT(*), leaves the argument list empty instead of being built,
        // which would fail in the flag visit.
        if (!(value instanceof PTFlagNode && PTFlagType.STAR == ((PTFlagNode) value).getFlagType()))
        {
            arguments.addNode(build(value));
        }
        // DISTINCT is true only when the set-quantifier child is a DISTINCT flag. Any other
        // quantifier, or none, gives false.
        return new AEAggrFn(AEAggrFn.AggrFnType.valueOf(name.toUpperCase(Locale.ENGLISH)),
            quantifier instanceof PTFlagNode && PTFlagType.DISTINCT == ((PTFlagNode) quantifier).getFlagType(),
            arguments);
    }

    /**
     * Builds a cast of one value to the named type. CAST(x AS DECIMAL(10,2)) gives DECIMAL with
     * precision 10 and scale 2, and CAST(x AS VARCHAR(20)) sets length 20. A length of 0 or -1
     * leaves the length that createColumn gave.
     */
    private AEValueExpr buildCast(
        String name,
        ScalarFunctionID id,
        AEValueExpr value,
        String typeName,
        int lengthOrPrecision,
        int scale) throws ErrorException
    {
        int sqlType = sqlType(typeName);
        ColumnMetadata target = AEUtils.createColumn(sqlType);
        if (target.getTypeMetadata().isCharacterOrBinaryType() && 0 < lengthOrPrecision)
        {
            target.setColumnLength(lengthOrPrecision);
        }
        else if (target.getTypeMetadata().isExactNumericType())
        {
            // Precision 0 stands for a DECIMAL without a written precision.
            target.getTypeMetadata().setPrecision((short) Math.max(0, lengthOrPrecision));
            // A scale that was not written (-1) is clamped to 0, so DECIMAL(10) has scale 0.
            target.getTypeMetadata().setScale((short) Math.max(0, scale));
        }
        AEValueExprList arguments = new AEValueExprList();
        arguments.addNode(value);
        // The cast node gets the name as the caller wrote it, CAST or the CONVERT spelling, with
        // the value as its only argument.
        return new AECastFn(name, id, target, arguments, null, null, getContext(), null);
    }

    /**
     * Builds both CASE forms in one pass, and a CASE_OPERAND child marks the simple form. The
     * whens (simple) or conditions (searched) fill in step with results, so the i-th WHEN pairs
     * with the i-th result.
     */
    private AEValueExpr buildCase(PTNonterminalNode node) throws ErrorException
    {
        boolean isSimple = node.getChild(PTPositionalType.CASE_OPERAND) != null;
        PTListNode whenClauses = (PTListNode) node.getChild(PTPositionalType.WHEN_CLAUSE_LIST);
        List<AEBooleanExpr> conditions = new ArrayList<AEBooleanExpr>();
        AEValueExprList whens = new AEValueExprList();
        AEValueExprList results = new AEValueExprList();
        Iterator<IPTNode> itr = whenClauses.getChildItr();
        while (itr.hasNext())
        {
            PTNonterminalNode when = (PTNonterminalNode) itr.next();
            if (isSimple)
            {
                whens.addNode(build(when.getChild(PTPositionalType.WHEN_OPERAND)));
            }
            else
            {
                conditions.add(new AEBooleanExprBuilder(getQueryScope()).build(
                    when.getChild(PTPositionalType.SEARCH_COND)));
            }
            results.addNode(build(when.getChild(PTPositionalType.RESULT)));
        }
        IPTNode elseNode = node.getChild(PTPositionalType.ELSE_CLAUSE);
        // An ELSE that is missing or parsed as an empty node gives null rather than an AENull
        // node. The operand of a simple CASE is built last, after every WHEN clause.
        AEValueExpr elseResult = (null == elseNode || elseNode.isEmptyNode()) ? null : build(elseNode);
        return isSimple
            ? new AESimpleCase(build(node.getChild(PTPositionalType.CASE_OPERAND)), whens, results, elseResult)
            : new AESearchedCase(conditions, results, elseResult);
    }

    /**
     * Reads an identifier child as a keyword, uppercased with the English locale. Any other node
     * kind means the parse tree has an unexpected shape.
     */
    private static String keyword(IPTNode node) throws ErrorException
    {
        if (!(node instanceof PTIdentifierNode))
        {
            throw SQLEngineExceptionFactory.invalidParseTreeException();
        }
        return ((PTIdentifierNode) node).getIdentifier().toUpperCase(Locale.ENGLISH);
    }

    /**
     * Gives -1 when the child is not a literal, which covers a length, precision or scale that
     * wasn't written. The literal 10 gives 10. A literal that isn't an int, such as 1.5 or a value
     * past Integer.MAX_VALUE, fails as an invalid literal.
     */
    private static int number(IPTNode node) throws ErrorException
    {
        if (!(node instanceof PTLiteralNode))
        {
            return -1;
        }
        try
        {
            return Integer.parseInt(((PTLiteralNode) node).getStringValue());
        }
        catch (NumberFormatException e)
        {
            throw SQLEngineExceptionFactory.invalidLiteralException(((PTLiteralNode) node).getStringValue());
        }
    }

    /**
     * @param typeName  A SQL type name of CAST, or an ODBC type name of CONVERT (SQL_INTEGER).
     * @return The SQL type.
     */
    private static int sqlType(String typeName) throws ErrorException
    {
        // The name is uppercased and any SQL_ prefix is dropped, so the ODBC spelling SQL_VARCHAR
        // and the SQL spelling varchar both reach Types.VARCHAR.
        String name = typeName.toUpperCase(Locale.ENGLISH);
        if (name.startsWith("SQL_"))
        {
            name = name.substring(4);
        }
        // The wide-character names fold into the plain character types.
        if (name.equals("CHAR") || name.equals("CHARACTER") || name.equals("WCHAR"))
        {
            return Types.CHAR;
        }
        if (name.equals("VARCHAR") || name.equals("CHARACTER VARYING") || name.equals("WVARCHAR")
            || name.equals("STRING"))
        {
            return Types.VARCHAR;
        }
        if (name.equals("LONGVARCHAR") || name.equals("WLONGVARCHAR"))
        {
            return Types.LONGVARCHAR;
        }
        if (name.equals("INT") || name.equals("INTEGER"))
        {
            return Types.INTEGER;
        }
        if (name.equals("DECIMAL") || name.equals("NUMERIC") || name.equals("DEC"))
        {
            return Types.DECIMAL;
        }
        // FLOAT maps to DOUBLE here, and BIT maps to BOOLEAN.
        if (name.equals("DOUBLE") || name.equals("DOUBLE PRECISION") || name.equals("FLOAT"))
        {
            return Types.DOUBLE;
        }
        if (name.equals("BIT") || name.equals("BOOLEAN"))
        {
            return Types.BOOLEAN;
        }
        if (name.equals("DATETIME"))
        {
            return Types.TIMESTAMP;
        }
        // names and types are parallel arrays: the type at index i belongs to the name at index i,
        // so they must change together.
        String[] names = { "TINYINT", "SMALLINT", "BIGINT", "REAL", "DATE", "TIME", "TIMESTAMP",
            "BINARY", "VARBINARY", "LONGVARBINARY" };
        int[] types = { Types.TINYINT, Types.SMALLINT, Types.BIGINT, Types.REAL, Types.DATE, Types.TIME,
            Types.TIMESTAMP, Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY };
        for (int i = 0; i < names.length; i++)
        {
            if (names[i].equals(name))
            {
                return types[i];
            }
        }
        // The error carries the type name as the caller gave it, before uppercasing or prefix
        // removal.
        throw SQLEngineExceptionFactory.featureNotImplementedException("type " + typeName);
    }
}
