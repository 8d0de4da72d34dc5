/*
 * Exposes a data source scalar function to the SQL engine by pairing its name with the argument
 * and result column metadata taken from a ScalarFnMetadata. The engine reads that metadata through
 * getInputMetadata and getOutputMetadata. The execution hooks are empty, and retrieveData returns
 * false.
 */
package com.amazon.impala.impala.dataengine;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.sqlengine.aeprocessor.aebuilder.value.AEScalarFnMetadataFactory;
import com.amazon.impala.sqlengine.dsiext.dataengine.CustomScalarFunction;
import com.amazon.impala.sqlengine.dsiext.dataengine.IColumnInfo;
import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.List;

/**
 * Implementation of scalar function in SQL Engine
 */
public class ImpalaCustomScalarFunction extends CustomScalarFunction
{
    /**
     * Leaves both metadata fields null, so the getters return null until a caller or subclass
     * assigns them.
     */
    protected ImpalaCustomScalarFunction(String functionNameInDataSource)
    {
        super(functionNameInDataSource);
    }
    
    public ImpalaCustomScalarFunction(String functionNameInDataSource, AEScalarFnMetadataFactory.ScalarFnMetadata fnMetadata)
    {
        super(functionNameInDataSource);

        // Set the argument types
        m_inputMetadata = fnMetadata.getExpectedArgumentMetadata();

        // Set the result type
        m_outputMetadata = fnMetadata.getColumnMetadata();
    }

    @Override
    // Required implement but unused. No columns need to be updated.
    public void updateMetadata(List<IColumnInfo> printColumnList, boolean preparedStatement)
        throws ErrorException
    {
    }

    /**
     * Returns false without writing to finalWrapper, whatever row counts are passed.
     */
    @Override
    public boolean retrieveData(
        ISqlDataWrapper finalWrapper,
        long cRowsRequested,
        long cPartialWrapperTotalRowsRetrieved)
        throws ErrorException
    {
        // Not in used
        return false;
    }

    @Override
    public void execute(List<? extends ISqlDataWrapper> m_inputDataWrappers) throws ErrorException
    {
        // Not in used
    }

    /**
     * Public and mutable, and getInputMetadata returns this same list reference, so changes made
     * through either one are seen by the other.
     */
    public List<IColumn> m_inputMetadata = null;
    
    @Override
    public List<IColumn> getInputMetadata()
    {
        return m_inputMetadata;
    }

    public IColumn m_outputMetadata = null;
    
    @Override
    public IColumn getOutputMetadata()
    {
        return m_outputMetadata;
    }
}
