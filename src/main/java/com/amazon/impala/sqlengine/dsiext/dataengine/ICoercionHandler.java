package com.amazon.impala.sqlengine.dsiext.dataengine;

import com.amazon.impala.dsi.dataengine.utilities.ColumnMetadata;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * Gives the type of the result of an operation on two values.
 */
public interface ICoercionHandler
{
    /**
     * @param left  The left operand.
     * @param right The right operand.
     * @return The metadata of {@code left + right}.
     * @throws ErrorException If the types don't combine.
     */
    ColumnMetadata coercePlusColumns(IColumnInfo left, IColumnInfo right) throws ErrorException;

    /**
     * @param left  The left operand.
     * @param right The right operand.
     * @return The metadata of {@code left - right}.
     * @throws ErrorException If the types don't combine.
     */
    ColumnMetadata coerceMinusColumns(IColumnInfo left, IColumnInfo right) throws ErrorException;

    /**
     * @param left  The left operand.
     * @param right The right operand.
     * @return The metadata of {@code left * right}.
     * @throws ErrorException If the types don't combine.
     */
    ColumnMetadata coerceMultiplyColumns(IColumnInfo left, IColumnInfo right) throws ErrorException;

    /**
     * @param left  The left operand.
     * @param right The right operand.
     * @return The metadata of {@code left / right}.
     * @throws ErrorException If the types don't combine.
     */
    ColumnMetadata coerceDivideColumns(IColumnInfo left, IColumnInfo right) throws ErrorException;

    /**
     * @param left  The left operand.
     * @param right The right operand.
     * @return The metadata of {@code left || right}.
     * @throws ErrorException If the types don't combine.
     */
    ColumnMetadata coerceConcatColumns(IColumnInfo left, IColumnInfo right) throws ErrorException;

    /**
     * @param left  A column of the left query.
     * @param right The column of the right query at the same position.
     * @return The metadata of the column of a UNION, EXCEPT or INTERSECT.
     * @throws ErrorException If the types don't combine.
     */
    ColumnMetadata coerceSetOperationColumns(IColumnInfo left, IColumnInfo right) throws ErrorException;
}
