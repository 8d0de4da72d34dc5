package com.amazon.impala.sqlengine.dsiext.dataengine;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.List;

/**
 * A scalar function that a data engine supplies ({@link SqlDataEngine#openScalarFunction}); a
 * translated query calls it by its name in the data source.
 */
public abstract class CustomScalarFunction
{
    private final String m_functionNameInDataSource;

    /**
     * Constructor.
     *
     * @param functionNameInDataSource  The name of the function in the data source.
     */
    protected CustomScalarFunction(String functionNameInDataSource)
    {
        m_functionNameInDataSource = functionNameInDataSource;
    }

    /**
     * @return The name of the function in the data source.
     */
    public String getFunctionNameInDataSource()
    {
        return m_functionNameInDataSource;
    }

    /**
     * Updates the metadata of the function from the metadata of its arguments.
     *
     * @param arguments         The arguments.
     * @param preparedStatement True while a statement is prepared.
     * @throws ErrorException If the arguments don't fit.
     */
    public abstract void updateMetadata(List<IColumnInfo> arguments, boolean preparedStatement)
        throws ErrorException;

    /**
     * Retrieves the result of the last execution.
     *
     * @param finalWrapper                      Receives the data.
     * @param cRowsRequested                    The number of rows requested.
     * @param cPartialWrapperTotalRowsRetrieved The number of rows retrieved so far.
     * @return True if more data remains.
     * @throws ErrorException If the data can't be retrieved.
     */
    public abstract boolean retrieveData(
        ISqlDataWrapper finalWrapper,
        long cRowsRequested,
        long cPartialWrapperTotalRowsRetrieved) throws ErrorException;

    /**
     * Executes the function on its arguments.
     *
     * @param inputDataWrappers The arguments.
     * @throws ErrorException If the execution fails.
     */
    public abstract void execute(List<? extends ISqlDataWrapper> inputDataWrappers) throws ErrorException;

    /**
     * @return The metadata the arguments must have.
     */
    public abstract List<IColumn> getInputMetadata();

    /**
     * @return The metadata of the result.
     */
    public abstract IColumn getOutputMetadata();
}
