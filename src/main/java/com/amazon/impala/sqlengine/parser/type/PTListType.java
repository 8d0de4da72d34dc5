/*
 * Names the kinds of list a PTListNode can be, so code reading the tree can tell, say, a select
 * list from a parameter list.
 */
package com.amazon.impala.sqlengine.parser.type;

/**
 * The kinds of {@link com.amazon.impala.sqlengine.parser.parsetree.PTListNode}.
 */
public enum PTListType
{
    SELECT_LIST,
    TABLE_REFERENCE_LIST,
    GROUP_BY_LIST,
    SORT_SPECIFICATION_LIST,
    COLUMN_NAME_LIST,
    TABLE_VALUE_LIST,
    ROW_VALUE_LIST,
    VALUE_LIST,
    SET_CLAUSE_LIST,
    PARAMETER_LIST,
    COALESCE_LIST,
    SIMPLE_WHEN_CLAUSE_LIST,
    SEARCHED_WHEN_CLAUSE_LIST
}
