/*
 * Computes the tangent of argument 0, in radians, inside an expression tree, writing SQL NULL for
 * a null input and a double otherwise in a single retrieveData call.
 */
package com.amazon.impala.sqlengine.executor.etree.value.scalar;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.sqlengine.executor.etree.ETDataRequest;
import com.amazon.impala.sqlengine.executor.etree.value.ETValueExpr;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.List;

/**
 * Scalar function specialization for TAN, which takes a single numeric
 * argument, and returns its tangent as a double.
 */
public class ETTanFn extends ETScalarFn
{

    public ETTanFn(
            IColumn resultColumn,
            List<ETValueExpr> children,
            List<IColumn> argumentColumns) throws ErrorException
    {
        super(resultColumn, children, argumentColumns);
        // These checks run only with Java assertions enabled: exactly one approximate-numeric
        // argument and a DOUBLE result.
        assert (1 == getNumChildren());
        assert argumentColumns.get(0).getTypeMetadata().isApproximateNumericType();
        assert Types.DOUBLE == resultColumn.getTypeMetadata().getType();
    }

    @Override
    public boolean retrieveData(ETDataRequest dataRequest) throws ErrorException
    {
        ISqlDataWrapper arg = getArgumentData(0);
        if (arg.isNull()) {
            dataRequest.getData().setNull();
        } else {
            double value = arg.getDouble();
            // Infinite or NaN inputs give NaN; inputs near odd multiples of pi/2 give very large
            // finite values.
            dataRequest.getData().setDouble(Math.tan(value));
        }
        return false;
    }
}
