package com.amazon.impala.sqlengine.dsiext.dataengine;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;

import java.util.List;

/**
 * A stored procedure that a data engine opened ({@link SqlDataEngine#openProcedure}).
 */
public abstract class StoredProcedure
{
    /**
     * @return The catalog of the procedure, or null.
     */
    public abstract String getCatalogName();

    /**
     * @return The schema of the procedure, or null.
     */
    public abstract String getSchemaName();

    /**
     * @return The name of the procedure.
     */
    public abstract String getProcedureName();

    /**
     * @return The parameters, in order.
     */
    public abstract List<ProcedureParameterMetadata> getParameters();

    /**
     * @return The columns of the procedure's current result set.
     */
    public abstract List<IColumn> getCurrentResultMetadata();

    /**
     * @return True if the procedure returns a value.
     */
    public abstract boolean hasReturnValue();
}
