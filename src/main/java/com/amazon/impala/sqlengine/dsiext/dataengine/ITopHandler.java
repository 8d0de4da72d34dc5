package com.amazon.impala.sqlengine.dsiext.dataengine;

import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AETop;

/**
 * Passes a TOP or LIMIT over a table down to the data source.
 */
public interface ITopHandler
{
    /**
     * @param top   A TOP whose operand is a table.
     * @return The table limited by the data source, or null if the TOP stays.
     */
    DSIExtJResultSet passdown(AETop top);
}
