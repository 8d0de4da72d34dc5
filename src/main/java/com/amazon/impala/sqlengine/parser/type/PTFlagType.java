package com.amazon.impala.sqlengine.parser.type;

/**
 * The keywords that a {@link com.amazon.impala.sqlengine.parser.parsetree.PTFlagNode} stands for.
 */
public enum PTFlagType
{
    /** {@code *} in a select list or in {@code COUNT(*)}. */
    STAR,
    ASC,
    DESC,
    NULLS_FIRST,
    NULLS_LAST,
    /** A predicate that is not negated. */
    IS,
    /** A negated predicate. */
    NOT,
    ALL,
    ANY,
    DISTINCT,
    /** {@code DEFAULT} in place of a value. */
    DEFAULT
}
