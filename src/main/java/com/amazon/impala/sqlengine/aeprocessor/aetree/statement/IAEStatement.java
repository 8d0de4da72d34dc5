/*
 * Declares what an AE statement root adds to IAENode: rerunning metadata processing, marking the
 * data its output needs, and listing its dynamic parameters.
 */
package com.amazon.impala.sqlengine.aeprocessor.aetree.statement;

import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEParameter;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.List;

public interface IAEStatement extends IAENode {
    public void reprocessMetadata() throws ErrorException;

    public void notifyDataNeeded() throws ErrorException;

    List<AEParameter> getDynamicParameters();
}
