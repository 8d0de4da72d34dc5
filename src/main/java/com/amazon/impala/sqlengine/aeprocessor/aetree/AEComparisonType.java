package com.amazon.impala.sqlengine.aeprocessor.aetree;

import com.amazon.impala.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.amazon.impala.sqlengine.parser.type.PTNonterminalType;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * The comparison operators.
 */
public enum AEComparisonType
{
    EQUAL("="),
    NOT_EQUAL("<>"),
    GREATER_THAN(">"),
    GREATER_THAN_OR_EQUAL(">="),
    LESS_THAN("<"),
    LESS_THAN_OR_EQUAL("<=");

    private final String m_sql;

    AEComparisonType(String sql)
    {
        m_sql = sql;
    }

    /**
     * @return The operator as written in SQL.
     */
    public String getSqlString()
    {
        return m_sql;
    }

    /**
     * Maps a comparison parse tree node type to the operator.
     *
     * @param type  The parse tree node type.
     * @return The operator.
     * @throws ErrorException If the type is no comparison.
     */
    public static AEComparisonType getComparisonType(PTNonterminalType type) throws ErrorException
    {
        switch (type)
        {
            case EQUALS_OP:
                return EQUAL;
            case NOT_EQUALS_OP:
                return NOT_EQUAL;
            case GREATER_THAN_OP:
                return GREATER_THAN;
            case GREATER_THAN_OR_EQUALS_OP:
                return GREATER_THAN_OR_EQUAL;
            case LESS_THAN_OP:
                return LESS_THAN;
            case LESS_THAN_OR_EQUALS_OP:
                return LESS_THAN_OR_EQUAL;
            default:
                throw SQLEngineExceptionFactory.invalidParseTreeException();
        }
    }
}
