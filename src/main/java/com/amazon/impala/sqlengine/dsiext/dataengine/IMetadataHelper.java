package com.amazon.impala.sqlengine.dsiext.dataengine;

/**
 * Lists the tables and procedures of a data source, one at a time.
 */
public interface IMetadataHelper
{
    /**
     * Reads the identifier of the next table.
     *
     * @param table Receives the catalog, schema and name.
     * @return False if no table is left.
     */
    boolean getNextTable(Identifier table);

    /**
     * Reads the identifier of the next procedure.
     *
     * @param procedure Receives the catalog, schema and name.
     * @return False if no procedure is left.
     */
    boolean getNextProcedure(Identifier procedure);
}
