/*
 * Computes the result metadata of a binary operation from the type and length of its two operands.
 * Each public coerce method passes its operation to one private routine, which tries rules in a
 * fixed order: a registered override, concatenation, a NULL operand, two numbers, set operations,
 * then date/time handling, with DOUBLE as the fallback. Overrides live in a map keyed by operation
 * and both SQL type codes. Subclasses fill it through overrideCoercionType, and an override
 * affects only coercions done after it is registered.
 */
package com.amazon.impala.sqlengine.aeprocessor.metadatautil;

import com.amazon.impala.dsi.dataengine.utilities.ColumnMetadata;
import com.amazon.impala.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.impala.sqlengine.aeprocessor.AEUtils;
import com.amazon.impala.sqlengine.dsiext.dataengine.ICoercionHandler;
import com.amazon.impala.sqlengine.dsiext.dataengine.IColumnInfo;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * The coercion handler of the SQL engine. Numbers combine to the wider type (a DECIMAL keeps
 * enough digits, an approximate number wins, integer division gives DOUBLE), character values to
 * VARCHAR, and a date or time plus a number stays a date or time. A subclass may override the
 * result type of an operation on two types ({@link #overrideCoercionType}).
 */
public class AEMetadataCoercionHandler implements ICoercionHandler
{
    /**
     * The operations whose result type may be overridden.
     */
    public enum CoercionOperation
    {
        COMPARISON, CONCAT, DIVISION, IN, MINUS, MULTIPLICATION, PLUS, SET_OPERATION
    }

    private static final long MAX_LENGTH = ColumnMetadata.MAX_COLUMN_LENGTH;

    /**
     * Maps key(operation, left, right) to a java.sql.Types code. Pairs are ordered, so an override
     * for INTEGER,VARCHAR does not apply to VARCHAR,INTEGER.
     */
    private final Map<String, Integer> m_overrides = new HashMap<String, Integer>();

    /**
     * Makes an operation on two types yield a given type.
     *
     * @param operation     The operation.
     * @param leftType      The SQL type of the left operand.
     * @param rightType     The SQL type of the right operand.
     * @param targetType    The SQL type of the result.
     * @throws ErrorException If the target type is unknown.
     */
    protected void overrideCoercionType(CoercionOperation operation, int leftType, int rightType, int targetType)
        throws ErrorException
    {
        // Called only so that an unknown target type raises ErrorException before anything is
        // stored; its result is discarded.
        TypeMetadata.createTypeMetadata(targetType);
        m_overrides.put(key(operation, leftType, rightType), targetType);
    }

    @Override
    public ColumnMetadata coercePlusColumns(IColumnInfo left, IColumnInfo right) throws ErrorException
    {
        return coerce(CoercionOperation.PLUS, left, right);
    }

    @Override
    public ColumnMetadata coerceMinusColumns(IColumnInfo left, IColumnInfo right) throws ErrorException
    {
        return coerce(CoercionOperation.MINUS, left, right);
    }

    @Override
    public ColumnMetadata coerceMultiplyColumns(IColumnInfo left, IColumnInfo right) throws ErrorException
    {
        return coerce(CoercionOperation.MULTIPLICATION, left, right);
    }

    @Override
    public ColumnMetadata coerceDivideColumns(IColumnInfo left, IColumnInfo right) throws ErrorException
    {
        return coerce(CoercionOperation.DIVISION, left, right);
    }

    @Override
    public ColumnMetadata coerceConcatColumns(IColumnInfo left, IColumnInfo right) throws ErrorException
    {
        return coerce(CoercionOperation.CONCAT, left, right);
    }

    @Override
    public ColumnMetadata coerceSetOperationColumns(IColumnInfo left, IColumnInfo right) throws ErrorException
    {
        return coerce(CoercionOperation.SET_OPERATION, left, right);
    }

    private ColumnMetadata coerce(CoercionOperation operation, IColumnInfo left, IColumnInfo right)
        throws ErrorException
    {
        TypeMetadata leftType = left.getTypeMetadata();
        TypeMetadata rightType = right.getTypeMetadata();
        // The longer operand length, used wherever the result keeps a character or binary length.
        long length = Math.max(left.getColumnLength(), right.getColumnLength());

        // Overrides are checked first, so they take precedence over every rule below, including
        // CONCAT and NULL operands.
        Integer target = m_overrides.get(key(operation, leftType.getType(), rightType.getType()));
        if (null != target)
        {
            return withLength(AEUtils.createColumn(target), length);
        }
        if (CoercionOperation.CONCAT == operation)
        {
            // The length is the sum of both lengths, capped at MAX_LENGTH, whatever the operand
            // types. For example, lengths 10 and 20 give VARCHAR(30).
            return AEUtils.createColumn(Types.VARCHAR,
                Math.min(MAX_LENGTH, left.getColumnLength() + right.getColumnLength()));
        }
        if (Types.NULL == leftType.getType() || Types.NULL == rightType.getType())
        {
            // The result takes the other operand's type and length. When both are NULL, other is
            // the right operand, so the result stays NULL.
            IColumnInfo other = (Types.NULL == leftType.getType()) ? right : left;
            return withLength(new ColumnMetadata(other.getTypeMetadata().copy()), other.getColumnLength());
        }
        if (isNumber(leftType) && isNumber(rightType))
        {
            return coerceNumbers(operation, leftType, rightType);
        }
        if (CoercionOperation.SET_OPERATION == operation)
        {
            if (leftType.getType() == rightType.getType())
            {
                ColumnMetadata column = new ColumnMetadata(leftType.copy());
                return withLength(column, length);
            }
            if (leftType.isCharacterType() || rightType.isCharacterType())
            {
                return AEUtils.createColumn(Types.VARCHAR, Math.max(1, length));
            }
            // Two different date/time types widen to TIMESTAMP. Any other mix of distinct
            // non-character types keeps the left type.
            return AEUtils.createColumn(isDateTime(leftType) && isDateTime(rightType)
                ? Types.TIMESTAMP : leftType.getType());
        }
        // Applies to every arithmetic operation: DATE plus INTEGER gives DATE, and INTEGER minus
        // TIME gives TIME.
        if (isDateTime(leftType) && !isDateTime(rightType))
        {
            return AEUtils.createColumn(leftType.getType());
        }
        if (isDateTime(rightType) && !isDateTime(leftType))
        {
            return AEUtils.createColumn(rightType.getType());
        }
        // Reached when both operands are dates/times, or when neither is and they are not both
        // numbers. Examples are DATE minus DATE and VARCHAR plus INTEGER.
        return AEUtils.createColumn(Types.DOUBLE);
    }

    private static ColumnMetadata coerceNumbers(CoercionOperation operation, TypeMetadata left, TypeMetadata right)
        throws ErrorException
    {
        if (left.isApproximateNumericType() || right.isApproximateNumericType())
        {
            // The result is REAL only when both sides are REAL; REAL plus INTEGER gives DOUBLE.
            boolean bothReal = Types.REAL == left.getType() && Types.REAL == right.getType();
            return AEUtils.createColumn(bothReal ? Types.REAL : Types.DOUBLE);
        }
        if (left.isIntegerType() && right.isIntegerType())
        {
            if (CoercionOperation.DIVISION == operation)
            {
                // Integer division yields DOUBLE, so 7 / 2 is typed for 3.5 rather than 3.
                return AEUtils.createColumn(Types.DOUBLE);
            }
            // The wider integer type wins by rank, and ties keep the left type; SMALLINT plus
            // INTEGER gives INTEGER.
            return AEUtils.createColumn(rank(left) >= rank(right) ? left.getType() : right.getType());
        }
        // From here on, at least one side is an exact non-integer number. An integer side counts
        // as scale 0, and digits means places before the decimal point.
        int leftScale = left.isIntegerType() ? 0 : left.getScale();
        int rightScale = right.isIntegerType() ? 0 : right.getScale();
        int leftDigits = left.getPrecision() - leftScale;
        int rightDigits = right.getPrecision() - rightScale;
        switch (operation)
        {
            case MULTIPLICATION:
                // Precision and scale both add: DECIMAL(5,2) times DECIMAL(4,1) gives
                // DECIMAL(9,3).
                return AEUtils.createDecimalColumn(left.getPrecision() + right.getPrecision(), leftScale + rightScale);
            case DIVISION:
                // Scale is at least 6. DECIMAL(5,2) / DECIMAL(4,1) has 3 left digits, so precision
                // is 3 + 1 + 6 = 10, giving DECIMAL(10,6).
                int scale = Math.max(6, Math.max(leftScale, rightScale));
                return AEUtils.createDecimalColumn(leftDigits + rightScale + scale, scale);
            case PLUS:
            case MINUS:
                scale = Math.max(leftScale, rightScale);
                // The extra digit holds a carry: DECIMAL(5,2) plus DECIMAL(4,1) gives
                // DECIMAL(6,2).
                return AEUtils.createDecimalColumn(Math.max(leftDigits, rightDigits) + scale + 1, scale);
            default:
                // Only SET_OPERATION reaches this branch, because CONCAT returns earlier. The
                // result fits either side with no carry digit: DECIMAL(5,2) with DECIMAL(4,1)
                // gives DECIMAL(5,2).
                scale = Math.max(leftScale, rightScale);
                return AEUtils.createDecimalColumn(Math.max(leftDigits, rightDigits) + scale, scale);
        }
    }

    private static ColumnMetadata withLength(ColumnMetadata column, long length) throws ErrorException
    {
        // Only character and binary results carry a length, clamped to between 1 and MAX_LENGTH;
        // other types are returned unchanged.
        if (column.getTypeMetadata().isCharacterOrBinaryType())
        {
            column.setColumnLength(Math.min(MAX_LENGTH, Math.max(1, length)));
        }
        return column;
    }

    private static boolean isNumber(TypeMetadata type)
    {
        return type.isIntegerType() || type.isExactNumericType() || type.isApproximateNumericType();
    }

    private static boolean isDateTime(TypeMetadata type)
    {
        return Types.DATE == type.getType() || Types.TIME == type.getType() || Types.TIMESTAMP == type.getType();
    }

    private static int rank(TypeMetadata type)
    {
        switch (type.getType())
        {
            case Types.TINYINT:
                return 1;
            case Types.SMALLINT:
                return 2;
            case Types.INTEGER:
                return 3;
            default:
                return 4;
        }
    }

    private static String key(CoercionOperation operation, int leftType, int rightType)
    {
        // Uses the enum constant's name, so PLUS with Types.INTEGER and Types.VARCHAR gives
        // "PLUS:4:12".
        return operation + ":" + leftType + ":" + rightType;
    }
}
