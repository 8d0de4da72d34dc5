/*
 * Runs one stored procedure call. execute first checks for cancellation and refuses to run while
 * the procedure operand is still open. It then binds the caller's input and output values onto the
 * call's parameters and opens a forward-only result set, returning the procedure's current result.
 * The cancel state and resource manager both come from the shared materializer context. close
 * releases the operand and resource manager only when the call is flagged as a result set, the
 * batch hooks do nothing, and the executor always reports that it generates a result set.
 */
package com.amazon.impala.sqlengine.executor;

import com.amazon.impala.dsi.dataengine.utilities.CursorType;
import com.amazon.impala.dsi.dataengine.utilities.ExecutionContext;
import com.amazon.impala.dsi.dataengine.utilities.ExecutionResult;
import com.amazon.impala.dsi.dataengine.utilities.ParameterInputValue;
import com.amazon.impala.dsi.dataengine.utilities.ParameterOutputValue;
import com.amazon.impala.dsi.dataengine.utilities.ParameterType;
import com.amazon.impala.dsi.exceptions.DefaultParamException;
import com.amazon.impala.dsi.exceptions.ParamAlreadyPushedException;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.AEProcedureCall;
import com.amazon.impala.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.amazon.impala.sqlengine.executor.etree.ETCancelState;
import com.amazon.impala.sqlengine.executor.etree.ETResourceManager;
import com.amazon.impala.sqlengine.executor.etree.statement.ETProcedureCall;
import com.amazon.impala.sqlengine.executor.etree.util.RegisterWarningListenerUtil;
import com.amazon.impala.sqlengine.executor.etree.value.ETParameter;
import com.amazon.impala.sqlengine.executor.materializer.MaterializerContext;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * Class to implement the operation of a stored procedure.
 * 
 */
public class ProcedureExecutor implements IStatementExecutor
{
    /**
     * Cleared by close once its operand has been closed, for calls flagged as a result set.
     */
    private ETProcedureCall m_etProcedureCall;

    private AEProcedureCall m_aeProcedureCall;

    private MaterializerContext m_materializerContext;

    /**
     * Taken from the materializer context at construction and freed then cleared by close.
     */
    private ETResourceManager m_rscManager;
    
    /**
     * A constructor for the procedure executor.
     * 
     * @param etProcedureCall
     * @param aeProcedureCall
     * @param materializerContext
     */
    public ProcedureExecutor(ETProcedureCall etProcedureCall,
            AEProcedureCall aeProcedureCall,
            MaterializerContext materializerContext)
    {
        // A call without a procedure throws IllegalArgumentException before any field is assigned.
        if(null == etProcedureCall.getProcedure())
        {
            throw new IllegalArgumentException();
        }
        m_etProcedureCall = etProcedureCall;
        m_aeProcedureCall = aeProcedureCall; 
        m_rscManager = materializerContext.getResourceManager();
        m_materializerContext = materializerContext;
    }

    /**
     * API to close the executor and release any resources held like ETProgram
     * compilation of a statement and the ETResultSet in case of SELECT.
     */
    @Override
    public void close()
    {
        // Calls not flagged as a result set skip all cleanup, so their operand and resource
        // manager stay as they are.
        if (m_etProcedureCall.isResultSet())
        {
            try
            {
                // Failures are logged rather than rethrown, so freeing the resource manager below
                // still runs after a failed operand close.
                m_etProcedureCall.getOperand().close(true);
            }
            catch (Exception e)
            {
                LogUtilities.logError(e, m_materializerContext.getLog());
            }
            m_etProcedureCall = null;

            if (null != m_rscManager)
            {
                try
                {
                    m_rscManager.free();
                }
                catch (Exception e)
                {
                    // Freeing failures are also only logged, and the reference is dropped either
                    // way.
                    LogUtilities.logError(e, m_materializerContext.getLog());
                }
                m_rscManager = null;
            }
        }
    }

    /**
     * Method to get the cancel state.
     */
    @Override
    public ETCancelState getCancelState()
    {
        return m_materializerContext.getCancelState();
    }

    /**
     * Method to execute the stored procedure call.
     * @param executionContext
     * @return the execution result of the procedure
     */
    @Override
    public ExecutionResult execute(
            ExecutionContext executionContext) throws ErrorException
    {
        // Cancellation is checked before anything else, so a cancelled statement binds no
        // parameters and opens nothing.
        m_materializerContext.getCancelState().checkCancel();
        
        // Only one open result per procedure is supported; an operand left open by an earlier
        // execute raises a not-implemented error.
        if(m_etProcedureCall.getOperand().isOpen())
        {
            throw SQLEngineExceptionFactory.featureNotImplementedException("Multiple active open result sets is not supported.");
        }

        // Binding comes before open, so a bind that throws leaves the operand closed and a later
        // execute is not refused by the open check above.
        pushParameters(executionContext);
        
        ETProcedureResultSet etProcResultSet = new ETProcedureResultSet(m_etProcedureCall,
                m_rscManager,
                m_materializerContext.getCancelState());
        // Results are always opened forward-only, whatever the caller's context.
        etProcResultSet.open(CursorType.FORWARD_ONLY);

        return etProcResultSet.getExecutionResult();
    }

    /**
     * method to register the warning listener.
     * 
     * @param warningListener
     */
    @Override
    public void registerWarningListener(IWarningListener warningListener)
    {
        // Registration goes through the shared utility applied to the whole procedure call.
        RegisterWarningListenerUtil.registerWarningListener(warningListener,
                m_etProcedureCall);
    }
    
    /**
     * Walks the call's parameters in map iteration order, keeping separate positions into the
     * input and output lists. Each parameter takes the next entry from the list or lists its type
     * needs. For example, parameters typed INPUT, OUTPUT, INPUT_OUTPUT take inputs 0 and 1 and
     * outputs 0 and 1. Values are matched by position, not by the parameter key.
     */
    private void pushParameters(ExecutionContext executionContext)
    {
        m_aeProcedureCall.getOperand().getExpectedDynamicParamMeta();
        
        // The map's iteration order decides which positional value each parameter receives.
        Set<? extends Map.Entry<Integer, ?>> paramSet =  m_etProcedureCall.getParameters().entrySet();
        
        // the parameter value partition index is not consistent with parameter id.
        // iterate through the ordered ArrayList and update the parameters.
        ArrayList<ParameterInputValue> inValues = executionContext.getInputs();
        ArrayList<ParameterOutputValue> outValues = executionContext.getOutputs();
        int inId = 0;
        int outId = 0;
        
        for(Map.Entry<Integer, ?> paramValueSet:paramSet)
        {
            int paramIndex = (int)paramValueSet.getKey();
            
            try
            {
            // check the parameter type and set the same on the vector.
            ParameterType paramType = ((ETParameter)paramValueSet.getValue()).getParamType();
            // Output and return-value parameters take the next output value and use its data both
            // as output data and as the cached data wrapper. If the context has too few outputs,
            // get throws IndexOutOfBoundsException.
            if(ParameterType.OUTPUT == paramType 
               || ParameterType.RETURN_VALUE == paramType)
            {
                ParameterOutputValue outputValue = 
                    (ParameterOutputValue)outValues.get(
                                                              outId);
                
                ((ETParameter)paramValueSet.getValue()).setOutputData(
                                                     outputValue.getData());
                
                ((ETParameter)paramValueSet.getValue()).setCachedDataWrapper(
                                                    outputValue.getData());
                
                outId++;
            }            
            else if(ParameterType.INPUT == paramType
                    || ParameterType.INPUT_OUTPUT == paramType)
            {
                // Input and input-output parameters both consume the next input value.
                ParameterInputValue inputValue = 
                    (ParameterInputValue)inValues.get(
                                                              inId);
                
                ((ETParameter)paramValueSet.getValue()).setInputData(
                                        inputValue.getData());
                inId++;

                // An input-output parameter additionally consumes the next output value, but only
                // as its cached wrapper. Its output data stays unset here, unlike pure output
                // parameters.
                if(ParameterType.INPUT_OUTPUT == paramType)
                {
                    ParameterOutputValue outputValue = 
                        (ParameterOutputValue)outValues.get(
                                                                  outId);
                    
                    ((ETParameter)paramValueSet.getValue()).setCachedDataWrapper(
                                                        outputValue.getData());
                    
                    outId++;
                } 
            }
            else
            {
                // Any other type stops binding, and parameters earlier in the map keep the values
                // already pushed to them.
                throw new IllegalStateException("Invalid parameter type.");
            }
            

            }
            catch(ParamAlreadyPushedException e)
            {
                // Both checked exceptions from the parameter setters are turned into unchecked
                // IllegalStateException, so execute declares only ErrorException.
                throw new IllegalStateException("pushed parameter " +
                        "encountered during execution.");
            }
            catch(DefaultParamException e)
            {
                throw new IllegalStateException("Default parameter" +
                        " encountered during execution.");
            }
        }
    }

    /**
     * Both batch hooks are empty, so nothing is buffered and every execute runs its call directly.
     */
    @Override
    public void startBatch()
    {
        // TODO Batch execution of procedures
    }

    @Override
    public void endBatch() throws ErrorException
    {
        // TODO Batch execution of procedures
    }

    @Override
    public boolean generatesResultSet()
    {
        // Stored procedures do not guarantee result sets.
        //  that is they can execute and produce zero-rowcount, but you still need
        // the cursor to iterate all the result sets.
        return true;
    }
    
}
