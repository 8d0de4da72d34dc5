package com.amazon.impala.sqlengine.executor.etree.value.scalar;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.sqlengine.executor.etree.ETDataRequest;
import com.amazon.impala.sqlengine.executor.etree.value.ETValueExpr;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.Date;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Scalar value function that implements the WEEK function.
 */
public class ETWeekFn extends ETScalarFn {
    /**
     * Constructs the function that returns the week of year
     * @param resultMetadata the metadata for the result of this function
     * @param childExprs the value expression for the date argument
     * @param childMetadata the vector of column metadata for each column returned
     *    from the row source:  one for each child expression
     */
    public ETWeekFn(IColumn resultMetadata, List<ETValueExpr> childExprs,
                     List<IColumn> childMetadata) throws ErrorException {
        super(resultMetadata, childExprs, childMetadata);
        assert 1 == getNumChildren();
        assert Types.DATE == childMetadata.get(0).getTypeMetadata().getType();
        assert Types.INTEGER == resultMetadata.getTypeMetadata().getType();
    }

    /**
     * Retrieves the data of the week of the year that corresponds to the
     * value of the child expression.
     * @param request the data request for the scalar function
     * @return true if there will be more data after this call, false
     *    otherwise
     * @throws ErrorException if an error occurs during the retrieving
     *    the value
     */
    @Override
    public boolean retrieveData(ETDataRequest request) throws ErrorException {

        // get the date argument
        ISqlDataWrapper date = getArgumentData(0);
        if (date.isNull()) {
            // NULL is the week of any date
            request.getData().setNull();
            return false;
        }

        Date dateValue = date.getDate();

        // pick the date apart
        GregorianCalendar dateParser = new GregorianCalendar();
        dateParser.clear();
        dateParser.setTimeInMillis(dateValue.getTime());

        int dayOfYear = dateParser.get(Calendar.DAY_OF_YEAR);
        int dayOfWeek = dateParser.get(Calendar.DAY_OF_WEEK);
        // Week 1 runs from the first day of the year through the first Saturday;
        // every later week starts on a Sunday.
        int dw = dayOfYear + (7 - dayOfWeek);

        dateParser.set(Calendar.MONTH, Calendar.JANUARY);
        dateParser.set(Calendar.DAY_OF_MONTH, 1);
        int dow1 = dateParser.get(Calendar.DAY_OF_WEEK);

        if (dow1 != Calendar.SUNDAY) {
            dw += 7;
        }

        request.getData().setInteger(dw/7);

        return false;
    }
}
