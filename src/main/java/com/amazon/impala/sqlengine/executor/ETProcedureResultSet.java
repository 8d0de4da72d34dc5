/*
 * Wraps the procedure operand of a procedure call so a caller can open it with a cursor type and
 * then read the procedure's current execution result. The result is read from the procedure
 * itself, so open must be called before getExecutionResult.
 */
package com.amazon.impala.sqlengine.executor;

import com.amazon.impala.dsi.dataengine.utilities.CursorType;
import com.amazon.impala.dsi.dataengine.utilities.ExecutionResult;
import com.amazon.impala.sqlengine.executor.etree.ETCancelState;
import com.amazon.impala.sqlengine.executor.etree.ETResourceManager;
import com.amazon.impala.sqlengine.executor.etree.relation.ETProcedure;
import com.amazon.impala.sqlengine.executor.etree.statement.ETProcedureCall;
import com.amazon.impala.support.exceptions.ErrorException;

public class ETProcedureResultSet
{
    private ETProcedure m_procedure;

    private final ETCancelState m_cancelState;

    public ETProcedureResultSet(ETProcedureCall procedureCall, ETResourceManager resourceManager, ETCancelState cancelState)
    {
      // The cast assumes the call's operand is an ETProcedure; any other operand type throws
      // ClassCastException at construction.
      m_procedure = (ETProcedure) procedureCall.getOperand();     
      m_cancelState = cancelState;
    }

    public void open(CursorType cursorType) throws ErrorException
    {
        m_procedure.open(cursorType);
    }

    public ExecutionResult getExecutionResult() 
    { 
        return  m_procedure.getCurrentResult();
    }
}
