package com.amazon.impala.sqlengine.aeprocessor.aebuilder.value;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.dataengine.utilities.ColumnMetadata;
import com.amazon.impala.sqlengine.aeprocessor.AEUtils;
import com.amazon.impala.sqlengine.aeprocessor.aetree.ScalarFunctionID;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEParameter;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueExpr;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueExprList;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Gives the metadata of a call of a scalar function that the engine knows.
 */
public class AEScalarFnMetadataFactory
{
    /**
     * The metadata of a scalar function call: of its result and of its arguments.
     */
    public static class ScalarFnMetadata
    {
        private final IColumn m_column;

        private final List<IColumn> m_expectedArguments;

        /**
         * Constructor.
         *
         * @param column            The metadata of the result.
         * @param expectedArguments The metadata each argument is expected to have (null where
         *                          the argument fixes none).
         */
        public ScalarFnMetadata(IColumn column, List<IColumn> expectedArguments)
        {
            m_column = column;
            m_expectedArguments = expectedArguments;
        }

        /**
         * @return The metadata of the result.
         */
        public IColumn getColumnMetadata()
        {
            return m_column;
        }

        /**
         * @return The metadata each argument is expected to have.
         */
        public List<IColumn> getExpectedArgumentMetadata()
        {
            return m_expectedArguments;
        }
    }

    /**
     * Gives the metadata of a call. The result has the function's type, or the type of the first
     * argument that is not NULL for the functions that return their argument's type; a
     * conversion has no result metadata here (its target type is given apart). Each argument is
     * expected to keep its type; a parameter argument fixes none.
     *
     * @param id        The function.
     * @param arguments The arguments.
     * @return The metadata.
     * @throws ErrorException If a type can't be made.
     */
    public ScalarFnMetadata getMetadata(ScalarFunctionID id, AEValueExprList arguments) throws ErrorException
    {
        List<IColumn> expected = new ArrayList<IColumn>();
        IColumn firstArgument = null;
        for (AEValueExpr argument : arguments)
        {
            boolean isParameter = argument instanceof AEParameter;
            expected.add(isParameter ? null : argument.getColumn());
            if (null == firstArgument && Types.NULL != argument.getColumn().getTypeMetadata().getType())
            {
                firstArgument = argument.getColumn();
            }
        }

        IColumn column;
        if (ScalarFunctionID.TARGET == id.getResultType())
        {
            column = null;
        }
        else if (ScalarFunctionID.ARG0 == id.getResultType())
        {
            column = (null == firstArgument)
                ? AEUtils.createColumn(Types.NULL) : ColumnMetadata.copyOf(firstArgument);
        }
        else
        {
            column = AEUtils.createColumn(id.getResultType());
        }
        return new ScalarFnMetadata(column, expected);
    }
}
