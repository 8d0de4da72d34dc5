package com.amazon.impala.sqlengine.dsiext.dataengine;

import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AEProject;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AERelationalExpr;

/**
 * Passes a projection over a table down to the data source.
 */
public interface IProjectionHandler
{
    /**
     * @param project   A projection whose operand is a table.
     * @return The relation that replaces the projection, or null if the projection stays.
     */
    AERelationalExpr passdown(AEProject project);
}
