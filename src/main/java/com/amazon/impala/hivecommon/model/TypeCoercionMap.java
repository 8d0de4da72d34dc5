/*
 * Immutable description of one coercion rule: a coercion operation, the left and right operand
 * type codes it applies to, and the target type code it produces. All five values are set only by
 * the constructor and have no setters, so they can only be read back.
 */
package com.amazon.impala.hivecommon.model;

import com.amazon.impala.hivecommon.dataengine.HiveJDBCCoercionHandler;

public class TypeCoercionMap {
    private HiveJDBCCoercionHandler.CoercionOp m_coercionOp;
    private int m_leftType;
    private int m_rightType;
    private int m_targetType;
    /**
     * Stored and returned as given; nothing in this class acts on the flag.
     */
    private boolean m_isReversible;

    public TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp op, int leftType, int rightType,
            int targetType, boolean isReversible) {
        m_coercionOp = op;
        m_leftType = leftType;
        m_rightType = rightType;
        m_targetType = targetType;
        m_isReversible = isReversible;
    }

    public HiveJDBCCoercionHandler.CoercionOp getCoercionOp() {
        return m_coercionOp;
    }

    public int getLeftType() { return m_leftType; }

    public int getRightType() { return m_rightType; }

    public int getTargetType() {
        return m_targetType;
    }

    public boolean isReversible() {
        return m_isReversible;
    }
}
