package com.amazon.impala.sqlengine.parser.type;

/**
 * The kinds of non-terminal parse tree nodes. {@link com.amazon.impala.sqlengine.parser.PTParser}
 * documents the children of each.
 */
public enum PTNonterminalType
{
    // Statements and query expressions.
    SELECT_STATEMENT,
    UNION,
    EXCEPT,
    INTERSECT,
    SUBQUERY,
    INSERT_STATEMENT,
    UPSERT_STATEMENT,
    INSERT_LIST,
    UPDATE_STATEMENT,
    SET_CLAUSE,
    DELETE_STATEMENT,

    // Clauses and table references.
    DERIVED_COLUMN,
    QUALIFIED_ASTERISK,
    TABLE_REFERENCE,
    TABLE_NAME,
    INNER_JOIN,
    LEFT_OUTER_JOIN,
    RIGHT_OUTER_JOIN,
    FULL_OUTER_JOIN,
    CROSS_JOIN,
    WHERE_CLAUSE,
    HAVING_CLAUSE,
    SORT_SPECIFICATION,

    // Value expressions.
    COLUMN_REFERENCE,
    BINARY_PLUS_SIGN,
    BINARY_MINUS_SIGN,
    MULTIPLICATION_SIGN,
    DIVISION_SIGN,
    CONCAT_SIGN,
    UNARY_MINUS_SIGN,
    SCALAR_FN,
    AGGREGATE_FN,
    CAST,
    DATA_TYPE,
    SIMPLE_CASE,
    SEARCHED_CASE,
    SIMPLE_WHEN_CLAUSE,
    SEARCHED_WHEN_CLAUSE,

    // Boolean expressions; the comparison types also stand alone as COMPARISON_OP.
    AND,
    OR,
    NOT,
    EQUALS_OP,
    NOT_EQUALS_OP,
    GREATER_THAN_OP,
    GREATER_THAN_OR_EQUALS_OP,
    LESS_THAN_OP,
    LESS_THAN_OR_EQUALS_OP,
    IN,
    IS_NULL,
    LIKE,
    BETWEEN,
    EXISTS,
    QUANTIFIED_COMPARISON_PREDICATE
}
