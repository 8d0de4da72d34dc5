package com.amazon.impala.sqlengine.executor.etree.value.scalar;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.sqlengine.executor.etree.ETDataRequest;
import com.amazon.impala.sqlengine.executor.etree.value.ETValueExpr;
import com.amazon.impala.sqlengine.utilities.SQLEngineMessageKey;
import com.amazon.impala.support.Warning;
import com.amazon.impala.support.WarningCode;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.List;

/**
 * Scalar value function that implements the UCASE function.
 */
public class ETUCaseFn extends ETScalarFn {
    /**
     * Constructs the function that converts a string to upper case.
     * @param resultMetadata the metadata for the result of this function
     * @param childExprs the value expression for the string to be converted
     * @param childMetadata the vector of column metadata for each column returned
     *    from the row source:  one for each child expression
     */
    public ETUCaseFn(IColumn resultMetadata, List<ETValueExpr> childExprs,
                     List<IColumn> childMetadata) throws ErrorException {
        super(resultMetadata, childExprs, childMetadata);
        assert 1 == getNumChildren();
        assert childMetadata.get(0).getTypeMetadata().isCharacterType();
        assert resultMetadata.getTypeMetadata().isCharacterType();
    }

    /**
     * Retrieves a data chunk.
     * @param request the data request for the scalar function
     * @return true if there will be more data after this call, false
     *    otherwise
     * @throws ErrorException if an error occurs during the retrieving
     *    the value
     */
    @Override
    public boolean retrieveData(ETDataRequest request) throws ErrorException {

        // fetch the data for the string argument
        ISqlDataWrapper arg = getArgumentData(0, request.getOffset(), request.getMaxSize());

        if (arg.isNull()) {
            // NULL converts to NULL
            request.getData().setNull();
            return false;
        }
        String input = arg.getChar();
        boolean moreData = hasMoreData(0);

        // check if the result is larger than the backend column size
        long alreadyReturnedBytes = request.getOffset()/2L;
        long destColumnSizeInBytes = getResultMetadata().getColumnLength();
        if (alreadyReturnedBytes + input.length() > destColumnSizeInBytes) {
            // truncate
            moreData = false;

            input = input.substring(0, (int)(destColumnSizeInBytes - alreadyReturnedBytes));
            // post warning
            getWarningListener().postWarning(new Warning(WarningCode.STRING_RIGHT_TRUNCATION_WARNING, 7, SQLEngineMessageKey.STRING_RIGHT_TRUNCATION.name(), -1L, -1));
        }

        // return it as uppercase
        request.getData().setChar(input.toUpperCase());

        return moreData;
    }
}
