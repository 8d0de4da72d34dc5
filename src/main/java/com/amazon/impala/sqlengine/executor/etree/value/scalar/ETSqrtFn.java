/*
 * Computes a square root inside an expression tree: retrieveData reads argument 0 and writes SQL
 * NULL for a null input, otherwise Math.sqrt of its double value.
 */
package com.amazon.impala.sqlengine.executor.etree.value.scalar;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.sqlengine.executor.etree.ETDataRequest;
import com.amazon.impala.sqlengine.executor.etree.value.ETValueExpr;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.List;

/**
 * Scalar function specialization for SQRT, which takes a single numeric
 * argument, and returns its square root as a double.
 */
public class ETSqrtFn extends ETScalarFn
{
    public ETSqrtFn(
            IColumn resultColumn,
            List<ETValueExpr> children,
            List<IColumn> argumentColumns) throws ErrorException
    {
        super(resultColumn, children, argumentColumns);
        // These type checks run only when Java assertions are enabled.
        assert argumentColumns.get(0).getTypeMetadata().isApproximateNumericType();
        assert resultColumn.getTypeMetadata().isApproximateNumericType();
    }

    @Override
    public boolean retrieveData(ETDataRequest dataRequest) throws ErrorException
    {
        ISqlDataWrapper arg = getArgumentData(0);
        if (arg.isNull()) {
            dataRequest.getData().setNull();
        } else {
            double value = arg.getDouble();
            // A negative input yields NaN rather than an error.
            dataRequest.getData().setDouble(Math.sqrt(value));
        }
        // False reports that no further data remains, since the whole value is written in this
        // call.
        return false;
    }
}
