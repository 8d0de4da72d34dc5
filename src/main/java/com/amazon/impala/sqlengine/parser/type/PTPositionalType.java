/*
 * Names the slots under which a PTNonterminalNode keeps its children; because the node stores them
 * in an EnumMap, getChildItr returns children in the order these constants are declared, not the
 * order they were added.
 */
package com.amazon.impala.sqlengine.parser.type;

/**
 * The slots under which a {@link com.amazon.impala.sqlengine.parser.parsetree.PTNonterminalNode}
 * holds its children.
 */
public enum PTPositionalType
{
    /**
     * Reordering these constants changes the order in which getChildItr and getAllPositionalTypes
     * return a node's children and slots.
     */
    SINGLE_CHILD,
    BINARY_LEFT,
    BINARY_RIGHT,

    // Names.
    CATALOG_IDENT,
    SCHEMA_IDENT,
    TABLE_IDENT,
    COLUMN_NAME,
    CORRELATION_IDENT,
    DERIVED_COLUMN_LIST,
    TABLE_NAME,
    TABLE_REFERENCE,

    // Query parts.
    SET_QUANTIFIER,
    TOP,
    SELECT_LIST,
    FROM_CLAUSE,
    WHERE_CLAUSE,
    GROUP_BY_CLAUSE,
    HAVING_CLAUSE,
    ORDER_BY_CLAUSE,
    LIMIT,
    OFFSET,
    SUBQUERY,
    JOIN_CONDITION,
    SORT_KEY,
    ORDERING_SPECIFICATION,
    NULL_ORDERING,
    VALUE_EXPRESSION,
    AS,

    // INSERT, UPDATE.
    INSERT_LIST,
    COLUMN_LIST,
    QUERY_EXPRESSION,
    SET_CLAUSE_LIST,
    UPDATE_TARGET,
    UPDATE_SOURCE,

    // Functions, CAST, CASE.
    FUNCTION_NAME,
    PARAMETER_LIST,
    DATA_TYPE,
    TYPE_NAME,
    LENGTH_OR_PRECISION,
    SCALE,
    CASE_OPERAND,
    WHEN_CLAUSE_LIST,
    WHEN_OPERAND,
    RESULT,
    ELSE_CLAUSE,

    // Predicates.
    SEARCH_COND,
    ROW_VALUE_CONSTRUCTOR,
    PREDICATE_VALUE,
    IS_OR_IS_NOT,
    ESCAPE_CHAR,
    LOWER_BOUND,
    UPPER_BOUND,
    QUANTIFIER,
    /**
     * Holds a comparison type standing alone, as PTNonterminalType's comparison constants allow.
     */
    COMPARISON_OP
}
