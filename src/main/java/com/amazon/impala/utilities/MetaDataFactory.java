/*
 * Builds column descriptors for the fixed-layout result sets that JDBC metadata calls return. Each
 * public method creates a new list, adding one column per call to createColumn in the order JDBC
 * specifies, with a name, a java.sql.Types code and a nullability flag. createColumn uses the name
 * as both name and label, and sets an explicit length of NAME_LENGTH only on VARCHAR columns.
 * Nothing is shared between calls except the constant, so each caller owns the list it receives.
 * An ErrorException raised while creating type metadata stops the build and reaches the caller.
 */
package com.amazon.impala.utilities;

import com.amazon.impala.dsi.dataengine.utilities.ColumnMetadata;
import com.amazon.impala.dsi.dataengine.utilities.Nullable;
import com.amazon.impala.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;

/**
 * Builds the column metadata of the fixed-layout result sets that JDBC defines
 * (<code>DatabaseMetaData.getPrimaryKeys</code>, <code>getImportedKeys</code>/
 * <code>getExportedKeys</code>/<code>getCrossReference</code>, <code>getClientInfoProperties</code>).
 */
public final class MetaDataFactory
{
    /** The length of the character columns (names). */
    private static final long NAME_LENGTH = 128;

    private MetaDataFactory()
    {
        // No instances.
    }

    /**
     * @return The columns of <code>getPrimaryKeys</code>.
     * @throws ErrorException If the metadata cannot be built.
     */
    public static ArrayList<ColumnMetadata> createPrimaryKeysMetaData() throws ErrorException
    {
        // Keep this order: result-set readers address columns by 1-based position, so here KEY_SEQ
        // must stay at position 5 and PK_NAME at 6.
        ArrayList<ColumnMetadata> columns = new ArrayList<ColumnMetadata>();
        columns.add(createColumn("TABLE_CAT", Types.VARCHAR, Nullable.NULLABLE));
        columns.add(createColumn("TABLE_SCHEM", Types.VARCHAR, Nullable.NULLABLE));
        columns.add(createColumn("TABLE_NAME", Types.VARCHAR, Nullable.NO_NULLS));
        columns.add(createColumn("COLUMN_NAME", Types.VARCHAR, Nullable.NO_NULLS));
        columns.add(createColumn("KEY_SEQ", Types.SMALLINT, Nullable.NO_NULLS));
        columns.add(createColumn("PK_NAME", Types.VARCHAR, Nullable.NULLABLE));
        return columns;
    }

    /**
     * @return The columns of <code>getImportedKeys</code>, <code>getExportedKeys</code> and
     *         <code>getCrossReference</code>.
     * @throws ErrorException If the metadata cannot be built.
     */
    public static ArrayList<ColumnMetadata> createForeignKeysMetaData() throws ErrorException
    {
        // Fourteen columns in the standard layout; the PK columns come before the FK columns, and
        // the SMALLINT rule and deferrability codes follow them.
        ArrayList<ColumnMetadata> columns = new ArrayList<ColumnMetadata>();
        columns.add(createColumn("PKTABLE_CAT", Types.VARCHAR, Nullable.NULLABLE));
        columns.add(createColumn("PKTABLE_SCHEM", Types.VARCHAR, Nullable.NULLABLE));
        columns.add(createColumn("PKTABLE_NAME", Types.VARCHAR, Nullable.NO_NULLS));
        columns.add(createColumn("PKCOLUMN_NAME", Types.VARCHAR, Nullable.NO_NULLS));
        columns.add(createColumn("FKTABLE_CAT", Types.VARCHAR, Nullable.NULLABLE));
        columns.add(createColumn("FKTABLE_SCHEM", Types.VARCHAR, Nullable.NULLABLE));
        columns.add(createColumn("FKTABLE_NAME", Types.VARCHAR, Nullable.NO_NULLS));
        columns.add(createColumn("FKCOLUMN_NAME", Types.VARCHAR, Nullable.NO_NULLS));
        columns.add(createColumn("KEY_SEQ", Types.SMALLINT, Nullable.NO_NULLS));
        // The UPDATE_RULE, DELETE_RULE and KEY_SEQ columns are SMALLINT, so createColumn gives
        // them no explicit length.
        columns.add(createColumn("UPDATE_RULE", Types.SMALLINT, Nullable.NO_NULLS));
        columns.add(createColumn("DELETE_RULE", Types.SMALLINT, Nullable.NO_NULLS));
        columns.add(createColumn("FK_NAME", Types.VARCHAR, Nullable.NULLABLE));
        columns.add(createColumn("PK_NAME", Types.VARCHAR, Nullable.NULLABLE));
        columns.add(createColumn("DEFERRABILITY", Types.SMALLINT, Nullable.NO_NULLS));
        return columns;
    }

    /**
     * @return The columns of <code>getClientInfoProperties</code>.
     * @throws ErrorException If the metadata cannot be built.
     */
    public static ArrayList<ColumnMetadata> createClientInfoPropertiesMetadata()
        throws ErrorException
    {
        ArrayList<ColumnMetadata> columns = new ArrayList<ColumnMetadata>();
        columns.add(createColumn("NAME", Types.VARCHAR, Nullable.NO_NULLS));
        // MAX_LEN is the only INTEGER column here, so it also gets no explicit length.
        columns.add(createColumn("MAX_LEN", Types.INTEGER, Nullable.NO_NULLS));
        columns.add(createColumn("DEFAULT_VALUE", Types.VARCHAR, Nullable.NULLABLE));
        columns.add(createColumn("DESCRIPTION", Types.VARCHAR, Nullable.NULLABLE));
        return columns;
    }

    private static ColumnMetadata createColumn(String name, int sqlType, Nullable nullable)
        throws ErrorException
    {
        // A failure in createTypeMetadata propagates, and the list under construction is
        // discarded.
        ColumnMetadata column = new ColumnMetadata(TypeMetadata.createTypeMetadata(sqlType));
        column.setName(name);
        // The label is set to the same text as the name, e.g. both are "TABLE_CAT".
        column.setLabel(name);
        column.setNullable(nullable);
        // Only VARCHAR gets a length; for example, TABLE_NAME gets 128, while KEY_SEQ (SMALLINT)
        // keeps no explicit length.
        if (Types.VARCHAR == sqlType)
        {
            column.setColumnLength(NAME_LENGTH);
        }
        return column;
    }
}
