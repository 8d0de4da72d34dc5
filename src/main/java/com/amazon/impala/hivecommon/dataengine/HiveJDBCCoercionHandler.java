/*
 * When custom ranking is requested, applies each entry of the driver-wide TypeCoercionMap array as
 * an override of the base handler's result type for a left/right type pair under one operation.
 * getCoercionOperation translates the driver's CoercionOp values into the base class's
 * CoercionOperation. CONCAT and LIKE translate to null, and their entries are skipped. Each entry
 * is applied inside its own try block, so a failing entry is logged and the remaining entries
 * still apply.
 */
package com.amazon.impala.hivecommon.dataengine;

import com.amazon.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.amazon.impala.hivecommon.model.TypeCoercionMap;
import com.amazon.impala.sqlengine.aeprocessor.metadatautil.AEMetadataCoercionHandler;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;

public class HiveJDBCCoercionHandler extends AEMetadataCoercionHandler {
    private ILogger m_logger;
    /**
     * Operations a custom mapping entry can name; OP_UNION corresponds to SET_OPERATION.
     */
    public enum CoercionOp {OP_COMPARISON, OP_CONCAT, OP_IN, OP_LIKE, OP_UNION, OP_DIVISION, OP_MINUS, OP_PLUS, OP_MULTIPLICATION};

    public HiveJDBCCoercionHandler(boolean useCustomRanking, ILogger logger) {
        LogUtilities.logFunctionEntrance(logger, useCustomRanking);
        m_logger = logger;
        // Called after m_logger is set, because the initializer logs through it.
        initializeCustomTypeRanking(useCustomRanking);
    }

    private CoercionOperation getCoercionOperation(CoercionOp coercionOp) {
        switch(coercionOp) {
            case OP_COMPARISON:
                return CoercionOperation.COMPARISON;
            case OP_CONCAT:
                // Not supported.
                return null;
            case OP_DIVISION:
                return CoercionOperation.DIVISION;
            case OP_IN:
                return CoercionOperation.IN;
            case OP_LIKE:
                // Not supported.
                return null;
            case OP_MINUS:
                return CoercionOperation.MINUS;
            case OP_MULTIPLICATION:
                return CoercionOperation.MULTIPLICATION;
            case OP_PLUS:
                return CoercionOperation.PLUS;
            case OP_UNION:
                return CoercionOperation.SET_OPERATION;
        }

        // Reached only for a value without a case; the caller treats null as unsupported and skips
        // the entry.
        return null;
    }

    // Initialize the custom type ranking: when enabled, the driver's custom
    // type coercion mappings are applied as coercion type overrides.
    private void initializeCustomTypeRanking(boolean useCustomRanking) {
        LogUtilities.logFunctionEntrance(m_logger, useCustomRanking);
        if(useCustomRanking){
            // A null array leaves the base ranking untouched.
            TypeCoercionMap[] customRankings = HiveJDBCCommonDriver.s_typeCoercionMapping;
            if ( null != customRankings) {
                for (int i = 0; i < customRankings.length; i++) {
                    try {
                        TypeCoercionMap typeCoercion = customRankings[i];
                        CoercionOperation coercionOp = getCoercionOperation(typeCoercion.getCoercionOp());
                        
                        // Only override the types if coercion operator is recognized.
                        if(coercionOp != null) {
                            // Override the coercion type.
                            overrideCoercionType(coercionOp, typeCoercion.getLeftType(),
                                    typeCoercion.getRightType(), typeCoercion.getTargetType());

                            // If reversible, override the coercion the other way around.
                            if (typeCoercion.isReversible()) {
                                // For a reversible entry with left A, right B and target T, this
                                // also registers B with A giving T, so operand order gives the
                                // same result.
                                overrideCoercionType(coercionOp, typeCoercion.getRightType(),
                                        typeCoercion.getLeftType(), typeCoercion.getTargetType());
                            }
                        }

                    } catch (Exception e) {
                        // A null entry, which throws on getCoercionOp, or a failing override lands
                        // here. It is logged with its index and the loop moves to the next entry.
                        LogUtilities.logWarning("Custom coercion override failure ignored at position: " +
                            i + " with error: " +
                            (null == e ?
                            "Unknown" :
                            e.getMessage()),
                            m_logger);
                    }
                }
            }
        }
    }
}
